/*
 * Writes console messages through the root java.util.logging logger at INFO or WARNING level,
 * after turning colour codes into ANSI; null text is silently dropped.
 */
package mc.chronantivpn.hu.utils;

import java.util.logging.Logger;

public class ConsoleUtils {
	private static final Logger sendConsole = Logger.getLogger("");
	
	public static void sendInfo(final String text) {
		if(text != null) {
			sendConsole.info(ColorUtils.getConsoleColorCodes(text));
		}
	}
	
	public static void sendError(final String text) {
		if(text != null) {
			sendConsole.warning(ColorUtils.getConsoleColorCodes(text));
		}
	}
}
