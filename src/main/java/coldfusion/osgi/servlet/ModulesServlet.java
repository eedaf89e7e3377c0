/*
 * Lists, looks up, installs, updates and uninstalls packages from the catalogue that FelixUtil
 * caches. The installed set is kept as a comma-separated name:version list under the packages key
 * of FelixUtil's installed-bundles properties. Package jars and their plain dependencies are
 * copied into a bundles folder beside libFolder. Each change re-reads that list from disk, edits
 * it and writes it back, so recursive installs see one another's entries.
 */
package coldfusion.osgi.servlet;

import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class ModulesServlet {

	/**
	 * True when the AWS_LAMBDA_FUNCTION_NAME environment variable is set; it is evaluated once,
	 * when the class loads.
	 */
	public static boolean lambdaMode = System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;

	/**
	 * The OSGi framework of a running server holds a lock on its cache.lock.
	 */
	public static boolean isServerRunning() throws IOException {
		File lock = new File(FelixUtil.libFolder, "../bin/felix-cache/cache.lock");
		if (!lock.exists()) {
			return false;
		}
		// A null from tryLock means another process holds the lock, which is read as a running
		// server; a lock taken here is released when the try block closes.
		try (FileChannel channel = new RandomAccessFile(lock, "rw").getChannel(); FileLock held = channel.tryLock()) {
			return held == null;
		}
	}

	public static String listBundles() {
		Map<String, String> installed = getInstalledBundles();
		Map<String, String> versions = new LinkedHashMap<String, String>();
		JsonArray bundles = FelixUtil.getBundlesDependency();
		for (int i = 0; i < bundles.length(); i++) {
			versions.put(bundles.getJsonObject(i).getString("name"), bundles.getJsonObject(i).getString("version"));
		}
		// Installed versions override catalogue versions. A name keeps its first catalogue
		// position, a later catalogue entry overwrites an earlier version, and installed names
		// absent from the catalogue are appended.
		versions.putAll(installed);
		JsonArray list = new JsonArray();
		for (Map.Entry<String, String> entry : versions.entrySet()) {
			list.put(new JsonObject().put("name", entry.getKey()).put("version", entry.getValue()).put("installed", installed.containsKey(entry.getKey())));
		}
		return list.toString();
	}

	public static String listAllBundlesByName() {
		Map<String, JsonObject> list = new LinkedHashMap<String, JsonObject>();
		JsonArray bundles = FelixUtil.getBundlesDependency();
		for (int i = 0; i < bundles.length(); i++) {
			JsonObject bundle = bundles.getJsonObject(i);
			String name = bundle.getString("name");
			if (!list.containsKey(name)) {
				list.put(name, new JsonObject().put("name", name).put("versions", new JsonArray()));
			}
			// awsserverless is overwritten on each entry, so the last catalogue entry of a name
			// decides it; the versions keep catalogue order.
			list.get(name).put("awsserverless", bundle.optBoolean("awsserverless")).getJsonArray("versions").put(bundle.getString("version"));
		}
		return new JsonArray(list.values()).toString();
	}

	public static String findBundle(String bundle) throws Exception {
		String[] split = bundle.split(":");
		String installedVersion = getInstalledBundles().get(split[0]);
		// With no version given, the installed version is used, or null when nothing is installed,
		// which selects the last catalogue entry. The result is re-parsed so adding installed
		// leaves the cached catalogue entry unchanged.
		JsonObject found = new JsonObject(getBundle(split[0], split.length > 1 ? split[1] : installedVersion).toString());
		return found.put("installed", found.getString("version").equals(installedVersion)).toString();
	}

	/**
	 * The catalogue entry of that version of the package, or of its newest version when version is null.
	 */
	private static JsonObject getBundle(String name, String version) throws Exception {
		JsonObject found = null;
		JsonArray bundles = FelixUtil.getBundlesDependency();
		for (int i = 0; i < bundles.length(); i++) {
			JsonObject bundle = bundles.getJsonObject(i);
			// Later matches replace earlier ones, so with a null version the last catalogue entry
			// of that name is returned.
			if (bundle.getString("name").equals(name) && (version == null || bundle.getString("version").equals(version))) {
				found = bundle;
			}
		}
		if (found == null) {
			throw new Exception(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", version == null ? name : name + ":" + version));
		}
		return found;
	}

	private static Map<String, String> getInstalledBundles() {
		Map<String, String> installed = new LinkedHashMap<String, String>();
		// An empty or missing packages value splits to one empty string, which the length check
		// drops along with any item lacking exactly one colon.
		for (String bundle : FelixUtil.loadInstalledBundles().getProperty("packages", "").split(",")) {
			String[] split = bundle.split(":");
			if (split.length == 2) {
				installed.put(split[0], split[1]);
			}
		}
		return installed;
	}

	private static void storeInstalledBundles(Map<String, String> installed) throws IOException {
		List<String> packages = new ArrayList<String>();
		for (Map.Entry<String, String> entry : installed.entrySet()) {
			packages.add(entry.getKey() + ":" + entry.getValue());
		}
		// Reloading the properties keeps every other key, such as packagesurl, and replaces only
		// packages.
		Properties props = FelixUtil.loadInstalledBundles();
		props.setProperty("packages", String.join(",", packages));
		FelixUtil.storeInstalledBundles(props, null);
	}

	private static File getBundlesFolder() {
		return new File(FelixUtil.libFolder, "../bundles");
	}

	private static void print(String key, boolean error, Object... args) {
		FelixUtil.print(RB.getString(ModulesServlet.class, key, args), error);
	}

	public static String handleInstallCommand(String bundles) {
		installBundles(Arrays.asList(bundles.split(",")));
		return null;
	}

	public static int handleInstallAllCommand(boolean async) {
		return run(async, () -> installBundles(FelixUtil.listModuleNames()));
	}

	public static int handleInstallBaseAllCommand(boolean async) {
		return run(async, () -> {
			Map<String, String> base = new LinkedHashMap<String, String>();
			JsonArray bundles = FelixUtil.getBundlesDependency();
			for (int i = 0; i < bundles.length(); i++) {
				String name = bundles.getJsonObject(i).getString("name");
				// putIfAbsent keeps and pins the first catalogue version of each name, whereas
				// install-all passes bare names that resolve to the last entry.
				base.putIfAbsent(name, name + ":" + bundles.getJsonObject(i).getString("version"));
			}
			return installBundles(new ArrayList<String>(base.values()));
		});
	}

	public static int handleUpdateCommand(boolean async) {
		// Bare names resolve to the last catalogue entry, so packages already at that version are
		// skipped and the rest are replaced.
		return run(async, () -> installBundles(new ArrayList<String>(getInstalledBundles().keySet())));
	}

	public static int handleUpdateAllCommand(boolean async) {
		return run(async, () -> {
			// Fetches and reloads the catalogue first; the update then runs synchronously because
			// this job may already be on its own thread.
			FelixUtil.loadBundlesDependency(FelixUtil.libFolder, true, true);
			return handleUpdateCommand(false);
		});
	}

	private static int run(boolean async, Callable<Integer> job) {
		if (async) {
			// The new thread re-enters run synchronously, so the caller gets 0 at once and never
			// sees the count.
			new Thread(() -> run(false, job)).start();
			return 0;
		}
		try {
			return job.call();
		} catch (Exception e) {
			FelixUtil.print(e.getMessage(), true);
			return 0;
		}
	}

	/**
	 * Installs each NAME[:VERSION] and returns how many packages were installed, their dependencies included.
	 */
	private static int installBundles(List<String> bundles) {
		int count = 0;
		for (String bundle : bundles) {
			String[] split = bundle.split(":");
			try {
				count += install(split[0], split.length > 1 ? split[1] : null);
			} catch (Exception e) {
				FelixUtil.print(e.getMessage(), true);
			}
		}
		return count;
	}

	private static int install(String name, String version) throws Exception {
		JsonObject bundle = getBundle(name, version);
		version = bundle.getString("version");
		String installedVersion = getInstalledBundles().get(name);
		if (version.equals(installedVersion)) {
			print("ModulesServlet.alreadyinstalled", false, name, version);
			return 0;
		}
		print("ModulesServlet.installing", false, name, version);
		// Counts this package, and each cfdependency adds its own recursive count: installing A
		// with one uninstalled cfdependency B returns 2.
		int count = 1;
		File folder = getBundlesFolder();
		folder.mkdirs();
		JsonArray dependencies = bundle.getJsonArray("dependencies");
		for (int i = 0; i < dependencies.length(); i++) {
			JsonObject dependency = dependencies.getJsonObject(i);
			if (dependency.getString("type").equals("cfdependency")) {
				count += install(dependency.getString("name"), dependency.getString("version"));
			} else {
				// Other dependencies are only downloaded as name-version.jar and are not recorded
				// as installed.
				FelixUtil.download(FelixUtil.fileName(dependency), folder);
			}
		}
		FelixUtil.download(FelixUtil.fileName(bundle), folder);
		if (installedVersion != null) {
			// The old version's jar is removed only after the new one has downloaded.
			new File(folder, name + "-" + installedVersion + ".jar").delete();
		}
		// Re-read rather than reusing the earlier read, so that entries stored by recursive
		// dependency installs are kept.
		Map<String, String> installed = getInstalledBundles();
		installed.put(name, version);
		storeInstalledBundles(installed);
		print("ModulesServlet.installed", false, name, version);
		return count;
	}

	public static String handleUninstallCommand(String bundles) {
		for (String bundle : bundles.split(",")) {
			String name = bundle.split(":")[0];
			// Read anew for each name so each store builds on the previous removal; any :version
			// part is ignored.
			Map<String, String> installed = getInstalledBundles();
			String version = installed.remove(name);
			if (version == null) {
				print("ModulesServlet.notinstalled", true, name);
				continue;
			}
			try {
				new File(getBundlesFolder(), name + "-" + version + ".jar").delete();
				storeInstalledBundles(installed);
				print("ModulesServlet.uninstalled", false, name, version);
			} catch (IOException e) {
				FelixUtil.print(e.getMessage(), true);
			}
		}
		return null;
	}

	/**
	 * Uninstalls every installed package; the command line hands no request.
	 */
	public static void handleUninstallallCommand(Object request) {
		Map<String, String> installed = getInstalledBundles();
		// An empty list prints a notice rather than passing an empty name to
		// handleUninstallCommand.
		if (installed.isEmpty()) {
			print("ModulesServlet.noneinstalled", false);
		} else {
			handleUninstallCommand(String.join(",", installed.keySet()));
		}
	}
}
