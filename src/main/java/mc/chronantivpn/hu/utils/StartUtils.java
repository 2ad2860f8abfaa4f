/*
 * Detects at class load which plugin main class is on the classpath and captures that instance's
 * data folder and plugin file. It then offers checks on the plugin description and on the plugin
 * file's size in kilobytes. Class loading shuts the plugin down and fails if neither main class
 * exists. The chosen main's getInstance() must already return a non-null instance by then.
 */
package mc.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaDescription;

import java.io.File;

import net.md_5.bungee.api.plugin.PluginDescription;

import org.bukkit.plugin.PluginDescriptionFile;

public class StartUtils {
	private static Object bukkitMain;
	private static Object cordMain;
	private static File datafolder;
	private static File file;
	private static boolean checkFoliaVersion;
	
	/**
	 * Class.forName also initialises the class it finds. Both a missing class and a failed linkage
	 * count as absent.
	 */
	public static boolean checkPlatform(final String clazz) {
		try {
			Class.forName(clazz);
			return true;
		} catch(ClassNotFoundException | NoClassDefFoundError ex) {
			return false;
		}
	}
	
	/**
	 * Returns false only when all four fields mismatch at once, so a single matching field, such
	 * as the expected name, is enough for true. When the Paper PluginMeta class was found at
	 * startup, the static FoliaDescription values are checked and the passed description is
	 * ignored.
	 */
	public static boolean isValidDescription(final PluginDescriptionFile description) {
		if(checkFoliaVersion) {
			if(
				!FoliaDescription.getAuthors().contains("ExampleAuthor")
				&& !FoliaDescription.getMain().equalsIgnoreCase("bukkit.chronantivpn.hu.Main")
				&& !FoliaDescription.getName().equalsIgnoreCase("ChronAntiVPN")
				&& !FoliaDescription.getVersion().equalsIgnoreCase("2.8")
			) return false;
		} else {
			if(
				!description.getAuthors().contains("ExampleAuthor")
				&& !description.getMain().equalsIgnoreCase("bukkit.chronantivpn.hu.Main")
				&& !description.getName().equalsIgnoreCase("ChronAntiVPN")
				&& !description.getVersion().equalsIgnoreCase("2.8")
			) return false;
		}

		return true;
	}
	
	/**
	 * Same rule for the cord-side description, which has one author string, so the author test is
	 * a substring search.
	 */
	public static boolean isValidDescription(final PluginDescription description) {
		if(
			!description.getAuthor().contains("ExampleAuthor")
			&& !description.getMain().equalsIgnoreCase("cord.chronantivpn.hu.Main")
			&& !description.getName().equalsIgnoreCase("ChronAntiVPN")
			&& !description.getVersion().equalsIgnoreCase("2.8")
		) return false;

		return true;
	}
	
	/**
	 * The band 200 to 210 inclusive is rejected: -1 (size unknown) gives false, 205 gives false,
	 * and 150 or 211 give true.
	 */
	public static boolean isValidFileSize(final long fileSizeInKB) {
		return fileSizeInKB != -1 && (fileSizeInKB < 200 || fileSizeInKB > 210);
	}
	
	/**
	 * Every lookup failure logs an error and returns -1, which isValidFileSize treats as invalid.
	 */
	public static long getFileSize() {
		try {
			if(datafolder == null) {
				ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getDataFolder() &ccannot be null!");
				return -1;
			}

			final File filePath = datafolder.getParentFile();
			if(filePath == null) {
				ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getParentFile() &ccannot be null!");
				return -1;
			}

			if(file == null) {
				ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getFile() &ccannot be null!");
				return -1;
			}

			final String fileName = file.getName();
			if(fileName == null || fileName.isEmpty()) {
				ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getName() &ccannot be null or empty!");
				return -1;
			}

			// Rebuilds the path from the data folder's parent and the plugin file's name, then
			// measures that file. File.length() is 0 when the file does not exist, and integer
			// division rounds down, so 1,500 bytes gives 1.
			final File file = new File(filePath, fileName);
			return (file.length() / 1024);
		} catch(Exception ex) {
			ConsoleUtils.sendError("&cError! &eVirus scan failed:");
			ex.printStackTrace();
			return -1;
		}
	}
	
	static {
		// The bukkit main is tried first. checkFoliaVersion is set only on this path and stays
		// false on the cord side.
		if(checkPlatform("bukkit.chronantivpn.hu.Main")) {
			bukkitMain = Main.getInstance();
			datafolder = ((Main) bukkitMain).DATA_FOLDER;
			file = ((Main) bukkitMain).FILE;
			checkFoliaVersion = checkPlatform("io.papermc.paper.plugin.configuration.PluginMeta");
		} else {
			if(checkPlatform("cord.chronantivpn.hu.Main")) {
				cordMain = cord.chronantivpn.hu.Main.getInstance();
				datafolder = ((cord.chronantivpn.hu.Main) cordMain).DATA_FOLDER;
				file = ((cord.chronantivpn.hu.Main) cordMain).FILE;
			} else {
				ShutdownUtils.shutdown();
				throw new NullPointerException("StartUtils class failed to load!");
			}
		}
	}
}
