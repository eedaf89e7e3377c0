/*
 * Finds which catalogued packages a body of CFML code uses. It reads the catalogue in libFolder
 * fresh and turns each keyword of each package into a whole-word, case-insensitive regex mapped to
 * that package's name. Every .cfm, .cfc or .cfml file under the given path is then searched with
 * every regex.
 */
package coldfusion.osgi.scanner;

import coldfusion.server.felix.FelixUtil;

import com.restfb.json.JsonArray;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ModulesCodeScanner {

	private String libFolder;

	public ModulesCodeScanner(String libFolder) {
		this.libFolder = libFolder;
	}

	/**
	 * The sorted names of the packages whose keywords occur as whole words, in any case, in the
	 * .cfm, .cfc and .cfml files under path.
	 */
	public Set<String> scan(String path) {
		Map<Pattern, String> keywords = new HashMap<Pattern, String>();
		// A missing catalogue gives an empty array, so no file can match and the result is empty.
		JsonArray bundles = FelixUtil.readBundlesDependency(libFolder);
		for (int i = 0; i < bundles.length(); i++) {
			JsonArray words = bundles.getJsonObject(i).optJsonArray("keywords");
			for (int j = 0; words != null && j < words.length(); j++) {
				// The \b on both sides of the quoted keyword lets "pdf" match "PDF(" but not
				// "pdfx", and quoting keeps regex characters in keywords literal.
				keywords.put(Pattern.compile("\\b" + Pattern.quote(words.getString(j)) + "\\b", Pattern.CASE_INSENSITIVE), bundles.getJsonObject(i).getString("name"));
			}
		}
		Set<String> modules = new TreeSet<String>();
		try (Stream<Path> files = Files.walk(Paths.get(path))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Lower-casing first lets files ending in .CFM count too.
				if (Files.isRegularFile(file) && file.toString().toLowerCase().matches(".*\\.(cfm|cfc|cfml)")) {
					String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					for (Map.Entry<Pattern, String> keyword : keywords.entrySet()) {
						if (keyword.getKey().matcher(code).find()) {
							modules.add(keyword.getValue());
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return modules;
	}
}
