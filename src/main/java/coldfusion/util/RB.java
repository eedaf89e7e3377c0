package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {

	/**
	 * The text of key in the RB.properties bundle of the package of c, formatted with MessageFormat.
	 */
	public static String getString(Class<?> c, String key, Object... args) {
		String text = ResourceBundle.getBundle(c.getPackage().getName() + ".RB").getString(key);
		return MessageFormat.format(text, args);
	}
}
