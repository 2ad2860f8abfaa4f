/*
 * Applies kick rules defined in customkick.yml to joining players. Each rule names a URL
 * containing %name%, %uuid%, %address% and %isocode% placeholders, plus checks that compare paths
 * in the returned JSON against a whitelist. The constructor reads the file once and disables all
 * checks if the file, a boolean "Enabled" key or the "CustomKick" section is missing.
 * handleCheckCustomKick is the entry point: it answers from a per-address cache when it can,
 * otherwise it walks the rules on an async task. Each URL is fetched, and handleJsonTasks kicks
 * the player and records the verdict.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final FileConfiguration conf;
    private final ConfigurationSection customKickSection;
    private final boolean checkEnabled;
    private final Set<String> customKickSectionKey;
    /**
     * Verdicts keyed by address string. They are read in handleCheckCustomKick and written by the
     * JSON fetch callbacks started during the asynchronous rule walk.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    public CustomKickMethods(final Main main) {
        if (main != null && (createConf = main.getCreateConf()) != null && (jsonFetcher = main.getJsonFetcher()) != null && (taskUtils = main.getTaskUtils()) != null && (randomUtils = main.getRandomUtils()) != null) {
            conf = createConf.getConf("/customkick.yml");
            kickCache = new ConcurrentHashMap<>();

            if (conf == null) {
                randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", null, true);
                checkEnabled = false;
                customKickSection = null;
                customKickSectionKey = null;
            }
            else {

                // The key must exist and be a real boolean; a quoted "true" fails isBoolean and
                // disables the feature.
                if (conf.isSet("Enabled") && conf.isBoolean("Enabled")) {
                    checkEnabled = conf.getBoolean("Enabled", false);
                    customKickSection = conf.getConfigurationSection("CustomKick");

                    if (customKickSection == null) {
                        randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", null, true);
                        customKickSectionKey = null;
                    }
                    else customKickSectionKey = customKickSection.getKeys(false);
                }
                else {
                    randomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", null, true);
                    checkEnabled = false;
                    customKickSection = null;
                    customKickSectionKey = null;
                }
            }
        }
        else {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }
    }

    public void handleCheckCustomKick(final Player user, final String username, final String uuid, final String address, final String isocode) {
        // A missing CustomKick section leaves the keys null, which disables checks just as
        // Enabled: false does.
        if (!checkEnabled || customKickSectionKey == null) return;

        KickUtils cachedKick = kickCache.get(address);
        // Any cached entry ends the call, so an address that is already cached is never queried
        // again by this instance. Only an entry whose checkKick() is true leads to a kick.
        if (cachedKick != null) {

            if (cachedKick.checkKick()) handleKick(user, username, uuid, address, cachedKick.getReason());
            return;
        }

        // Network lookups run off the calling thread.
        taskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, isocode));
    }

    private void handleCustomKickChecks(final Player user, final String username, final String uuid, final String address, final String isocode) {

        // Rules lacking a Url or a checks subsection are skipped silently, whereas problems inside
        // a single check are logged.
        for (String check : customKickSectionKey) {
            ConfigurationSection checkSection = customKickSection.getConfigurationSection(check);

            if (checkSection == null) continue;
            String url = checkSection.getString("Url");

            if (url == null) continue;
            String fullUrl = getPlaceholders(url, username, uuid, address, isocode);
            ConfigurationSection checksSection = checkSection.getConfigurationSection("checks");

            if (checksSection == null) continue;
            handleCheckSection(user, username, uuid, address, isocode, fullUrl, checksSection);
        }
    }

    private void handleCheckSection(final Player user, final String username, final String uuid, final String address, final String isocode, final String fullUrl, final ConfigurationSection checksSection) {

        for (String checkNumber : checksSection.getKeys(false)) {
            ConfigurationSection checkSection = checksSection.getConfigurationSection(checkNumber);

            // A player holding the check's Permission is exempt from that check only, not from the
            // whole rule.
            if (checkSection == null || isPermissionGranted(user, checkSection)) continue;
            List<String> jsonPathList = checkSection.getStringList("Json-Path");
            List<String> jsonCheckList = checkSection.getStringList("Json-Whitelist");

            if (isJsonStructureInvalid(jsonPathList, jsonCheckList)) continue;
            String kickReason = checkSection.getString("Kick");

            // A missing Kick text logs an error and returns, abandoning the remaining checks of
            // this rule. A bad Json-Path or Json-Whitelist only skips the current check.
            if (kickReason == null || kickReason.isEmpty()) {
                randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", null, true);
                return;
            }
            String reason = getPlaceholders(kickReason, username, uuid, address, isocode);
            // toArray creates fresh arrays, so getStructure's in-place replacement leaves the
            // configuration lists untouched.
            String[] jsonPath = getStructure(jsonPathList.toArray(new String[0]), username, uuid, address, isocode);
            String[] jsonCheck = getStructure(jsonCheckList.toArray(new String[0]), username, uuid, address, isocode);

            // Each check starts its own fetch of the same fullUrl. If a fetch cannot be started,
            // the player is kicked on the synchronous task with a fixed reason and the remaining
            // checks are dropped.
            if (!jsonFetcher.fetchJson(fullUrl, (json) -> handleJsonTasks(user, username, uuid, address, isocode, reason, json, jsonPath, jsonCheck), true)) {
                handleKickSynchronously(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    private boolean isPermissionGranted(final Player user, final ConfigurationSection checkSection) {
        String checkPermission = checkSection.getString("Permission");

        if (checkPermission != null) {
            if (user.hasPermission(checkPermission)) return true;
        }
        return false;
    }

    private boolean isJsonStructureInvalid(final List<String> jsonPathList, final List<String> jsonCheckList) {

        if (jsonPathList == null || jsonPathList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }

        if (jsonCheckList == null || jsonCheckList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }
        return false; // FALSE ALL OK!
    }

    private String[] getStructure(final String[] structure, final String username, final String uuid, final String address, final String isocode) {

        // Elements are replaced in place, and the same array is returned.
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address, isocode);
        }
        return structure;
    }

    private void handleJsonTasks(final Player user, final String username, final String uuid, final String address, final String isocode, final String kickReason, final JsonObject json, final String[] jsonPath, final String[] jsonCheck) {
        KickUtils cachedKick = kickCache.get(address);

        if (jsonFetcher.checkJson(json, jsonPath, jsonCheck, false)) {
            handleKick(user, username, uuid, address, kickReason);

            // An entry built with true is stored unless the cached one already reports
            // checkKick(). A passing check only adds an entry built with false when the address
            // has none, so it never overwrites.
            if (cachedKick == null || !cachedKick.checkKick()) {
                kickCache.put(address, new KickUtils(true, kickReason, isocode));
            }
        }
        else {

            if (cachedKick == null) {
                kickCache.put(address, new KickUtils(false, kickReason, isocode));
            }
        }
    }

    private boolean handleKickSynchronously(final Player player, final String username, final String uuid, final String address, final String reason) {
        return taskUtils.runTaskSynchronously(() -> handleKick(player, username, uuid, address, reason));
    }

    private void handleKick(final Player user, final String username, final String uuid, final String address, final String reason) {
        // Only a player still online is kicked and logged. A player who left during the async
        // fetch is skipped without any message.
        if (user != null && user.isOnline()) {
            ConsoleUtils.sendInfo(new StringBuilder("&8[&5Notification&8] &e").append(username).append(" &8(&c").append(address).append("&8) &fkick successful: &b").append(reason).toString());
            randomUtils.disconnect(user, reason);
        }
    }

    private String getPlaceholders(final String text, final String username, final String uuid, final String address, final String isocode) { // Custom method to process placeholders
        // For example, "Blocked %name% (%isocode%)" with username Steve and isocode HU becomes
        // "Blocked Steve (HU)". Text without a '%' is returned unchanged.
        if (text.contains("%")) {
            return text.replace("%name%", username).replace("%uuid%", uuid).replace("%address%", address).replace("%isocode%", isocode);
        }
        return text;
    }

    /**
     * Returns null while the address has no recorded verdict.
     */
    public KickUtils getKickUtils(final String address) {
        return kickCache.get(address);
    }
}
