/*
 * Static state and helpers for package management: libFolder, the cached catalogue parsed from
 * bundlesdependency.json, and the installedBundles.txt properties. libFolder must be set before
 * the lazy getters or the properties helpers run, because they read from it. The repository
 * location in packagesurl is either a URL, recognised by containing ://, or a local path to the
 * catalogue. Package jars are resolved beside that location. print echoes to the command-line
 * client only when invokedFromClient, and always logs.
 */
package coldfusion.server.felix;

import coldfusion.osgi.servlet.ModulesServlet;
import coldfusion.util.RB;

import com.adobe.coldfusion.osgi.OSGICli;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class FelixUtil {

	public static String libFolder;
	public static boolean invokedFromClient = false;
	private static final String BUNDLES_DEPENDENCY = "bundlesdependency.json";
	private static final String INSTALLED_BUNDLES = "installedBundles.txt";
	/**
	 * Holds the parsed catalogue; it stays null until first read and is replaced when
	 * loadBundlesDependency is called with reload.
	 */
	private static JsonArray bundlesDependency;

	/**
	 * Copies the catalogue of the repository into libFolder when download, then reads it when reload or not read yet.
	 */
	public static void loadBundlesDependency(String libFolder, boolean download, boolean reload) throws Exception {
		if (download) {
			copy(getRepositoryPath(), new File(libFolder, BUNDLES_DEPENDENCY));
		}
		if (reload || bundlesDependency == null) {
			bundlesDependency = readBundlesDependency(libFolder);
		}
	}

	public static JsonArray readBundlesDependency(String libFolder) {
		File file = new File(libFolder, BUNDLES_DEPENDENCY);
		try {
			// A missing catalogue reads as an empty array; unreadable or malformed JSON becomes an
			// IllegalStateException naming the file.
			return file.exists() ? new JsonArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JsonArray();
		} catch (Exception e) {
			throw new IllegalStateException(RB.getString(ModulesServlet.class, "ModulesServlet.readerror", file, e.getMessage()));
		}
	}

	public static JsonArray getBundlesDependency() {
		if (bundlesDependency == null) {
			bundlesDependency = readBundlesDependency(libFolder);
		}
		return bundlesDependency;
	}

	public static List<String> listModuleNames() {
		return listModules(false);
	}

	public static List<String> listModuleNamesVersions() {
		return listModules(true);
	}

	private static List<String> listModules(boolean withVersion) {
		Set<String> modules = new LinkedHashSet<String>();
		JsonArray bundles = getBundlesDependency();
		for (int i = 0; i < bundles.length(); i++) {
			JsonObject bundle = bundles.getJsonObject(i);
			// The set drops repeated entries, so a package listed in several versions appears once
			// without versions, but once per version as name-version with them.
			modules.add(bundle.getString("name") + (withVersion ? "-" + bundle.getString("version") : ""));
		}
		return new ArrayList<String>(modules);
	}

	public static Properties loadInstalledBundles() {
		Properties props = new Properties();
		// A missing file raises FileNotFoundException, which is rethrown unchecked.
		try (FileReader reader = new FileReader(new File(libFolder, INSTALLED_BUNDLES))) {
			props.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}

	public static void storeInstalledBundles(Properties props, File file) throws IOException {
		// A null file means the installedBundles.txt in libFolder.
		try (FileWriter writer = new FileWriter(file == null ? new File(libFolder, INSTALLED_BUNDLES) : file)) {
			props.store(writer, "");
		}
	}

	private static String getRepositoryPath() throws IOException {
		// An unset or empty packagesurl fails here, before any copy starts.
		String path = loadInstalledBundles().getProperty("packagesurl", "");
		if (path.isEmpty()) {
			throw new IOException(RB.getString(ModulesServlet.class, "ModulesServlet.norepository"));
		}
		return path;
	}

	public static String fileName(JsonObject bundle) {
		return bundle.getString("name") + "-" + bundle.getString("version") + ".jar";
	}

	/**
	 * Copies the file name, which stands beside the catalogue of the repository, into folder.
	 */
	public static void download(String name, File folder) throws IOException {
		print(RB.getString(ModulesServlet.class, "ModulesServlet.downloading", name), false);
		String repository = getRepositoryPath();
		// The jar is resolved against the catalogue location. For a URL, name replaces the last
		// path segment; for a local path, name is placed in the catalogue's folder.
		copy(isUrl(repository) ? new URL(new URL(repository), name).toString() : new File(new File(repository).getParentFile(), name).getPath(), new File(folder, name));
	}

	private static void copy(String location, File file) throws IOException {
		try (InputStream in = isUrl(location) ? new URL(location).openStream() : new FileInputStream(location)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// The message names the source and the exception class, and the original stays as the
			// cause.
			throw new IOException(RB.getString(ModulesServlet.class, "ModulesServlet.downloaderror", location, e.getClass().getSimpleName()), e);
		}
	}

	private static boolean isUrl(String path) {
		return path.contains("://");
	}

	public static void setRepositoryPath(String path) throws Exception {
		if (!isUrl(path)) {
			// Local paths are stored as absolute paths so that later resolution does not depend on
			// the working directory.
			path = new File(path).getAbsolutePath();
		}
		// Copying first means a bad path throws before packagesurl is saved.
		copy(path, new File(libFolder, BUNDLES_DEPENDENCY));
		Properties props = loadInstalledBundles();
		props.setProperty("packagesurl", path);
		storeInstalledBundles(props, null);
		loadBundlesDependency(libFolder, false, true);
		print(RB.getString(ModulesServlet.class, "ModulesServlet.repositoryupdated", path), false);
	}

	/**
	 * Copies the catalogue of the repository and every file that it names into path.
	 */
	public static void replicateRepository(String path) throws Exception {
		File folder = new File(path);
		folder.mkdirs();
		// Fetches from the configured repository, while the list of files comes from the copy just
		// written into folder.
		copy(getRepositoryPath(), new File(folder, BUNDLES_DEPENDENCY));
		Set<String> files = new LinkedHashSet<String>();
		JsonArray bundles = readBundlesDependency(folder.getPath());
		for (int i = 0; i < bundles.length(); i++) {
			// Dependencies of every type, cfdependency ones included, are collected as
			// name-version.jar, and the set downloads each file once.
			files.add(fileName(bundles.getJsonObject(i)));
			JsonArray dependencies = bundles.getJsonObject(i).getJsonArray("dependencies");
			for (int j = 0; j < dependencies.length(); j++) {
				files.add(fileName(dependencies.getJsonObject(j)));
			}
		}
		for (String file : files) {
			try {
				download(file, folder);
			} catch (IOException e) {
				// A failed file is reported and skipped so the rest are still copied.
				print(e.getMessage(), true);
			}
		}
		print(RB.getString(ModulesServlet.class, "ModulesServlet.repositorydownloaded", folder.getAbsolutePath()), false);
	}

	/**
	 * Writes the installed packages and the update level as a file that import reads back.
	 */
	public static void handleExportCommand(String file) {
		try {
			Properties installed = loadInstalledBundles();
			Properties props = new Properties();
			props.setProperty("packages", installed.getProperty("packages", ""));
			// Only these two keys are exported, so packagesurl is not; the update level defaults
			// to 0.
			props.setProperty("server_hotfix_updatelevel", installed.getProperty("server_hotfix_updatelevel", "0"));
			storeInstalledBundles(props, new File(file));
			print(RB.getString(ModulesServlet.class, "ModulesServlet.exported", file), false);
		} catch (Exception e) {
			print(RB.getString(ModulesServlet.class, "ModulesServlet.exporterror", file, e.getMessage()), true);
		}
	}

	public static void auditLog(String text) {
		Logger.getLogger(FelixUtil.class).info(text);
	}

	public static void print(String text, boolean error) {
		// Text reaches the command-line client only when invoked from it, but is always written to
		// the log.
		if (invokedFromClient) {
			if (error) {
				OSGICli.printError(text);
			} else {
				OSGICli.printInfo(text);
			}
		}
		auditLog(text);
	}
}
