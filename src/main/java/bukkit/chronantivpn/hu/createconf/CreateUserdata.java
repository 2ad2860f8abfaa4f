/*
 * Keeps a blacklist of players in a YAML file under the plugin's data folder and mirrors it in
 * four in-memory lists that share indexes. createUserdata and createUuiddata must run first, since
 * they set the file and configuration fields that the reload, save and get methods read.
 * initializeUserdata then fills the lists from the loaded user file, and the create and clear
 * methods change the YAML section, the lists and the file together. Each public query or change
 * has a synchronized form that returns its result directly and a wrapper that runs it on an async
 * task and passes the result to a consumer. File, type and save errors are logged and stop the
 * server.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateUserdata
{
	/**
	 * Taken from Main in the constructor, which refuses to finish if any of them is null.
	 */
	private final File datafolder;
	private final Server server;
	private final RandomUtils randomUtils;
	private final TaskUtils taskUtils;

	// Parallel lists: the same index refers to the same blacklisted user
	private final List<String> usernames;
	private final List<String> uuids;
	private final List<List<String>> addresses;
	private final List<String> reasons;

	/**
	 * Loaded contents and location of data/user.yml, set by createUserdata and replaced by
	 * reloadUserdata; both stay null until createUserdata runs.
	 */
	private FileConfiguration confUser;
	private File fileUser;
	/**
	 * Same pair for data/uuid.yml, set by createUuiddata and replaced by reloadUuiddata.
	 */
	private FileConfiguration confUuid;
	private File fileUuid;

	public CreateUserdata(Main main)
	{
		// Each final field is assigned inside the condition, so the first null ends the chain; the
		// plugin is shut down and the constructor throws.
		if(main == null || (datafolder = main.DATA_FOLDER) == null || (server = main.SERVER) == null ||
		   (taskUtils = main.getTaskUtils()) == null || (randomUtils = main.getRandomUtils()) == null)
		{
			ShutdownUtils.shutdown();
			throw new NullPointerException("CreateUserdata class failed to load!");
		}

		// Each single call on these lists is synchronized; the methods that change all four lists
		// together are themselves synchronized on this object.
		usernames = Collections.synchronizedList(new ArrayList<>());
		uuids = Collections.synchronizedList(new ArrayList<>());
		addresses = Collections.synchronizedList(new ArrayList<>());
		reasons = Collections.synchronizedList(new ArrayList<>());
	}

	/**
	 * Makes the parent folders and then the file when missing, and returns true when the file
	 * already existed or was created; every failure goes through sendError, which also shuts the
	 * server down, and returns false.
	 */
	private boolean createNewFile(File file)
	{
		File filePath = file.getParentFile();
		String fileAllPath = filePath.getPath();
		if(!filePath.exists())
			if(filePath.mkdirs())
				ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
			else
			{
				sendError("&cError! &eFailed to create folder: &5" + fileAllPath, null);
				return false;
			}

		if(!file.exists())
			try
			{
				if(file.createNewFile())
				{
					ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
					return true;
				}
				else
				{
					sendError("&cError! &eFailed to create file: &5" + fileAllPath, null);
					return false;
				}
			}
			catch(IOException exception)
			{
				sendError("&cError! &eFailed to create the userdata file: &5" + fileAllPath, exception);
				return false;
			}

		return true;
	}

	public synchronized void initializeUserdata()
	{
		if(!usernames.isEmpty() && !uuids.isEmpty() && !addresses.isEmpty() && !reasons.isEmpty())
		{
			usernames.clear();
			uuids.clear();
			addresses.clear();
			reasons.clear();
		}

		// getUserdata returns null, after reporting and shutting down, when user.yml no longer
		// exists on disk.
		ConfigurationSection conf = getUserdata();
		if(conf == null)
			return;

		// Each top-level key is one user entry. An entry missing any of the four values is skipped
		// silently, while one whose value has the wrong type is skipped after sendError reports
		// it.
		for(String userdata : conf.getKeys(false))
		{
			ConfigurationSection section = getSection(conf, userdata);
			if(section == null)
				continue;

			String username = getText(section, "Username");
			String uuid = getText(section, "Uuid");
			List<String> address = getTextList(section, "Address");
			String reason = getText(section, "Reason");

			if(username == null || uuid == null || address == null || reason == null)
				continue;

			usernames.add(username);
			uuids.add(uuid);
			addresses.add(address);
			reasons.add(reason);
		}
	}

	/**
	 * These getters return the live shared lists, not copies, so callers see later changes and
	 * their own changes reach the lookups.
	 */
	public List<String> getUsernames()
	{
		return usernames;
	}

	public List<String> getUuids()
	{
		return uuids;
	}

	public List<List<String>> getAddresses()
	{
		return addresses;
	}

	public List<String> getReasons()
	{
		return reasons;
	}

	public boolean createUserdata()
	{
		// fileUser is assigned even when creation fails, so later reload and save calls use this
		// path.
		if(!createNewFile(fileUser = new File(datafolder, "data/user.yml")))
			return false;

		YamlConfiguration configuration = YamlConfiguration.loadConfiguration(fileUser);
		if(configuration == null)
			return false;

		confUser = configuration;
		return true;
	}

	public boolean createUuiddata()
	{
		if(!createNewFile(fileUuid = new File(datafolder, "data/uuid.yml")))
			return false;

		YamlConfiguration configuration = YamlConfiguration.loadConfiguration(fileUuid);
		if(configuration == null)
			return false;

		confUuid = configuration;
		return true;
	}

	/**
	 * Needs createUserdata to have run, because fileUser is null before it.
	 */
	public boolean reloadUserdata()
	{
		YamlConfiguration configuration = YamlConfiguration.loadConfiguration(fileUser);
		if(configuration == null)
			return false;

		confUser = configuration;
		return true;
	}

	public boolean reloadUuiddata()
	{
		YamlConfiguration configuration = YamlConfiguration.loadConfiguration(fileUuid);
		if(configuration == null)
			return false;

		confUuid = configuration;
		return true;
	}

	public boolean saveUserdata()
	{
		return saveFile(confUser, fileUser);
	}

	public boolean saveUuiddata()
	{
		return saveFile(confUuid, fileUuid);
	}

	/**
	 * Writes the whole configuration to the file; an IOException is reported through sendError,
	 * which shuts the server down, and gives false.
	 */
	private boolean saveFile(FileConfiguration conf, File file)
	{
		try
		{
			conf.save(file);
		}
		catch(IOException exception)
		{
			sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), exception);
			return false;
		}

		return true;
	}

	public FileConfiguration getUserdata()
	{
		return getConf(confUser, fileUser);
	}

	public FileConfiguration getUuiddata()
	{
		return getConf(confUuid, fileUuid);
	}

	/**
	 * Hands back the cached configuration only while its file is still on disk; a deleted file is
	 * reported and gives null.
	 */
	private FileConfiguration getConf(FileConfiguration conf, File file)
	{
		if(!file.exists())
		{
			sendError("&cError! &eFile does not exist: &5" + file.getPath(), null);
			return null;
		}

		return conf;
	}

	/**
	 * Unset keys give null quietly. A set key of another type is reported through sendError and
	 * also gives null, for example a Reason written as the number 5 fails the String check.
	 */
	private <Value> Value getValue(ConfigurationSection section, String text, String error, Class<Value> clazz)
	{
		if(!section.isSet(text))
			return null;

		Object value = section.get(text);
		if(!clazz.isInstance(value))
		{
			sendError(error, null);
			return null;
		}

		return clazz.cast(value);
	}

	/**
	 * Drops elements of other types and never returns null; for example ["a", 5, "b"] becomes
	 * ["a", "b"], and a null or empty input gives a new empty list.
	 */
	private <Element> List<Element> filterList(List<?> list, Class<Element> element)
	{
		if(list == null || list.isEmpty())
			return new ArrayList<>();

		List<Element> elementList = list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
		if(elementList == null || elementList.isEmpty())
			return new ArrayList<>();

		return elementList;
	}

	public ConfigurationSection getSection(ConfigurationSection section, String sectionName)
	{
		String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
		return getValue(section, sectionName, error, ConfigurationSection.class);
	}

	public String getText(ConfigurationSection section, String text)
	{
		String error = "&cError! &eText &6'" + text + "' &eis not a text!";
		return getValue(section, text, error, String.class);
	}

	public List<String> getTextList(ConfigurationSection section, String text)
	{
		String error = "&cError! &eText list &6'" + text + "' &eis not a text list!";
		// The raw value must first be a List; only then are its String elements kept.
		return filterList(getValue(section, text, error, List.class), String.class);
	}

	public synchronized String[] getUserdata(String identifier)
	{
		String username = null;
		String uuid = null;
		List<String> address = null;
		String reason = null;

		if(usernames.contains(identifier))
		{
			int usernameIndex = usernames.indexOf(identifier);
			if(usernameIndex >= 0)
			{
				username = usernames.get(usernameIndex);
				uuid = uuids.get(usernameIndex);
				address = addresses.get(usernameIndex);
				reason = reasons.get(usernameIndex);
			}
		}

		if(uuids.contains(identifier))
		{
			int uuidIndex = uuids.indexOf(identifier);
			if(uuidIndex >= 0)
			{
				username = usernames.get(uuidIndex);
				uuid = uuids.get(uuidIndex);
				address = addresses.get(uuidIndex);
				reason = reasons.get(uuidIndex);
			}
		}

		if(username == null || uuid == null || address == null || reason == null)
			return new String[]{"false"};
		else
			return new String[]{"true", username, uuid, String.join(", ", address), reason};
	}

	/**
	 * A null identifier returns false and schedules nothing; otherwise the result is whether
	 * runTaskAsynchronously accepted the task, and the lookup array reaches the consumer through
	 * randomUtils.callback with checkSynchronously.
	 */
	public boolean getUserdata(String identifier, Consumer<String[]> consumer, boolean checkSynchronously)
	{
		if(identifier != null)
			return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getUserdata(identifier), checkSynchronously));
		else
			return false;
	}

	/**
	 * Tries an exact username, then an exact UUID, then any entry whose address list contains the
	 * address, stopping at the first match. Returns {"true", reason} or {"false",
	 * CacheConf.NO_REASON}.
	 */
	public synchronized String[] getReason(String username, String uuid, String address)
	{
		String reason = null;

		if(reason == null)
			reason = usernames.stream().filter(filterUsername -> filterUsername.equals(username)).findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername))).orElse(null);
		if(reason == null)
			reason = uuids.stream().filter(filterUuid -> filterUuid.equals(uuid)).findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid))).orElse(null);
		if(reason == null)
			reason = addresses.stream().filter(filterAddress -> filterAddress.contains(address)).findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress))).orElse(null);
		if(reason == null)
			return new String[]{"false", CacheConf.NO_REASON};
		else
			return new String[]{"true", reason};
	}

	public boolean getReason(String username, String uuid, String address, Consumer<String[]> consumer, boolean checkSynchronously)
	{
		if(username != null && uuid != null && address != null)
			return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
		else
			return false;
	}

	public synchronized String getBlacklist()
	{
		// Names are wrapped in section-sign colour codes; ["A", "B"] becomes "§3A§f, §3B§f.".
		return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "\u00a73" + String.join("\u00a7f, \u00a73", usernames) + "\u00a7f.";
	}

	public boolean getBlacklist(Consumer<String> consumer, boolean checkSynchronously)
	{
		return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getBlacklist(), checkSynchronously));
	}

	/**
	 * With the flag false each of the four keys is set to null, which removes it from the section.
	 */
	private void setSectionValues(ConfigurationSection section, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear)
	{
		section.set("Username", checkCreateAndClear ? username : null);
		section.set("Uuid", checkCreateAndClear ? uuid : null);
		section.set("Address", checkCreateAndClear ? address : null);
		section.set("Reason", checkCreateAndClear ? reason : null);
	}

	/**
	 * Clearing removes the whole user key from the root configuration, including the section just
	 * created for it.
	 */
	private void clearSectionValues(ConfigurationSection conf, String username, String uuid, boolean checkCreateAndClear)
	{
		if(!checkCreateAndClear)
			conf.set(username, null);
	}

	/**
	 * Keeps the four lists aligned by applying each change at one index: a known username is
	 * overwritten or removed at its index, an unknown one is appended on create and ignored on
	 * clear.
	 */
	private void userdataCreateAndClearList(String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear)
	{
		if(usernames.contains(username))
		{
			int usernameIndex = usernames.indexOf(username);
			if(checkCreateAndClear)
			{
				usernames.set(usernameIndex, username);
				uuids.set(usernameIndex, uuid);
				addresses.set(usernameIndex, address);
				reasons.set(usernameIndex, reason);
			}
			else
			{
				usernames.remove(usernameIndex);
				uuids.remove(usernameIndex);
				addresses.remove(usernameIndex);
				reasons.remove(usernameIndex);
			}
		}
		else
			if(checkCreateAndClear)
			{
				usernames.add(username);
				uuids.add(uuid);
				addresses.add(address);
				reasons.add(reason);
			}
	}

	private boolean userdataCreateAndClear(FileConfiguration conf, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear)
	{
		// createSection replaces any section already under this username with an empty one, so on
		// create the four values are written fresh and on clear the key is then removed.
		ConfigurationSection section = conf.createSection(username);

		setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
		clearSectionValues(conf, username, uuid, checkCreateAndClear);
		userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

		return saveUserdata();
	}

	/**
	 * Does nothing unless CacheConf.AUTOMATIC is set. The outer message logs when the arguments
	 * were null or the task was not scheduled; the consumer logs when the save inside the task
	 * failed.
	 */
	public void automaticUserdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason, boolean checkAddressBlocked)
	{
		if(CacheConf.AUTOMATIC && !userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked,
												  successful ->
												  {
													  if(!successful)
													  {
														  ConsoleUtils.sendError("&8[&3\u00bb&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
													  }
												  }, true))
			ConsoleUtils.sendError("&8[&3\u00bb&8] &bData could not be saved, so we did not kick them!");
	}

	/**
	 * A new user gets a list holding the address only when checkAddressBlocked is true, so an
	 * entry may have no addresses. For a known user the address is appended under the same flag
	 * only if not yet listed, the stored uuid and reason are replaced, and lists, section and file
	 * are updated; an address already listed returns true without saving.
	 */
	public synchronized boolean userdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason, boolean checkAddressBlocked)
	{
		ConfigurationSection section = getSection(conf, username);
		if(section == null)
		{
			List<String> addresses = new ArrayList<>();
			addAddresses(addresses, address, checkAddressBlocked);
			return userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
		}
		else
		{
			List<String> addresses = getTextList(section, "Address");
			if(addresses == null)
				addresses = new ArrayList<>();

			if(!addresses.contains(address))
			{
				addAddresses(addresses, address, checkAddressBlocked);
				userdataCreateAndClearList(username, uuid, addresses, reason, true);
				setSectionValues(section, username, uuid, addresses, reason, true);
				return saveUserdata();
			}
		}

		return true;
	}

	public boolean userdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously)
	{
		if(username != null && uuid != null && address != null && reason != null)
			return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked), checkSynchronously));
		else
			return false;
	}

	private void addAddresses(List<String> addresses, String address, boolean checkAddressBlocked)
	{
		if(checkAddressBlocked)
			addresses.add(address);
	}

	/**
	 * Passes null values and the clear flag, which removes the user's key and list entries, then
	 * saves.
	 */
	public synchronized boolean userdataClear(FileConfiguration conf, String username, String uuid)
	{
		return userdataCreateAndClear(conf, username, uuid, null, null, false);
	}

	public boolean userdataClear(FileConfiguration conf, String username, String uuid, Consumer<Boolean> consumer, boolean checkSynchronously)
	{
		if(username != null && uuid != null)
			return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, userdataClear(conf, username, uuid), checkSynchronously));
		else
			return false;
	}

	/**
	 * True when a section exists under the username; a non-section value under that key is
	 * reported through sendError.
	 */
	public synchronized boolean availableUserdata(FileConfiguration conf, String username)
	{
		if(getSection(conf, username) != null)
			return true;
		else
			return false;
	}

	public boolean availableUserdata(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously)
	{
		if(username != null)
			return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, availableUserdata(conf, username), checkSynchronously));
		else
			return false;
	}

	/**
	 * Error paths end here: the message goes to the console, the stack trace is printed when
	 * given, and the server is then asked to shut down.
	 */
	private void sendError(String error, Exception exception)
	{
		ConsoleUtils.sendError(error);
		if(exception != null)
			exception.printStackTrace();
		server.shutdown();
	}
}
