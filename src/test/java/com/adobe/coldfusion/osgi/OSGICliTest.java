/*
 * These tests run the cfpm command-line tool (OSGICli's main) in a separate JVM on fresh copies of
 * a stub server home and a stub package repository, then check its console text and the files it
 * leaves. setUp copies both trees into the JUnit temporary directory. cfpm writes stdin, gathers
 * the merged output, and strips ANSI escape sequences. Other helpers read lib/installedBundles.txt
 * and the bundles directory to check the resulting state. All run calls within one test act on the
 * same home copy, so each call sees what earlier calls installed or configured.
 */
package com.adobe.coldfusion.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs cfpm in a child JVM, as a user does, on a copy of stubs/cfusion with a copy of stubs/repo as its repository.
 */
class OSGICliTest {

	/**
	 * An instance TempDir field, so each test method gets its own empty directory and tests cannot
	 * see each other's installs.
	 */
	@TempDir
	Path tmp;
	/**
	 * Reassigned in exportAndImport to a second copy; cfpm reads it on every call, so later runs
	 * act on the new home.
	 */
	Path home;
	Path repo;

	@BeforeEach
	void setUp() throws Exception {
		home = copy(Paths.get("stubs/cfusion"), tmp.resolve("cfusion"));
		repo = copy(Paths.get("stubs/repo"), tmp.resolve("repo"));
	}

