/*
 * Runs the configurable extra kick checks from customkick.yml after the main screening. The
 * constructor reads the file once: an "Enabled" flag and a "CustomKick" section whose entries each
 * give a Url and numbered "checks" with Permission, Json-Path, Json-Whitelist and Kick values, all
 * of which may contain %name%, %uuid%, %address% and %isocode%. handleCheckCustomKick first
 * consults a per-address cache of KickUtils outcomes; on a miss it walks the checks on an async
 * task, fetches JSON from each URL, and handleJsonTasks compares it, kicks on a match and caches
 * the result. Entries are put into the cache and never removed in this class.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CustomKickMethods {
    private final Configuration conf;
    private final Collection<String> customKickSectionKey;
    private final Configuration customKickSection;
    /**
     * Keyed by address; it is a ConcurrentHashMap because async fetch callbacks write to it while
     * handleCheckCustomKick reads it.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;
    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final boolean checkEnabled;

    /**
     * Each early return leaves the section fields null. When "Enabled" is missing the checks are
     * disabled. When "Enabled" is set but "CustomKick" is missing, checkEnabled can be true while
     * the key collection is null, which handleCustomKickChecks guards against.
     */
    public CustomKickMethods(Main main) {
        if (main == null || (createConf = main.getCreateConf()) == null || (jsonFetcher = main.getJsonFetcher()) == null
                || (taskUtils = main.getTaskUtils()) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }
        this.conf = createConf.getConf("/customkick.yml");
        this.kickCache = new ConcurrentHashMap<>();
        if (conf == null) {
            randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", null, true);
            this.checkEnabled = false;
            this.customKickSection = null;
            this.customKickSectionKey = null;
            return;
        }
        if (!conf.contains("Enabled")) {
            randomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", null, true);
            this.checkEnabled = false;
            this.customKickSection = null;
            this.customKickSectionKey = null;
            return;
        }
        // The default of false applies when the value is missing or not a boolean.
        this.checkEnabled = conf.getBoolean("Enabled", false);
        if (!conf.contains("CustomKick")) {
            randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", null, true);
            this.customKickSection = null;
            this.customKickSectionKey = null;
            return;
        }
        this.customKickSection = conf.getSection("CustomKick");
        this.customKickSectionKey = customKickSection.getKeys();
    }

    /**
     * A cached entry is final for that address: a positive one kicks synchronously with the stored
     * reason, and a negative one skips every check and fetch. Only an address with no entry
     * triggers the async checks.
     */
    public void handleCheckCustomKick(ProxiedPlayer user, String username, String uuid, String address, String isocode) {
        if (!checkEnabled) {
            return;
        }
        KickUtils cachedKick = kickCache.get(address);
        if (cachedKick != null) {
            if (cachedKick.checkKick()) {
                handleKick(user, username, uuid, address, cachedKick.getReason());
            }
        } else {
            taskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, isocode));
        }
    }

    private void handleCustomKickChecks(ProxiedPlayer user, String username, String uuid, String address, String isocode) {
        // No "CustomKick" section was loaded
        if (customKickSectionKey == null) return;
        for (String check : customKickSectionKey) {
            if (!customKickSection.contains(check)) continue;
            Configuration checkSection = customKickSection.getSection(check);
            String url = checkSection.getString("Url");
            if (url == null) continue;
            // Placeholders are filled into the URL before fetching, so a Url of "lookup/%isocode%"
            // becomes "lookup/DE" when isocode is "DE".
            String fullUrl = getPlaceholders(url, username, uuid, address, isocode);
            if (!checkSection.contains("checks")) continue;
            Configuration checksSection = checkSection.getSection("checks");
            handleCheckSection(user, username, uuid, address, isocode, fullUrl, checksSection);
        }
    }

    /**
     * Each numbered check is skipped when the player holds its Permission or when its path or
     * whitelist list is empty. A missing Kick text aborts the remaining checks for this URL. Every
     * check that passes starts its own fetch of the same URL, so several callbacks can run in
     * parallel. If a fetch cannot be started, the player is kicked with a fixed reason and the
     * remaining checks are abandoned.
     */
    private void handleCheckSection(ProxiedPlayer user, String username, String uuid, String address, String isocode, String fullUrl, Configuration checksSection) {
        for (String checkNumber : checksSection.getKeys()) {
            if (!checksSection.contains(checkNumber)) continue;
            Configuration checkSection = checksSection.getSection(checkNumber);
            if (isPermissionGranted(user, checkSection)) continue;
            List<String> JsonPathList = checkSection.getStringList("Json-Path");
            List<String> JsonCheckList = checkSection.getStringList("Json-Whitelist");
            if (isJsonStructureInvalid(JsonPathList, JsonCheckList)) continue;
            String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", null, true);
                return;
            }
            String reason = getPlaceholders(kickReason, username, uuid, address, isocode);
            // toArray produces fresh arrays, so getStructure's in-place rewrite does not touch the
            // lists held by the configuration.
            String[] JsonPath = getStructure(JsonPathList.toArray(new String[0]), username, uuid, address, isocode);
            String[] JsonCheck = getStructure(JsonCheckList.toArray(new String[0]), username, uuid, address, isocode);
            if (!jsonFetcher.fetchJson(fullUrl, json -> handleJsonTasks(user, username, uuid, address, isocode, reason, json, JsonPath, JsonCheck), true)) {
                handleKick(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    /**
     * A true result means the player bypasses this check; a missing Permission key grants no
     * bypass.
     */
    private boolean isPermissionGranted(ProxiedPlayer user, Configuration checkSection) {
        String checkPermission = checkSection.getString("Permission");
        if (checkPermission != null && user.hasPermission(checkPermission)) {
            return true;
        }
        return false;
    }

    private boolean isJsonStructureInvalid(List<String> JsonPathList, List<String> JsonCheckList) {
        if (JsonPathList == null || JsonPathList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }
        if (JsonCheckList == null || JsonCheckList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }
        return false;
    }

    /**
     * Mutates and returns the same array rather than a copy.
     */
    private String[] getStructure(String[] structure, String username, String uuid, String address, String isocode) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address, isocode);
        }
        return structure;
    }

    /**
     * On a match the player is kicked and a positive entry is stored unless a positive one already
     * exists, so a match overrides an earlier negative entry. Without a match a negative entry is
     * stored only when none exists, so it never overwrites a positive entry. For example, if check
     * 1 matches and check 2 finishes later without a match, the address stays cached as a kick.
     */
    private void handleJsonTasks(ProxiedPlayer user, String username, String uuid, String address, String isocode, String kickReason, JsonObject json, String[] JsonPath, String[] JsonCheck) {
        KickUtils cachedKick = kickCache.get(address);
        if (jsonFetcher.checkJson(json, JsonPath, JsonCheck, false)) {
            handleKick(user, username, uuid, address, kickReason);
            if (cachedKick == null || !cachedKick.checkKick()) {
                kickCache.put(address, new KickUtils(true, kickReason, isocode));
            }
            return;
        }
        if (cachedKick == null) {
            kickCache.put(address, new KickUtils(false, kickReason, isocode));
        }
    }

    /**
     * Async callbacks can finish after the player has left, so nothing is logged or sent unless
     * the player is still connected.
     */
    private void handleKick(ProxiedPlayer user, String username, String uuid, String address, String reason) {
        if (user != null && user.isConnected()) {
            ConsoleUtils.sendInfo(new StringBuilder("&8[&5Notification&8] &e").append(username).append(" &8(&c").append(address).append("&8) &fkick successful: &b").append(reason).toString());
            randomUtils.disconnect(user, reason);
        }
    }

    /**
     * Replacement runs only when the text contains "%"; for example "Kicked %name% (%isocode%)"
     * becomes "Kicked Steve (DE)".
     */
    private String getPlaceholders(String text, String username, String uuid, String address, String isocode) {
        if (text.contains("%")) {
            text = text.replace("%name%", username)
                    .replace("%uuid%", uuid)
                    .replace("%address%", address)
                    .replace("%isocode%", isocode);
        }
        return text;
    }

    /**
     * Returns null for an address that has no cached outcome yet.
     */
    public KickUtils getKickUtils(String address) {
        return kickCache.get(address);
    }
}
