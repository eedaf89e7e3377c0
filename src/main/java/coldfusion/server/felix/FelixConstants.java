/*
 * Holds one string constant, the purgecache command word.
 */
package coldfusion.server.felix;

public class FelixConstants {
	public static final String PURGECACHE_COMMAND = "purgecache";
}
