/*
 * Runs a package manager for the server's modules, either as one command taken from the program
 * arguments or as a prompt loop reading commands from standard input. main picks the mode, and
 * both modes check the words they get and then pass the work to ModulesServlet and FelixUtil.
 * setLib must run before any handler, because it sets the shared static FelixUtil.libFolder and
 * FelixUtil.invokedFromClient from CFUSION_HOME. The handlers either print their own coloured
 * output and return null, or return a response string that printResp audits and colours.
 */
package com.adobe.coldfusion.osgi;

import coldfusion.osgi.scanner.ModulesCodeScanner;
import coldfusion.osgi.servlet.ModulesServlet;
import coldfusion.server.felix.FelixConstants;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.PropertyConfigurator;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

public class OSGICli{
	
	/**
	 * Both stay empty in this class; their lengths and values go into the length-prefixed data
	 * strings that takeCommands builds.
	 */
	private static String username = "";
	private static String pass = "";
	/**
	 * Same text as the command word that the dispatch code matches as a literal.
	 */
	public static final String REPLICATE_REPOSITORY = "downloadrepo";
	public static final String UPDATE_REPOSITORY_PATH = "updaterepopath";

	public static void main(String[] args) {
		AnsiConsole.systemInstall();
		// If this class was loaded by the bootstrap loader, the tool exits with -1 before touching
		// the lib folder. The name is compared without regard to case.
		String clName = OSGICli.class.getClassLoader().getClass().getCanonicalName();
		if (clName != null && clName.equalsIgnoreCase("coldfusion.bootstrap.BootstrapClassLoader")) {
			printError("Unexpected behavior. Please see documentation for correct usage.");
			System.exit(-1);
		}
		// Done before either mode so that FelixUtil.libFolder is set before any bundle work.
		setLib();
		if (args != null && args.length > 0) {
			nonInteractiveMode(args);
		} else {
			interactiveMode();
		}
		AnsiConsole.systemUninstall();
	}
	
