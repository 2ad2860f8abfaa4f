package mc.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;

import com.google.common.base.Charsets;

import cord.chronantivpn.hu.fetcher.CordUuidFetcher;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.PatternSyntaxException;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

/**
 * Resolves a username to a UUID string and caches it per username. Online mode asks the platform
 * fetcher, and offline mode derives the UUID from the name.
 */
public class UuidFetcher
{
	/**
	 * Initializing class
	 *
	 */
	private final PlatformUtils PlatformUtils;
	/**
	 * Boxed so that the constructor can reject null before it is unboxed below.
	 */
	private final Boolean online_mode;

	private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

	public UuidFetcher(PlatformUtils PlatformUtils, Boolean online_mode)
	{
		this.PlatformUtils = PlatformUtils;
		if (PlatformUtils == null || online_mode == null)
		{
			ShutdownUtils.shutdown();
			throw new NullPointerException("UuidFetcher class failed to load!");
		}
		this.online_mode = online_mode;
		cacheUuid = new ConcurrentHashMap<>();
	}

	/*
	 * Fetcher
	 */

	public String getWebsiteUrl(String username)
	{
		return "https://api.mojang.com/users/profiles/minecraft/" + username;
	}

	public boolean getOfflineUuid(String username, boolean checkUsername, Consumer<String> consumer, boolean checkSynchronously)
	{
		if (username == null) return false;
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getOfflineUuid(username, checkUsername), checkSynchronously));
	}

	public String getOfflineUuid(String username, boolean checkUsername)
	{
		// With checkUsername false, the raw name goes straight to the cache and to generation.
		if (checkUsername && !isValidName(null, username))
			return CacheConf.UNKNOWN;
		else if (isUuidCached(username))
			return getCachedUuid(username);
		else if (online_mode)
			return handleOnlineMode(username);
		else
			return handleOfflineMode(username);
	}

	public boolean isValidName(Object user, String username)
	{
		if (username == null || username.trim().isEmpty())
		{
			PlatformUtils.sendError(user, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY);
			return false;
		} else
		{
			int usernameSize = username.length();
			// Names must be 3 to 16 characters long, using only letters, digits and underscore.
			if (usernameSize < 3 || usernameSize > 16)
			{
				PlatformUtils.sendError(user, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID);
				return false;
			} else if (!username.matches("[a-zA-Z0-9_]+"))
			{
				PlatformUtils.sendError(user, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS);
				return false;
			} else
				return true;
		}
	}

	/*
	 * Caching
	 */

	private boolean isUuidCached(String username)
	{
		var saveUuid = cacheUuid.get(username);
		if (saveUuid != null && !saveUuid.isExpiration())
			return true;
		else
			return false;
	}

	private String getCachedUuid(String username)
	{
		// Call only after isUuidCached returns true, because a missing entry here throws.
		return cacheUuid.get(username).getValue();
	}

	/*
	 * Generator
	 */

	public String getValidUuid(String uuid, int size, int version, boolean format)
	{
		// Size is checked before formatting, so it is the size of the raw input: 32 for an
		// undashed UUID, 36 for a dashed one.
		if (checkSize(uuid, size))
		{
			if (format)
				try
				{
					uuid = formatUuid(uuid);
				} catch (PatternSyntaxException ex)
				{
					PlatformUtils.sendError(null, "&cError! &cUUID format failed!");
					return CacheConf.UNKNOWN;
				}
			if (isValidUuid(uuid, version))
				return uuid;
		}
		return CacheConf.UNKNOWN;
	}

	private String getAndSaveValidUuid(String username, String uuid, int size, int version, boolean format)
	{
		uuid = getValidUuid(uuid, size, version, format);
		if (!isUnresolved(uuid))
			saveOfflineUuid(username, uuid);
		return uuid;
	}

	private String handleOfflineMode(String username)
	{
		// The offline UUID is already dashed (36 characters) and name-based MD5, which gives
		// version 3.
		return getAndSaveValidUuid(username, handleGenerateOfflineUuid(username), 36, 3, false);
	}

	private String handleOnlineMode(String username)
	{
		// The online UUID arrives as 32 characters without dashes. It is dashed before the check
		// and must be version 4.
		return getAndSaveValidUuid(username, handleGenerateOnlineUuid(username), 32, 4, true);
	}

	/*
	 * Tools
	 */

	private boolean checkSize(String uuid, int size)
	{
		if (uuid == null || uuid.trim().isEmpty())
		{
			PlatformUtils.sendError("&cError! &cUUID cannot be null!");
			return false;
		} else if (isUnresolved(uuid))
		{
			PlatformUtils.sendError("&cError! &cUnknown UUID creation!");
			return false;
		} else if (uuid.length() != size)
		{
			PlatformUtils.sendError("&cError! &cThe size of UUID must be " + size + " characters!");
			return false;
		} else
			return true;
	}

	private boolean isValidUuid(String uuid, int version)
	{
		if (!isValidUuidFormat(uuid))
		{
			PlatformUtils.sendError("&cError! &cInvalid UUID format!");
			return false;
		} else
			try
			{
				UUID id = UUID.fromString(uuid);
				if (id.version() == version)
					return true;
				else
				{
					PlatformUtils.sendError("&cError! &cIncorrect UUID version!");
					return false;
				}
			} catch (IllegalArgumentException ex)
			{
				PlatformUtils.sendError("&cError! &cUUID format is incorrect!", ex);
				return false;
			}
	}

	private boolean isValidUuidFormat(String uuid)
	{
		try
		{
			// \w also admits non-hex characters and underscore. UUID.fromString then rejects these
			// with an IllegalArgumentException, which is caught below.
			return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
		} catch (PatternSyntaxException ex)
		{
			PlatformUtils.sendError(null, "&cError! &cUUID format check failed!");
			return false;
		}
	}

	private String formatUuid(String uuid) throws PatternSyntaxException
	{
		// Inserts dashes in an 8-4-4-4-12 pattern. Only the first 32-character run is changed.
		return uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
	}

	/*
	 * Uuid
	 */

	private String handleGenerateOnlineUuid(String username)
	{
		if (PlatformUtils.getPlatform())
			return BukkitUuidFetcher.handleGenerateOnlineUuid(username);
		else
			return CordUuidFetcher.handleGenerateOnlineUuid(username);
	}

	private String handleGenerateOfflineUuid(String username)
	{
		UUID offlineRealUuid;
		try
		{
			// nameUUIDFromBytes hashes the prefixed UTF-8 name with MD5 and sets version 3, so the
			// same name always yields the same UUID.
			offlineRealUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(Charsets.UTF_8));
		} catch (IllegalArgumentException ex)
		{
			PlatformUtils.sendError("&cError! &cThe UUID creation failed!", ex);
			return CacheConf.UNKNOWN;
		}
		return offlineRealUuid.toString();
	}

	/*
	 * Caching
	 */

	private void saveOfflineUuid(String username, String uuid)
	{
		// Used for both modes. An unexpired entry is never overwritten here, and the new value is
		// only logged.
		if (username != null && uuid != null)
			if (isUuidCached(username))
				PlatformUtils.sendError("&cError! &5" + username + " &cUUID has been saved already!"
						+ "\n&f &8» &fCached UUID: &b" + getCachedUuid(username)
						+ "\n&f &8» &fUncached UUID: &b" + uuid
						+ "\n&f &8» &fExpiration: &b" + cacheUuid.get(username).getExpirationFormatted());
			else
			{
				PlatformUtils.sendError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and cached successfully!");
				cacheUuid.put(username, new CacheUtils<>(uuid));
			}
		else
			PlatformUtils.sendError("&cError! &cUUID or username cannot be null!");
	}

	/*
	 * Platform
	 */

	public boolean isUnresolved(String uuid)
	{
		return PlatformUtils.checkUnknown(uuid, true);
	}
}