	/**
	 * Files.walk lists each directory before its contents, and Files.copy of a directory creates
	 * an empty one, so parents exist before their files are copied. Without REPLACE_EXISTING the
	 * copy throws if a target already exists, so to must be a new path.
	 */
	static Path copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(from.relativize(file).toString()));
			}
		}
		return to;
	}

	/**
	 * Uses the same java binary and class path as the test JVM and sets CFUSION_HOME both as a
	 * system property and as an environment variable. stdin is written and closed first, so a
	 * prompt session reads exactly input and then hits end of input.
	 */
	String cfpm(String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-DCFUSION_HOME=" + home, "-cp", System.getProperty("java.class.path"), OSGICli.class.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		builder.environment().put("CFUSION_HOME", home.toString());
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Draining output to end of stream before waitFor keeps the child from blocking on a full
		// pipe; redirectErrorStream means error text arrives here too.
		try (InputStream is = process.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		// The exit code is ignored; tests judge only by the text and the files.
		process.waitFor();
		// Removes CSI colour codes such as ESC[0;31m so assertions can match plain text.
		return new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\u001B\\[[;\\d]*[A-Za-z]", "");
	}

	/**
	 * Empty input closes stdin at once, so arguments alone drive the command.
	 */
	String run(String... args) throws Exception {
		return cfpm("", args);
	}

	String setRepository() throws Exception {
		return run("updaterepopath", repo.resolve("bundlesdependency.json").toString());
	}

	/**
	 * packages holds comma-separated name:version pairs, for example document:1.0.0,pdf:1.1.0, and
	 * packagesurl holds the repository location.
	 */
	Properties installedBundles() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(home.resolve("lib/installedBundles.txt").toFile())) {
			props.load(reader);
		}
		return props;
	}

	String packages() throws Exception {
		return installedBundles().getProperty("packages");
	}

	boolean installed(String file) {
		return Files.exists(home.resolve("bundles").resolve(file));
	}

	/**
	 * The whole output is the failure message, so a failed check shows what cfpm printed.
	 */
	static void assertHas(String out, String... texts) {
		for (String text : texts) {
			assertTrue(out.contains(text), out);
		}
	}

	@Test
	void helpAndCommandErrors() throws Exception {
		assertHas(run("help"), "install PACKAGENAME[:VERSION]", "import IMPORT_FILEPATH", "purgecache", "Clears the screen.");
		assertHas(run("nosuchcommand"), "unknown command nosuchcommand");
		assertHas(run("list", "extra"), "commands cannot be chained");
		assertHas(run("info"), "wrong parameters for the command info");
		assertHas(run("install"), "wrong parameters for the command install");
	}

	@Test
	void updateRepositoryPath() throws Exception {
		// Rejected paths must leave packagesurl unset, which the next assertions check before the
		// successful call.
		assertHas(run("updaterepopath", "notjson.txt"), "must be a URL or the path of a .json file");
		assertHas(run("updaterepopath", repo.resolve("none.json").toString()), "cannot get");
		assertEquals(null, installedBundles().getProperty("packagesurl"));
		assertHas(setRepository(), "The package repository is now");
		assertEquals(repo.resolve("bundlesdependency.json").toString(), installedBundles().getProperty("packagesurl"));
		// Setting the repository also copies the catalogue into lib.
		assertTrue(Files.exists(home.resolve("lib/bundlesdependency.json")));
	}

	@Test
	void repositoryOverHttp() throws Exception {
		// Port 0 picks a free port. The handler maps the request path to a file under repo and
		// answers 404 with length -1, which means no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = repo.resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
			exchange.sendResponseHeaders(file.exists() ? 200 : 404, file.exists() ? file.length() : -1);
			if (file.exists()) {
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bundlesdependency.json";
			assertHas(run("updaterepopath", url), "The package repository is now " + url);
			run("install", "pdf");
			// pdfbox is a dependency of pdf, so it must arrive over HTTP too.
			assertTrue(installed("pdf-1.1.0.jar") && installed("pdfbox-2.0.27.jar"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void listListallInfo() throws Exception {
		assertHas(run("listall"), "No package installed.");
		setRepository();
		assertHas(run("listall"), "document, versions : [1.0.0]", "pdf, versions : [1.0.0,1.1.0]", "spreadsheet, versions : [1.0.0]");
		assertHas(run("list"), "No package installed.");
		assertHas(run("info", "pdf"), "Package name :  pdf", "Description:  Reads", "Category:  Document",
				"Required ColdFusion Package(s): document-1.0.0", "Required Jar(s): pdfbox-2.0.27");
		assertHas(run("info", "nosuch"), "Package nosuch not found.");
	}

	@Test
	void downloadRepository() throws Exception {
		// downloadrepo must fail while no repository is set.
		Path mirror = tmp.resolve("mirror");
		assertHas(run("downloadrepo", mirror.toString()), "no package repository is set");
		setRepository();
		assertHas(run("downloadrepo", mirror.toString()), "The package repository is copied to");
		// Each mirrored file must match its original; the originals are then deleted, so the
		// install below can succeed only from the mirror.
		try (Stream<Path> files = Files.list(repo)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				assertEquals(new String(Files.readAllBytes(file)), new String(Files.readAllBytes(mirror.resolve(file.getFileName().toString()))));
				Files.delete(file);
			}
		}
		run("updaterepopath", mirror.resolve("bundlesdependency.json").toString());
		run("install", "pdf");
		assertEquals("document:1.0.0,pdf:1.1.0", packages());
	}

	@Test
	void exportAndImport() throws Exception {
		setRepository();
		run("install", "pdf:1.0.0");
		String file = tmp.resolve("pkgs.properties").toString();
		assertHas(run("export", file), "exported to " + file);
		Properties exported = new Properties();
		try (FileReader reader = new FileReader(file)) {
			exported.load(reader);
		}
		assertEquals("document:1.0.0,pdf:1.0.0", exported.getProperty("packages"));
		// The edited level must carry over through import into a fresh home.
		exported.setProperty("server_hotfix_updatelevel", "5");
		try (OutputStream out = Files.newOutputStream(Paths.get(file))) {
			exported.store(out, "");
		}
		// A new target directory, because copy refuses to overwrite the first one.
		home = copy(Paths.get("stubs/cfusion"), tmp.resolve("fresh"));
		setRepository();
		run("import", file);
		assertEquals("document:1.0.0,pdf:1.0.0", packages());
		assertEquals("5", installedBundles().getProperty("server_hotfix_updatelevel"));
		assertTrue(installed("pdf-1.0.0.jar"));
		// A file with only the level and no packages is rejected, and the final check shows failed
		// imports leave the level at 5.
		Files.write(Paths.get(file), "server_hotfix_updatelevel=6\n".getBytes());
		assertHas(run("import", file), "the file names no packages");
		assertHas(run("import", tmp.resolve("none").toString()), "does not exist");
		assertEquals("5", installedBundles().getProperty("server_hotfix_updatelevel"));
	}

	@Test
	void purgeCache() throws Exception {
		Path cache = Files.createDirectories(home.resolve("bin/felix-cache/bundle1"));
		Files.createFile(cache.resolve("bundle.info"));
		// While this JVM holds the lock on cache.lock, purgecache must report a running server and
		// keep the cache.
		try (RandomAccessFile lock = new RandomAccessFile(home.resolve("bin/felix-cache/cache.lock").toFile(), "rw"); FileLock held = lock.getChannel().lock()) {
			assertHas(run("purgecache"), "the ColdFusion server is running");
			assertTrue(Files.exists(cache));
		}
		assertHas(run("purgecache"), "The OSGi cache is purged.");
		// Once the lock is released, the whole felix-cache directory goes, not just its contents.
		assertFalse(Files.exists(home.resolve("bin/felix-cache")));
	}

	@Test
	void prompt() throws Exception {
		setRepository();
		// With no arguments cfpm reads commands from stdin; q ends the session, so the trailing
		// install must never run.
		String out = cfpm("help\nlistall\ninfo pdf\ninfo nosuch\nlist extra\ncls\nq\ninstall pdf\n");
		assertHas(out, "cfpm>", "Shows this help.", "pdf, versions : [1.0.0,1.1.0]", "Required Jar(s): pdfbox-2.0.27",
				"Error:Package nosuch not found.", "list takes no parameter", "Bye.");
		assertFalse(out.contains("Installing"), out);
		// Errors shown at the prompt are also written to the audit log.
		assertHas(new String(Files.readAllBytes(home.resolve("logs/cfpm-audit.log"))), "Package nosuch not found.");
	}

	@Test
	void promptInstallsAndUninstalls() throws Exception {
		setRepository();
		String out = cfpm("install pdf\nlist\nuninstall pdf\n");
		// split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
		// matches; here it must be exactly one.
		assertEquals(1, out.split("The package pdf 1.1.0 is installed.", -1).length - 1, out);
		assertHas(out, "pdf, version : 1.1.0", "The package pdf 1.1.0 is uninstalled.", "Bye.");
		// Uninstalling pdf leaves its dependency document installed.
		assertEquals("document:1.0.0", packages());
	}

	@Test
	void install() throws Exception {
		setRepository();
		// Each bad request must change nothing: packages stays empty and the bundles directory is
		// never created.
		assertHas(run("install", "nosuch"), "Package nosuch not found.");
		assertHas(run("install", "pdf:9.9"), "Package pdf:9.9 not found.");
		assertHas(run("install", "pdf,pdf"), "the package pdf is named more than once");
		assertHas(run("install", ",pdf"), "a package name is empty");
		assertEquals("", packages());
		assertFalse(Files.exists(home.resolve("bundles")));
		run("install", "pdf");
		assertTrue(installed("pdf-1.1.0.jar") && installed("document-1.0.0.jar") && installed("pdfbox-2.0.27.jar") && installed("flying-saucer-9.1.22.jar"));
		assertHas(run("list"), "document, version : 1.0.0", "pdf, version : 1.1.0");
		// Installing the older version replaces the newer jar and swaps pdfbox 2.0.27 for 2.0.24.
		run("install", "pdf:1.0.0");
		assertTrue(installed("pdf-1.0.0.jar") && installed("pdfbox-2.0.24.jar"));
		assertFalse(installed("pdf-1.1.0.jar"));
		assertHas(run("install", "pdf:1.0.0"), "The package pdf 1.0.0 is already installed.");
		assertEquals("document:1.0.0,pdf:1.0.0", packages());
	}

	@Test
	void installReportsMissingFile() throws Exception {
		setRepository();
		// With the jar gone, the failed install must record no package at all.
		Files.delete(repo.resolve("spreadsheet-1.0.0.jar"));
		assertHas(run("install", "spreadsheet"), "cannot get " + repo.resolve("spreadsheet-1.0.0.jar"));
		assertEquals("", packages());
	}

	@Test
	void installAllAndBase() throws Exception {
		setRepository();
		// all-base yields pdf 1.0.0 while all yields 1.1.0.
		run("install", "all-base");
		assertEquals("document:1.0.0,pdf:1.0.0,spreadsheet:1.0.0", packages());
		run("install", "all");
		assertEquals("document:1.0.0,pdf:1.1.0,spreadsheet:1.0.0", packages());
	}

	@Test
	void uninstall() throws Exception {
		setRepository();
		run("install", "pdf,spreadsheet");
		assertHas(run("uninstall", "pdf"), "The package pdf 1.1.0 is uninstalled.");
		assertFalse(installed("pdf-1.1.0.jar"));
		assertEquals("document:1.0.0,spreadsheet:1.0.0", packages());
		assertHas(run("uninstall", "pdf"), "the package pdf is not installed");
		run("uninstall", "all");
		assertEquals("", packages());
		assertHas(run("uninstall", "all"), "No package installed.");
	}

	@Test
	void update() throws Exception {
		setRepository();
		run("install", "pdf:1.0.0");
		run("update", "packages");
		assertEquals("document:1.0.0,pdf:1.1.0", packages());
		String catalogue = new String(Files.readAllBytes(repo.resolve("bundlesdependency.json")));
		// Inserts a pdf 1.2.0 entry before the final ']' of the catalogue, which must end in a
		// JSON array. update packages still stops at 1.1.0, and only update all moves to 1.2.0.
		Files.write(repo.resolve("bundlesdependency.json"), (catalogue.substring(0, catalogue.lastIndexOf(']')) + ",{\"name\":\"pdf\",\"version\":\"1.2.0\",\"dependencies\":[]}]").getBytes());
		Files.write(repo.resolve("pdf-1.2.0.jar"), "pdf 1.2.0".getBytes());
		run("update", "packages");
		assertEquals("document:1.0.0,pdf:1.1.0", packages());
		assertHas(run("update", "all"), "The package pdf 1.2.0 is installed.");
		assertEquals("document:1.0.0,pdf:1.2.0", packages());
		assertHas(run("update", "nothing"), "update is not a valid command here");
	}

	@Test
	void scan() throws Exception {
		setRepository();
		// index.cfm goes in code and the rest in code/sub, so scanning must recurse. The cfpdf tag
		// and SpreadSheetNew in mixed case should match. cfdocumentation in a .cfm and cfdocument
		// in a .txt must not, so document is absent from the result.
		Path code = Files.createDirectories(tmp.resolve("code/sub"));
		Files.write(code.resolve("../index.cfm"), "<cfpdf action=\"read\" source=\"a.pdf\" name=\"p\">".getBytes());
		Files.write(code.resolve("Report.cfc"), "component { function f() { return SpreadSheetNew(); } }".getBytes());
		Files.write(code.resolve("page.cfm"), "<cfdocumentation>".getBytes());
		Files.write(code.resolve("notes.txt"), "<cfdocument>".getBytes());
		assertHas(run("scan", tmp.resolve("code").toString()), "[pdf, spreadsheet]");
		assertHas(run("scan", tmp.resolve("nosuch").toString()), "not found");
		assertHas(run("scan"), "scan takes one path");
		// scanandinstall also brings in document as a dependency of pdf.
		assertHas(run("scanandinstall", tmp.resolve("code").toString()), "Packages found: pdf,spreadsheet", "The scan and the installation are done.");
		assertEquals("document:1.0.0,pdf:1.1.0,spreadsheet:1.0.0", packages());
	}
}
