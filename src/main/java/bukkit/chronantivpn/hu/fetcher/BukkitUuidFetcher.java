/*
 * Resolves player UUID strings for the Bukkit side of the plugin in one of two ways: converting a
 * Player or UUID already in hand, or looking a username up in the userdata configuration. On a
 * lookup miss it fetches the UUID from a web service and caches it. handleGenerateOnlineUuid
 * drives that path: cache check, JSON fetch, "id" extraction, then confOfflineUuid and saveConf
 * store the result. All collaborators are taken from the Main instance once, when the class is
 * initialised, and every static method shares them.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BukkitUuidFetcher {

    private static final Main main;
    private static final Boolean onlineMode;
    private static final RandomUtils randomUtils;
    private static final CreateUserdata createUserdata;
    private static final JsonFetcher jsonFetcher;
    private static final TaskUtils taskUtils;
    private static final UuidFetcher uuidFetcher;

    static {
        // Each collaborator is assigned inside the condition, so the fields are set and
        // null-checked in one pass. The first null short-circuits to the else branch.
        if ((main = Main.getInstance()) != null && (onlineMode = main.ONLINE_MODE) != null && (randomUtils = main.getRandomUtils()) != null &&
        (createUserdata = main.getCreateUserdata()) != null && (jsonFetcher = main.getJsonFetcher()) != null && (taskUtils = main.getTaskUtils()) != null &&
        (uuidFetcher = main.getUuidFetcher()) != null) {}
        else {
            ShutdownUtils.shutdown();
            // Throwing from a static initialiser leaves the class unusable: this first use fails
            // with ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            throw new NullPointerException("BukkitUuidFetcher class failed to load!");
        }
    }

    private static boolean isUuidConf(final FileConfiguration conf, final String username) {
        // A null configuration counts as not cached, so callers go on to fetch.
        if (conf != null && conf.isSet(username)) return true;
        return false;
    }

    private static String getConfUuid(final FileConfiguration conf, final String username) {
        return createUserdata.getText(conf, username);
    }

    private static void confOfflineUuid(final FileConfiguration conf, final String username, final String uuid) {
        if (username != null && uuid != null) {
            // An existing entry is never overwritten; the stored UUID and the rejected one are
            // both logged instead.
            if (isUuidConf(conf, username)) randomUtils.sendConsoleError(new StringBuilder("&cError! &5").append(username).append(" &cUUID has been saved already!")
            .append("\n&f &8» &fSaved UUID: &b").append(getConfUuid(conf, username)).append("\n&f &8» &fUnsaved UUID: &b").append(uuid).toString(), null, false);
            else {
                randomUtils.sendConsoleError(new StringBuilder("&8[&3»&8] &fUUID &b'").append(uuid).append("' &ffor value &b'").append(username).append("' &fretrieved and conf successfully!").toString(), null, false);
                saveConf(conf, username, uuid);
            }
        }
        else randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", null, false);
    }

    private static void saveConf(final FileConfiguration conf, final String username, final String uuid) {
        conf.set(username, uuid);
        // onlineMode is unboxed here. When it is false, the value lives only in the in-memory
        // configuration and saveUuiddata is not called.
        if (onlineMode) createUserdata.saveUuiddata();
    }

    public static String handleGenerateOnlineUuid(final String username) {
        FileConfiguration conf = createUserdata.getUuiddata();
        // On a cache hit no request is made, and the stored text is returned directly.
        if (!isUuidConf(conf, username)) {
            JsonObject json = jsonFetcher.fetchJson(uuidFetcher.getWebsiteUrl(username));
            if (json == null) {
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
                // Failures return the CacheConf.UNKNOWN marker rather than null, so callers always
                // get a string.
                return CacheConf.UNKNOWN;
            }
            String uuid = jsonFetcher.getResult(json, "id");
            if (uuidFetcher.isUnresolved(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
                return CacheConf.UNKNOWN;
            }
            confOfflineUuid(conf, username, uuid);
            return uuid;
        }
        return getConfUuid(conf, username);
    }

    public static boolean getOnlineUuid(final Object userdata, final Consumer<String> consumer, final boolean checkSynchronously) {
        // The blocking overload runs inside the async task, so a ClassCastException for an
        // unsupported type is raised there and never reaches this caller. The return value reports
        // whether the task was scheduled; a null userdata returns false without scheduling
        // anything.
        if (userdata != null) return taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getOnlineUuid(userdata), checkSynchronously));
        return false;
    }

    public static String getOnlineUuid(final Object userdata) throws NullPointerException, ClassCastException {
        if (userdata == null) throw new NullPointerException("Userdata cannot be null!");

        // Only Player and UUID are accepted. For a Player the result is its getUniqueId() in
        // standard hyphenated UUID text.
        if (userdata instanceof Player) return convertUUIDString((Player) userdata);
        else if (userdata instanceof UUID) return convertUUIDString((UUID) userdata);
        else throw new ClassCastException("Invalid information available to convert the UUID to a string!");
    }

    public static String convertUUIDString(final UUID uuid) {
        return uuid.toString();
    }

    public static String convertUUIDString(final Player user) {
        return user.getUniqueId().toString();
    }
}
