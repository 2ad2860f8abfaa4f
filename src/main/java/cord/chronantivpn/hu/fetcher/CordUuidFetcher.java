/*
 * Resolves a player's UUID as a string for the proxy side. handleGenerateOnlineUuid first looks
 * the username up in the userdata configuration; on a miss it fetches JSON from the UUID service
 * URL, reads its "id" field, records the pair in that configuration and returns it, and returns
 * CacheConf.UNKNOWN when the fetch or the id fails. getOnlineUuid only converts a ProxiedPlayer or
 * UUID that is already known into its string form, either directly or on an async task that hands
 * the result to a consumer. Every collaborator is a static field filled once from Main when the
 * class loads.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CordUuidFetcher {
    private static final Boolean online_mode;
    private static final JsonFetcher jsonFetcher;
    private static final Main main;
    private static final TaskUtils taskUtils;
    private static final RandomUtils randomUtils;
    private static final UuidFetcher uuidFetcher;
    private static final CreateUserdata createUserdata;

    static {
        // One short-circuit chain assigns every final field, so the first null stops it; the
        // plugin is then shut down and the thrown exception makes class initialization fail, which
        // means any later use of this class raises NoClassDefFoundError instead of running with
        // missing helpers.
        if ((main = Main.getInstance()) == null || (online_mode = main.ONLINE_MODE) == null ||
                (randomUtils = main.getRandomUtils()) == null || (createUserdata = main.getCreateUserdata()) == null || (jsonFetcher = main.getJsonFetcher()) == null ||
                (taskUtils = main.getTaskUtils()) == null || (uuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BukkitUuidFetcher class failed to load!");
        }
    }

    /**
     * A null configuration counts as "no entry", so callers fall through to fetching rather than
     * failing here.
     */
    private static boolean isUuidConf(Configuration conf, String username) {
        if (conf != null && conf.contains(username)) {
            return true;
        }
        return false;
    }

    private static String getConfUuid(Configuration conf, String username) {
        return createUserdata.getText(conf, username);
    }

    /**
     * Writes a pair only when both values are non-null and the username has no entry yet; an
     * existing entry is kept and both UUIDs are logged, so the first saved UUID wins.
     */
    private static void confOfflineUuid(Configuration conf, String username, String uuid) {
        if (username != null && uuid != null) {
            if (isUuidConf(conf, username)) {
                randomUtils.sendConsoleError(new StringBuilder("&cError! &5").append(username).append(" &cUUID has been saved already!").append(
                        "\n&f &8» &fSaved UUID: &b").append(getConfUuid(conf, username)).append(
                        "\n&f &8» &fUnsaved UUID: &b").append(uuid).toString(), null, false);
                return;
            }
            randomUtils.sendConsoleError(new StringBuilder("&8[&3»&8] &fUUID &b'").append(uuid).append("' &ffor value &b'").append(
                    username).append("' &fretrieved and conf successfully!").toString(), null, false);
            saveConf(conf, username, uuid);
        } else {
            randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", null, false);
        }
    }

    /**
     * The in-memory configuration is updated on every call, but it is written to disk through
     * saveUuiddata only when online mode is on.
     */
    private static void saveConf(Configuration conf, String username, String uuid) {
        conf.set(username, uuid);
        if (online_mode) {
            createUserdata.saveUuiddata();
        }
    }

    /**
     * Cache first, network second: a stored username returns its saved value with no request. On a
     * miss the "id" field of the fetched JSON becomes the result and is stored. A null JSON or an
     * unresolved id returns UNKNOWN and stores nothing, so the next call for that name tries the
     * fetch again.
     */
    public static String handleGenerateOnlineUuid(String username) {
        Configuration conf = createUserdata.getUuiddata();
        if (!isUuidConf(conf, username)) {
            JsonObject json = jsonFetcher.fetchJson(uuidFetcher.getWebsiteUrl(username));
            if (json == null) {
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
                return CacheConf.UNKNOWN;
            }
            String uuid = jsonFetcher.getResult(json, "id");
            if (uuidFetcher.isUnresolved(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
                return CacheConf.UNKNOWN;
            }
            confOfflineUuid(conf, username, uuid);
            return uuid;
        } else {
            return getConfUuid(conf, username);
        }
    }

    /**
     * Returns false at once for null input so the caller can react synchronously; otherwise it
     * returns true and the consumer runs later on an async task, where any exception from the
     * conversion is raised inside that task.
     */
    public static boolean getOnlineUuid(Object userdata, Consumer<String> consumer) {
        if (userdata != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getOnlineUuid(userdata)));
            return true;
        }
        return false;
    }

    /**
     * Accepts only a ProxiedPlayer or a UUID and makes no network call; any other type gets a
     * ClassCastException.
     */
    public static String getOnlineUuid(Object userdata) throws NullPointerException, ClassCastException {
        if (userdata == null) {
            throw new NullPointerException("Userdata cannot be null!");
        }
        if (userdata instanceof ProxiedPlayer) {
            return convertUUIDString((ProxiedPlayer) userdata);
        }
        if (userdata instanceof UUID) {
            return convertUUIDString((UUID) userdata);
        }
        throw new ClassCastException("Invalid information available to convert the UUID to a string!");
    }

    public static String convertUUIDString(UUID uuid) {
        return uuid.toString();
    }

    public static String convertUUIDString(ProxiedPlayer user) {
        return user.getUniqueId().toString();
    }
}