	/**
	 * Each command except purgecache and unknown words ends the loop after it runs. The commands
	 * that call checkCommandLength reject extra arguments. For example, "info pdf" has length 2,
	 * which is not above 2, so it runs; "info pdf x" has length 3 and only prints the chaining
	 * error.
	 */
	private static void nonInteractiveMode(String[] args) {
		int length = args.length;
		int i=0;
		while(i < length){
			String arg = args[i].toLowerCase();
			if (arg.equals("install")) {
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
					return;
				}
				// The keywords "all" and "all-base" are matched here with case, although the
				// command word itself was lower-cased.
				if (args[i+1].equals("all")) {
					handleInstallAllCommand(false);
				}
				else if(args[i+1].equals("all-base")) {
					handleInstallBaseAllCommand(false);
				}else {
					// getBundleNames joins every argument after the first, so "install pdf,
					// htmltopdf" becomes "pdf,htmltopdf".
					handleInstallCommand(getBundleNames(args).toLowerCase());	
				}
				// Moves i past the end, because the bundle list used up all the remaining
				// arguments.
				i = i+length;
			} else if (arg.equals("update")) {
				if(checkCommandLength(length, 2))
					return;
				// Reached only with a single argument, for example "update" alone, since the
				// length check already rejected more than two.
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
				} else {
					if(args[i+1].equals("all")) {
						handleUpdateAllCommand(false);
					}else if(args[i+1].equals("packages")) {
						handleUpdateCommand(false);
					}
					else {
						printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", arg));
						printUsage();
						// An unknown update target prints usage and stops, and i is not advanced.
						break;
					}
					i = i+2;	
				}
			} else if (arg.equals("export")) {
				if(checkCommandLength(length, 2))
					return;
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
				} else {
					FelixUtil.handleExportCommand(args[i+1]);
					i = i+2;	
				}
			} else if (arg.equals("import")) {
				if(checkCommandLength(length,2))
					return;
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
				} else {
					handleImportCommand(args[i+1]);
					i = i+2;
				}
			} else if (arg.equals("uninstall")) {
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
					return;
				}
				if(args[i+1].equals("all")) {
					handleUninstallallCommand();
				}else {
					handleUninstallCommand(getBundleNames(args).toLowerCase());
				}
				i = i+length;
			} else if (arg.equals("scan") || arg.equals("scanandinstall")) {
				if(checkCommandLength(length, 2))
					return;
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidscancmd", arg));
				} else {
					// Builds a two-element array in the same shape as the interactive split, so
					// that handleScanCommand's length check passes.
					String[] params = new String[2];
					params[0] = arg;
					params[1] = args[i+1];
					String resp = handleScanCommand(arg, params);
					printResp(resp);
					i = i+2;
				}
			}else if (arg.equals("list")) {
				if(checkCommandLength(length, 1))
					return;
				String resp = handleListCommand();
				i = i+1;
				printResp(resp);
			}  else if (arg.equals("listall")) {
				if(checkCommandLength(length, 1))
					return;
				String resp = handleListallCommand();
				i = i+1;
				printResp(resp);
			}	else if (arg.equals("info")) {
				if(checkCommandLength(length, 2))
					return;
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
				} else {
					String resp = handleInfoCommand(args[i+1]);
					i = i+2;
					printResp(resp);
				}
			} else if (arg.equals("help")) {
				if(checkCommandLength(length, 1))
					return;
				printUsage();
				i = i+1;
			} else if (arg.equals("downloadrepo") || arg.equals("updaterepopath")) {
				if(checkCommandLength(length, 2))
					return;
				if ((i+1) >= length) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", arg));
				} else {
					if (arg.equals("downloadrepo")) {
						try {
							replicateRepository(args[i+1]);
						} catch (Exception e) {
							printError(e.getMessage());
						}
					} else if (arg.equals("updaterepopath")) {
						// The path must parse as a URL or as a path ending in .json; otherwise the
						// error is printed and nothing is saved.
						if (!isValidUrlFile(args[i+1])) {
							printError(RB.getString(OSGICli.class, "OSGICli.repopathvalidation", arg));
							return;	
						}
						try {
							setRepositoryPath(args[i+1]);
						} catch (Exception e) {
							printError(e.getMessage());
						}
						try {
							// The restart notice is shown when the server is running, and also
							// when the running check itself throws.
							if (ModulesServlet.isServerRunning()) {
								printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver", arg));
							}
						} catch (Exception e) {
							printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver", arg));
						}
					}
					i = i+2;
				}
			} else if (arg.equals(FelixConstants.PURGECACHE_COMMAND )) {
				// Unlike the other commands this continues, so the next argument is handled as a
				// command of its own.
				handlePurgeCache();
				i = i+1;
				continue;
			}else {
				printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd2", arg));
				i = i+1;
				continue;
			}
			// Only the cache purge and unknown arguments move on to the next argument
			break;
		}
	}
	
	/**
	 * Returns true after printing the chaining error when the total argument count exceeds i, the
	 * most words the command accepts. Callers return at once on true.
	 */
	private static boolean checkCommandLength(int length, int i) {
		if(length>i) {
			printError(RB.getString(OSGICli.class, "OSGICli.noninteractivechaining"));
			return true;
		}
		return false;
	}

	/**
	 * Reads a properties file that needs a "packages" key. It copies its server_hotfix_updatelevel
	 * (default "0") into lib/installedBundles.txt, then validates and installs the listed
	 * packages. The level is written before validation, so it is stored even when validation then
	 * fails. Returns the install response, or null after printing a message.
	 */
	private static String handleImportCommand(String importPath) {
		if(!new File(importPath).exists()) {
			System.out.println(RB.getString(OSGICli.class, "OSGICli.invalidfile",importPath));
			return null;
		}
		FileReader bundlesFr = null;
		FileWriter fw = null;
		try {
			bundlesFr = new FileReader(importPath);
			Properties propsImport = new Properties();
			propsImport.load(bundlesFr);
			if (!propsImport.containsKey("packages")) {
				printError(RB.getString(ModulesServlet.class, "ModulesServlet.invalidcontent", "packages=pdf,htmltopdf"));
				return null;
			}
			String bundlesImport = propsImport.getProperty("packages", "");
			String serverHotfixUpdateLevelImport = propsImport.getProperty("server_hotfix_updatelevel","0");
			String currentServerBundlesFilePath = FelixUtil.libFolder + File.separatorChar + "installedBundles.txt";
			FileReader bundlesServer = new FileReader(currentServerBundlesFilePath);
			Properties propsServer = new Properties();
			propsServer.load(bundlesServer);
			propsServer.setProperty("server_hotfix_updatelevel", serverHotfixUpdateLevelImport);
			// Opening the writer truncates the file, so the properties had to be loaded from it
			// first, as they are above. store then writes them back with the new level.
			fw = new FileWriter(currentServerBundlesFilePath);
			propsServer.store(fw, "");
			if (!validateBundles(bundlesImport)) {
				return null;
			}
			// Installs the validated list through ModulesServlet and returns its response string.
			return ModulesServlet.handleInstallCommand(bundlesImport);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return null;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bundlesFr != null) {
				try {
					bundlesFr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null, with nothing installed, when any entry fails validateBundles.
	 */
	private static String handleInstallCommand(String bundles) {
		if (!validateBundles(bundles)) {
			return null;
		}
		return ModulesServlet.handleInstallCommand(bundles);
	}

	/**
	 * Splits the lower-cased list on commas, with each entry in the form name or name:version. An
	 * entry that is empty after trimming, or that repeats an earlier one, fails. "pdf:1.0" is
	 * looked up as "pdf-1.0" among the known name-version pairs, while "pdf" alone is checked only
	 * against the names. "felixclassloader" skips the lookup. With three colon parts the version
	 * stays empty, so only the name is checked.
	 */
	private static boolean validateBundles(String bundles) {
		bundles = bundles.toLowerCase();
		List<String> cfbundleNamesVersions = FelixUtil.listModuleNamesVersions();
		List<String> cfbundleNames = FelixUtil.listModuleNames();
		List<String> list = new ArrayList<String>();
		for (String bun : bundles.split(",")) {
			if(bun.trim().equals("")) {
				printError(RB.getString(OSGICli.class, "OSGICli.emptybundle"));
				return false;
			}
			if (list.contains(bun)) {
				printError(RB.getString(OSGICli.class, "OSGICli.multibundle", bun));
				return false;
			}
			list.add(bun);
			String[] split = bun.split(":");
			String name = split[0];
			String cversion = "";
			if (split.length == 2) {
				cversion = split[1];
			}
			String bunNameVersion = name + "-" + cversion;
			if (!(name.equals("felixclassloader"))) {
				if (((cversion.length() > 0 && !cfbundleNamesVersions.contains(bunNameVersion))
						|| (cversion.length() == 0 && !cfbundleNames.contains(name)))) {
					printError(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", bun));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null response means the handler already printed its output. Anything else is audit-logged,
	 * then shown red if it contains "error" in any case, or green otherwise.
	 */
	private static void printResp(String resp) {
		if (null != resp) {
			FelixUtil.auditLog(resp);
			if(resp.toLowerCase().contains("error")) {
				printError(resp);
			} else {
				printInfo(resp);
			}
		}
	}

	private static void interactiveMode() {
		Scanner scan = new Scanner(System.in);
		try {
			takeCommands(scan);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Prompt text printed before each interactive read.
	 */
	private static String CF_MODULES = "cfpm>";

	private static void printCfModule() {
		System.out.print(Ansi.ansi(20).fgBrightCyan().bold().a(CF_MODULES).reset());
	}

	public static void printError(String err) {
		System.out.print(Ansi.ansi().fgBrightRed().bold().a(err).newline().reset());
	}
	
	private static void printWarning(String err) {
		System.out.print(Ansi.ansi().fgBrightYellow().bold().a(err).newline().reset());
	}
	
	public static void printInfo(String info) {
		System.out.print(Ansi.ansi(10).fgBrightGreen().a(info).newline().reset());
	}

	private static void printExit(String info) {
		System.out.print(Ansi.ansi(10).fgDefault().a(info).newline().reset());
	}
	
	private static void printHelpHeading(String info) {
		System.out.print(Ansi.ansi(40).fgBrightYellow().a(info).newline().reset());
	}
	
	private static void printWhite(String info) {
		System.out.print(Ansi.ansi(20).fg(Ansi.Color.WHITE).a(info).newline().reset());
	}

	/**
	 * Each pass prints the prompt, reads a line and reloads bundle dependencies. A load failure
	 * skips the line, and end of input says goodbye and returns. The line is split on single
	 * spaces, so "info  pdf" with two spaces gives three tokens and is rejected as an invalid info
	 * command.
	 */
	private static void takeCommands(Scanner scan) {
		while (true) {
			printCfModule();
			String command = null;
			if(scan.hasNextLine()) {
				command = scan.nextLine();
			}
			if(command==null) {
				sayBye();
				return;
			}
			try {
				FelixUtil.loadBundlesDependency(FelixUtil.libFolder, false, true);
			} catch (Exception e) {
				printError(e.getMessage());
				continue;
			}
			command = command.trim();
			if(command.length()==0) {
				continue;
			}
			String resp = "";
			String[] splits = command.split(" ");
			String cmd = splits[0].toLowerCase();
			String data = "";
			String bun = "";
			// A single word is accepted only for quit, q, help, cls, clear, list, listall and the
			// purge command. A bare install, update or similar word lands in the invalid-command
			// branch.
			if (splits.length == 1) {
				
				if (cmd.equals("quit") || cmd.equals("q")) {
					sayBye();
					return;
				} else if (cmd.equals("help")) {
					printUsage();
					continue;
				}  else if (cmd.equals("cls") || cmd.equals("clear")) {
					clearScreen();
					continue;
				}else if (cmd.equals("downloadrepo") && splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
					printWhite(RB.getString(OSGICli.class, "OSGICli.usage")+"\t"+"downloadrepo"+" DOWNLOAD_PATH \t");
					continue;
				
				} else if (!cmd.equals("list") && !cmd.equals("listall") && !cmd.equals(FelixConstants.PURGECACHE_COMMAND))  {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
					printUsage();
					continue;
				}
				// Builds count-prefixed fields. For "list" with the empty credentials this gives
				// "3:STR:4:listSTR:0:STR:0:", where the leading 3 is the number of STR fields.
				data = "3:STR:" + cmd.length() + ":" + cmd + "STR:" + username.length() + ":" + username + "STR:"
						+ pass.length() + ":" + pass;
			} else if (cmd.equals("info")) {
				if (splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidinfocmd"));
					continue;
				}
				bun = splits[1];
				// Same layout with four fields, with the package name added after the command.
				data = "4:STR:" + cmd.length() + ":" + cmd + "STR:" + bun.length() + ":" + bun + "STR:"
						+ username.length() + ":" + username + "STR:" + pass.length() + ":" + pass;
			} else if ((cmd.equals("list") || cmd.equals("listall")) && splits.length > 1) {
				printError(RB.getString(OSGICli.class, "OSGICli.invalidlistcmd", cmd));
				continue;
			}
			
			// Runs again for every command, so the lib folder and the write check are refreshed
			// before each handler.
			setLib();

			if (cmd.equals("list")) {
				resp = handleListCommand();
			} else if (cmd.equals("listall")) {
				resp = handleListallCommand();
			} else if (cmd.equals("info")) {
				resp = handleInfoCommand(splits[1]);
			} else if (cmd.equals("scan") || cmd.equals("scanandinstall")) {
				resp = handleScanCommand(cmd, splits);
				if (null == resp) {
					continue;
				}
			} else if (cmd.equals("downloadrepo")) {
				if (splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
					printWhite(RB.getString(OSGICli.class, "OSGICli.usage")+"\t"+"downloadrepo"+" DOWNLOAD_PATH \t");
					continue;
				}
				try {
					replicateRepository(splits[1]);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				// These branches continue, skipping printResp, because they print their own output
				// or errors.
				continue;
			}else if (cmd.equals("updaterepopath")) {
				if (splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
					printWhite(RB.getString(OSGICli.class, "OSGICli.usage")+"\t"+"updaterepopath"+" REPO_PATH/URL \t");
					continue;
				}
				if(!isValidUrlFile(splits[1])){
					printError(RB.getString(OSGICli.class, "OSGICli.repopathvalidation"));
					continue;
				}
				try {
					setRepositoryPath(splits[1]);
				} catch (Exception e) {
					printError(e.getMessage());
				}
				try {
					if (ModulesServlet.isServerRunning()) {
						printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver"));
					}
				} catch (Exception e) {
					printInfo(RB.getString(OSGICli.class, "OSGICli.restartserver"));
				}
				continue;
			} else if (cmd.equals("export")) {
				if (splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
					printWhite(RB.getString(OSGICli.class, "OSGICli.usage")+"\t"+"export"+" EXPORT_FILEPATH \t");
					continue;
				}
				try {
					FelixUtil.handleExportCommand(splits[1]);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				continue;
			} else if (cmd.equals("import")) {
				if (splits.length != 2) {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmdparams", cmd));
					printWhite(RB.getString(OSGICli.class, "OSGICli.usage")+"\t"+"import"+" IMPORT_FILEPATH \t");
					continue;
				}
				try {
					handleImportCommand(splits[1]);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				continue;
			} else if (cmd.equals("install")) {
				// Tokens after the command are joined without separators, then lower-cased, so
				// "all" matches here in any case.
				String buns = getBundleNames(splits).toLowerCase();
				if(buns.equals("all")) {
					handleInstallAllCommand(false);
				}else if(buns.equals("all-base")) {
					handleInstallBaseAllCommand(false);
				} else {
					resp = handleInstallCommand(buns);
				}
			} else if (cmd.equals("update")) {
				String buns = getBundleNames(splits).toLowerCase();
				if(buns.equals("all")) {
					handleUpdateAllCommand(false);
				}else if(buns.equals("packages")) {
					handleUpdateCommand(false);
				} else {
					printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
					printUsage();
					continue;
				}
			} else if (cmd.equals("uninstall")) {
				String buns = getBundleNames(splits).toLowerCase();
				if(buns.equals("all")) {
					handleUninstallallCommand();
				}else {
					resp = handleUninstallCommand(buns);
				}
			} else if (cmd.equals(FelixConstants.PURGECACHE_COMMAND)) {
				// resp stays empty for the purge and for the install-all and update branches, so
				// printResp logs it and prints a blank line.
				handlePurgeCache();
			} else {
				printError(RB.getString(OSGICli.class, "OSGICli.invalidcmd", cmd));
				printUsage();
				continue;
			}
			printResp(resp);
		}
	}

	/**
	 * Refuses while the server is running. If the running check throws, the trace is printed and
	 * the purge goes ahead. The home folder is read from the environment variable first and the
	 * system property second. The success message is printed even when deleteFolder only reported
	 * a missing folder.
	 */
	private static void handlePurgeCache() {
		try {
			if(ModulesServlet.isServerRunning()) {
				printError(RB.getString(OSGICli.class, "OSGICli.serverrunningpurge"));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        String cache = home + File.separator + "bin" + File.separator + "felix-cache";
        deleteFolder(new File(cache));
        printInfo(RB.getString(OSGICli.class, "OSGICli.purgesuccess"));
	}

	/**
	 * Deletes depth-first, so each directory is emptied before its own delete. The results of
	 * File.delete are not checked.
	 */
	static void deleteFolder(File file) {
		if (!file.exists()) {
			printError("File" + file.getAbsolutePath() + " does not exist");
			return;
		}
		for (File subFile : file.listFiles()) {
			if (subFile.isDirectory())
				deleteFolder(subFile);
			else
				subFile.delete();
		}
		file.delete();
	}

	/**
	 * A lookup exception becomes an "Error:" text, which getCommandResponse returns unprinted so
	 * that printResp shows it in red.
	 */
	private static String handleInfoCommand(String bun) {
		String resp = "";
		try {
			resp = ModulesServlet.findBundle(bun);
		} catch (Exception e) {
			resp = "Error:" + e.getMessage();
		}
		return getCommandResponse(resp, "info");
	}

	/**
	 * Passes null, because the list output is read from ModulesServlet.listBundles inside
	 * printListCommandResponse.
	 */
	private static String handleListCommand() {
		return getCommandResponse(null, "list");
	}

	private static String handleListallCommand() {
		String resp = ModulesServlet.listAllBundlesByName();
		return getCommandResponse(resp, "listall");
	}

	private static void handleUninstallallCommand() {
		ModulesServlet.handleUninstallallCommand(null);
	}
	
	/**
	 * Thin pass-through returning ModulesServlet's int result. The command paths here call it with
	 * async false and ignore the result; the same holds for the three methods below.
	 */
	public static int handleInstallAllCommand(boolean async) {
		return ModulesServlet.handleInstallAllCommand(async);
	}
	
	public static int handleInstallBaseAllCommand(boolean async) {
		return ModulesServlet.handleInstallBaseAllCommand(async);
	}
	
	public static int handleUpdateAllCommand(boolean async) {
		return ModulesServlet.handleUpdateAllCommand(async);
	}
	
	public static int handleUpdateCommand(boolean async) {
		return ModulesServlet.handleUpdateCommand(async);
	}
	

	/**
	 * Concatenates every element after the first with no separator. For example,
	 * ["install","pdf,","htmltopdf"] gives "pdf,htmltopdf", and ["install"] gives "".
	 */
	private static String getBundleNames(String[] splits) {
		int c = 0;
		String buns = "";
		for (String b : splits) {
			// The first element is the command itself
			if (c++ != 0) {
				buns += b;
			}
		}
		return buns;
	}

	/**
	 * Uses the same validation as install, so only known package names can be uninstalled.
	 */
	private static String handleUninstallCommand(String bun) {
		if (!validateBundles(bun)) {
			return null;
		}
		return ModulesServlet.handleUninstallCommand(bun);
	}

	/**
	 * Needs exactly a command and a path. Backslashes become slashes, and the path must exist. The
	 * module names found by the scanner are joined with commas. If the scan finds nothing, the
	 * empty string splits into one empty entry, and the install step reports an empty bundle.
	 */
	private static String handleScanCommand(String cmd, String splits[]) {
		if (splits.length != 2) {
			printError(RB.getString(OSGICli.class, "OSGICli.invalidscancmd", cmd));
			return null;
		}
		String path = splits[1];
		path = path.replace("\\", "/");
		if (!new File(path).exists()) {
			printError("CODEBASEPATH " + path + " not found");
			return null;
		}
		ModulesCodeScanner scanner = new ModulesCodeScanner(FelixUtil.libFolder);
		Set<String> modules = scanner.scan(path);
		String resp = "";
		for (String str : modules) {
			resp += str + ",";
		}
		if (resp.endsWith(",")) {
			resp = resp.substring(0, resp.length() - 1);
		}
		if (cmd.equals("scanandinstall")) {
			printInfo(RB.getString(ModulesServlet.class, "ModulesServlet.scaninfo1", resp));
			handleInstallCommand(resp);
			System.out.println("\n");
			resp = RB.getString(ModulesServlet.class, "ModulesServlet.scaninfo2");
		} else {
			// Plain scan returns the set's own string form, for example "[pdf, htmltopdf]".
			resp = modules.toString();
		}
		return resp;
	}
	
	/**
	 * The lib folder is CFUSION_HOME/lib, with the environment variable taking precedence over the
	 * system property. If the write check fails, the error is printed and the log4j configuration
	 * is skipped; errors from that configuration are ignored.
	 */
	private static void setLib() {
		
		String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        String lib = home + File.separator + "lib";
        FelixUtil.libFolder = lib;
		FelixUtil.invokedFromClient = true;
		try {
			checkWriteStatus();
		} catch (Throwable e) {
			printError(RB.getString(OSGICli.class, "OSGICli.writeerror"));
			return;
		}
		
		try {
			PropertyConfigurator.configure(lib + "/cfpmlog4j.properties");
		} catch (Throwable t) {
		}
	}

	/**
	 * Proves the lib folder is writable by storing empty properties into a scratch file. The
	 * finally block deletes it whether or not the write succeeded, and any I/O error propagates to
	 * setLib.
	 */
	private static void checkWriteStatus() throws Throwable {
		String file = FelixUtil.libFolder + File.separator + "dummy.txt";
		Properties prop = new Properties();
		File f = new File(file);
		if (!f.exists()) {
			f.createNewFile();
		}
		try {
			try(FileOutputStream fos = new FileOutputStream(f)) {
				prop.store(fos,"");
			}		
		} finally {
			f.delete();
		}
	}
	

	private static void sayBye() {
		printExit(RB.getString(OSGICli.class, "OSGICli.bye"));
		try {
			// Pauses one second after the goodbye message before the caller returns.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * List and listall print directly and return null, or return the message of anything thrown
	 * while printing. Info returns an error response as is, or prints it and returns null. Other
	 * commands pass through unchanged.
	 */
	private static String getCommandResponse(String resp, String cmd) {
		if (cmd.equals("list") || cmd.equals("listall")) {
			try {
				printListCommandResponse(resp, cmd);
				resp = null;
			} catch (Throwable t) {
				return t.getMessage();
			}
		} else if (cmd.equals("info")) {
			if (resp.toLowerCase().contains("error:")) {
				return resp;
			}
			printInfoCommandResponse(resp);
			resp = null;
		}
		return resp;
	}
	
	/**
	 * First collects the installed entries from listBundles into a name-to-version map. list
	 * prints those entries. listall parses resp as an array of objects with a name and versions.
	 */
	private static void printListCommandResponse(String resp, String cmd) {
		JsonArray bundlesinstalled = new JsonArray();
		JsonArray alluniquebundles = new JsonArray();
		Map<String,String> installedBundles = new HashMap<String,String>();
		JsonArray allBundlesObj = new JsonArray(ModulesServlet.listBundles());
		for(int i=0; i<allBundlesObj.length(); i++) {
			JsonObject j = allBundlesObj.getJsonObject(i);
			if(j.getBoolean("installed")) {
				bundlesinstalled.put(j);
				installedBundles.put(j.getString("name"),j.getString("version"));
			}
		}
		if (cmd.equals("list")) {
			if(bundlesinstalled.length()==0) {
				printInfo("No package installed.");
			}
			for(int i=0; i<bundlesinstalled.length(); i++) {
				JsonObject jobj = bundlesinstalled.getJsonObject(i);
				String output = jobj.getString("name")+", version : "+jobj.getString("version");
				printInfo(output);
			}
		} else if (cmd.equals("listall")) {
			alluniquebundles = new JsonArray(resp);
			if(alluniquebundles.length()==0) {
				printInfo("No package installed.");
			}
			for(int i=0; i<alluniquebundles.length(); i++) {
				JsonObject jobj = alluniquebundles.getJsonObject(i);
				// In lambda mode an entry is skipped only when it carries awsserverless set to
				// false; entries without the key are kept.
				if(ModulesServlet.lambdaMode && jobj.has("awsserverless")) {
					boolean flag = jobj.getBoolean("awsserverless");
					if(!flag) {
						continue;
					}
				}
				String bundleName = jobj.getString("name");
				JsonArray versions = jobj.getJsonArray("versions");
				if(installedBundles.containsKey(bundleName)) {
					String installedVersion = installedBundles.get(bundleName);
					String bundleInstalledStr = bundleName + ", versions : [" +installedVersion;
					// Starts with a comma, so the other versions follow the installed one. With
					// installed 1.0 and versions [1.0,2.0] the line is "pdf, versions : [1.0" in
					// green, ",2.0" in yellow and "]". If the installed version is the only one,
					// the lone comma is trimmed to nothing.
					String versionsStr = ",";
					for(int y=0; y<versions.length(); y++) {
						String ver = versions.getString(y);
						if(!ver.equals(installedVersion)) {
							versionsStr += ver + ",";
						}
					}
					versionsStr = trimComma(versionsStr);
					
					System.out.println(Ansi.ansi(10).fgBrightGreen().a(bundleInstalledStr).fgBrightYellow().bold().a(versionsStr).fgBrightGreen().a("]").reset());
				} else {
					String versionsStr = "";
					for (int y = 0; y < versions.length(); y++) {
						final String ver = versions.getString(y);
						// The UNINSTALLED marker is left out of the version list of a package that
						// is not installed.
						if((ver.contentEquals("UNINSTALLED"))) {
							continue;
						}
						versionsStr += ver + ",";
					}
					versionsStr = trimComma(versionsStr);
					final String output = jobj.getString("name") + ", versions : [" + versionsStr + "]";
					printWarning(output);
				}
			}
		}
		
	}
	
	/**
	 * Removes at most one trailing comma, and returns null unchanged.
	 */
	private static String trimComma(String str) {
		if(str!=null && str.endsWith(",") ){
			str = str.substring(0, str.length()-1);
		}
		return str;
	}

	/**
	 * Needs name, installed and dependencies keys; description and category are optional.
	 * Dependencies of type cfdependency are listed as packages and all others as jars. For
	 * example, a-1 typed cfdependency and b-2 typed jar give "a-1" and "b-2". The block is green
	 * when installed and yellow otherwise.
	 */
	private static void printInfoCommandResponse(String resp) {
		JsonObject obj = new JsonObject(resp);
		String output = "";
		output += "Package name :  "+ obj.getString("name")+"\n";
		boolean isInstalled = obj.getBoolean("installed");
		if(isInstalled) {
			output += "Installed version:  "+ obj.getString("version")+"\n";
		}
		if(obj.has("description")) {
			output += "Description:  "+ obj.getString("description")+"\n";
		}
		if(obj.has("category")) {
			output += "Category:  "+ obj.getString("category")+"\n";
		}
		JsonArray dependencies = obj.getJsonArray("dependencies");
		String jars = "";
		String cf = "";
		String str,type;
		for(int i=0; i<dependencies.length(); i++) {
			JsonObject jobj = dependencies.getJsonObject(i);
			str = jobj.getString("name") + "-" + jobj.getString("version");
			type= jobj.getString("type");
			if(type.equals("cfdependency")) {
				cf += str + ",";
			}else {
				jars += str + ",";
			}
		}
		cf = trimComma(cf);
		jars = trimComma(jars);
		if(cf.length()>0) {
			output+="Required ColdFusion Package(s): "+cf+"\n";
		}
		if(jars.length()>0) {
			output+="Required Jar(s): "+ jars+"\n";
		}
		output+=RB.getString(OSGICli.class, "OSGICli.info1");
		if(isInstalled) {
			printInfo(output);
		} else {
			printWarning(output);
		}
	}
	
	
	private static void printUsage() {
		printHelpHeading("\ninstall PACKAGENAME[:VERSION]");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage1"));
		printHelpHeading("\ninstall all");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage10"));
		printHelpHeading("\nupdate all");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usageupdateall"));
		printHelpHeading("\nupdate packages");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usageupdatepackages"));
		printHelpHeading("\nuninstall all");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage12"));
		printHelpHeading("\nuninstall PACKAGENAME");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage2"));
		printHelpHeading("\nlist ");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage3"));
		printHelpHeading("\nlistall ");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage4"));
		printHelpHeading("\ninfo PACKAGENAME");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage5"));
		printHelpHeading("\nhelp ");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage6"));
		printHelpHeading("\nscan CODEBASEPATH ");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage7"));
		printHelpHeading("\nscanandinstall CODEBASEPATH ");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage8"));
		printHelpHeading("\ndownloadrepo DOWNLOAD_PATH \t");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage9"));
		printHelpHeading("\nupdaterepopath REPOSITORY_PATH/URL \t");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage18"));
		printHelpHeading("\nq or quit\t");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage13"));
		printHelpHeading("\ncls or clear\t");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage14"));
		printHelpHeading("\n"+FelixConstants.PURGECACHE_COMMAND+"\t");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage15"));
		printHelpHeading("\nexport EXPORT_FILEPATH");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage16"));
		printHelpHeading("\nimport IMPORT_FILEPATH");
		printWhite(RB.getString(OSGICli.class, "OSGICli.usage17"));
	}
	
	private static void replicateRepository(String downloadPath) throws Exception {
		FelixUtil.replicateRepository(downloadPath);
	}
	
	private static void setRepositoryPath(String repositoryPath) throws Exception {
		FelixUtil.setRepositoryPath(repositoryPath);
	}
	
	/**
	 * Accepts the text when java.net.URL parses it and it converts to a URI. Otherwise it must be
	 * accepted by Paths.get and end in ".json". "C:/repo/index.json" fails as a URL, because "c"
	 * is an unknown protocol, and then passes the path check. "/opt/repo.txt" fails both. File
	 * existence is not checked.
	 */
	public static boolean isValidUrlFile(String urlOrFile)
	{
		boolean isValidUrl = false;
		boolean isValidFile = false;
		try
		{
			URL url = new URL(urlOrFile);//check if url
			url.toURI();
			isValidUrl = true;
		}
		catch (URISyntaxException exception)
		{
			isValidUrl = false;
		}
		catch (MalformedURLException exception)
		{
			isValidUrl = false;
		}

		if(isValidUrl == false){
			try {
				Paths.get(urlOrFile);
				if (urlOrFile.endsWith(".json")) {
					isValidFile = true;
				}
			}
			catch (InvalidPathException ex) {
				isValidFile = false;
			}
		}

		return (isValidUrl || isValidFile);
	}
	
	/**
	 * On Windows this runs cls through cmd with inherited console streams. Elsewhere it writes the
	 * ANSI cursor-home and clear-screen sequence and also starts the clear program. Failures are
	 * only printed.
	 */
	private static void clearScreen() {
	    try {
	        final String os = System.getProperty("os.name");

	        if (os.contains("Windows"))
	        {
	            new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
	        }
	        else
	        {
        		System.out.print("\u001b[H\u001b[2J");
        		System.out.flush();
        		Runtime.getRuntime().exec("clear");
	        }
	    }
	    catch (final Exception e) {
	        e.printStackTrace();
	    }
	}
}
