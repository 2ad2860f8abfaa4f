/*
 * Converts Minecraft-style colour codes in two ways. One method turns '&' codes into section-sign
 * codes through whichever ChatColor class the server provides. The other rewrites both '&' and
 * section-sign codes into ANSI escape sequences for terminal output. Null input logs an error and
 * returns null instead of throwing.
 */
package mc.chronantivpn.hu.utils;

import net.md_5.bungee.api.ChatColor;

public class ColorUtils {
	/**
	 * Probed once when the class loads. When the BungeeCord ChatColor class cannot be found, the
	 * Bukkit ChatColor is used instead.
	 */
	private static final boolean checkChatColor = StartUtils.checkPlatform("net.md_5.bungee.api.ChatColor");
	
	public static String getTranslateAlternateColorCodes(final String text) {
		if(text == null) {
			ConsoleUtils.sendError("§cError! §cText cannot be colored because it is null!");
			return null;
		}
		
		if(checkChatColor) {
			return ChatColor.translateAlternateColorCodes('&', text);
		} else {
			return org.bukkit.ChatColor.translateAlternateColorCodes('&', text);
		}
	}
	
	public static String getConsoleColorCodes(final String text) {
		if(text == null) {
			ConsoleUtils.sendError("§cError! §cText cannot be colored because it is null!");
			return null;
		}
		
		// Each code is a plain literal replacement, so unlisted codes such as k pass through
		// unchanged and case matters: an uppercase &A is not converted. The r code maps to the
		// ANSI reset of all attributes.
		return text
			.replace("§0", "\u001B[30m")
			.replace("§1", "\u001B[34m")
			.replace("§2", "\u001B[32m")
			.replace("§3", "\u001B[36m")
			.replace("§4", "\u001B[31m")
			.replace("§5", "\u001B[35m")
			.replace("§6", "\u001B[33m")
			.replace("§7", "\u001B[37m")
			.replace("§8", "\u001B[90m")
			.replace("§9", "\u001B[94m")
			.replace("§a", "\u001B[92m")
			.replace("§b", "\u001B[96m")
			.replace("§c", "\u001B[91m")
			.replace("§d", "\u001B[95m")
			.replace("§e", "\u001B[93m")
			.replace("§f", "\u001B[97m")
			.replace("§l", "\u001B[1m")
			.replace("§o", "\u001B[3m")
			.replace("§n", "\u001B[4m")
			.replace("§m", "\u001B[9m")
			.replace("§r", "\u001B[0m")
			.replace("&0", "\u001B[30m")
			.replace("&1", "\u001B[34m")
			.replace("&2", "\u001B[32m")
			.replace("&3", "\u001B[36m")
			.replace("&4", "\u001B[31m")
			.replace("&5", "\u001B[35m")
			.replace("&6", "\u001B[33m")
			.replace("&7", "\u001B[37m")
			.replace("&8", "\u001B[90m")
			.replace("&9", "\u001B[94m")
			.replace("&a", "\u001B[92m")
			.replace("&b", "\u001B[96m")
			.replace("&c", "\u001B[91m")
			.replace("&d", "\u001B[95m")
			.replace("&e", "\u001B[93m")
			.replace("&f", "\u001B[97m")
			.replace("&l", "\u001B[1m")
			.replace("&o", "\u001B[3m")
			.replace("&n", "\u001B[4m")
			.replace("&m", "\u001B[9m")
			.replace("&r", "\u001B[0m");
	}
}
