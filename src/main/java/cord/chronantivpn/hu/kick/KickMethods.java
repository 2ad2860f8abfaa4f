/*
 * Screens a joining player through a chain of async callbacks: name check, UUID string, resolved
 * host address, IP-info JSON, stored blacklist data from SQL or local userdata, then a series of
 * rule checks, a socket probe and finally the custom checks. Each stage passes its results to the
 * next stage through a lambda, and if a stage cannot be started the player is disconnected with a
 * "Failed to initiate" message. The first rule that fails ends the chain: handleKick notifies
 * Discord, broadcasts, logs and disconnects, and handleBlacklist first records the player in
 * userdata so that later joins find the stored reason.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.CordUuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class KickMethods {
    private final CustomKickMethods customKickMethods;
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final SQLDatabase sqlDatabase;

    public KickMethods(Main main) {
        // Fails fast like the other loaders; getCustomKickMethods must already return an instance,
        // so CustomKickMethods has to be created before this class.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null || (uuidFetcher = main.getUuidFetcher()) == null
                || (randomUtils = main.getRandomUtils()) == null || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * Entry point of the chain. An invalid name disconnects immediately, before any UUID or
     * network work starts.
     */
    public void handleCheckAntiVPN(ProxiedPlayer user) {
        String username = user.getName();
        if (!uuidFetcher.isValidName(null, username)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }
        // getOnlineUuid returns false only for a null player; otherwise handleUuidTasks runs later
        // on an async task.
        if (!CordUuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, username, uuid))) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleUuidTasks(ProxiedPlayer user, String username, String uuid) {
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }
        // If address resolution cannot be started, the kick uses UNKNOWN for both address and
        // country code because neither is known yet.
        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, username, uuid, address), true)) {
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "ADDRESS UNRESOLVED", true);
        }
    }

    private void handleAddressTasks(ProxiedPlayer user, String username, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);
        // The JSON fetched for the resolved address feeds every later check, so a failure to start
        // it disconnects the player before any of them run.
        if (!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(user, username, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }

    private void handleJsonTasks(ProxiedPlayer user, String username, String uuid, String address, JsonObject json) {
        String isocode = vpnChecker.getIsoCode(json, address);
        // Order matters: a malformed address (index 0) is kicked with UNKNOWN details before the
        // blacklist check (index 1), which reports the real address and country code.
        boolean[] unresolved = ipChecker.isUnresolved(user, address, false, false);
        if (unresolved[0]) {
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.ADDRESS_FORMAT_IS_INCORRECT, "FORMATTED", true);
            return;
        }
        if (unresolved[1]) {
            handleKick(user, username, uuid, address, isocode, CacheConf.IP_ADDRESS_IS_BLACKLISTED, "BLACKLIST", true);
            return;
        }
        // When sqlDatabase.checkDisconnect() returns false the reason comes from the SQL database,
        // otherwise from createUserdata; both deliver the same String[] to handleUserdataTasks.
        if (!sqlDatabase.checkDisconnect() ? !sqlDatabase.getReason(username, uuid, address, userdata -> handleUserdataTasks(user, username, uuid, address, isocode, userdata, json), true)
                : !createUserdata.getReason(username, uuid, address, userdata -> handleUserdataTasks(user, username, uuid, address, isocode, userdata, json))) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
        }
    }

    /**
     * userdata[0] is read with Boolean.valueOf, so only "true" in any letter case counts and null
     * counts as false; when it is true, userdata[1] is the stored reason used for the kick.
     */
    private void handleUserdataTasks(ProxiedPlayer user, String username, String uuid, String address, String isocode, String[] userdata, JsonObject json) {
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", username));
            handleBlacklist(user, username, uuid, address, isocode, userdata[1], "BLACKLIST", true);
            return;
        }
        // LOCALHOST and exception addresses end the chain here, skipping every later check, the
        // socket probe and the custom checks.
        if (CacheConf.LOCALHOST) return;
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo(new StringBuilder("&8[&3»&8] &fYour address &b").append(address).append(" &fis treated as an exception!").toString());
            return;
        }
        // This is the only kick that passes false for checkNotification, so it uses the
        // address-limiter notification text.
        if (addressLimiterChecker.checkAddressCount(address, username)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }
        if (ipChecker.checkCHANGE(address, username, uuid)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }
        // Only when checkStatus accepts the JSON do the country-change, VPN, proxy and country
        // checks run; otherwise the flow goes straight to the socket probe. A country change kicks
        // without blacklisting, while the other three also record the player.
        if (jsonFetcher.checkStatus(json)) {
            if (vpnChecker.checkCHANGE(isocode, username, uuid)) {
                handleKick(user, username, uuid, address, isocode, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }
            if (CacheConf.ANTIVPN_ENABLED && vpnChecker.checkUseVPN(json, address)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }
            if (CacheConf.ANTIPROXY_ENABLED && vpnChecker.checkUsePROXY(json, address)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_PROXY, "PROXY", true);
                return;
            }
            if (vpnChecker.checkCOUNTRY(isocode)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }
        // Reached only when every earlier check passed.
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, username, uuid, address, isocode, checkSocket), true)) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    /**
     * A positive socket result blacklists the player; otherwise the custom checks from
     * customkick.yml run as the last stage.
     */
    private void handleSocketTasks(ProxiedPlayer user, String username, String uuid, String address, String isocode, boolean checkSocket) {
        if (checkSocket) {
            handleBlacklist(user, username, uuid, address, isocode, CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED, "SOCKET", true);
        } else {
            customKickMethods.handleCheckCustomKick(user, username, uuid, address, isocode);
        }
    }

    /**
     * All notices and the disconnect are skipped when the player has already left, which can
     * happen because most callers run inside async callbacks.
     */
    private void handleKick(ProxiedPlayer user, String username, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        if (user != null && user.isConnected()) {
            discordNotification.sendDiscord(mode, username, address, iso);
            sendNotification(username, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    /**
     * The userdata record is written before the connection check in handleKick, so a player is
     * still blacklisted after disconnecting during screening.
     */
    private void handleBlacklist(ProxiedPlayer user, String username, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), username, uuid, address, reason, !CacheConf.LOCALHOST);
        handleKick(user, username, uuid, address, iso, reason, mode, checkNotification);
    }

    /**
     * A true checkNotification fills the anti-VPN template, for example mode "VPN", user "Steve"
     * and isocode "DE"; a false one fills the limiter template with the address and the names from
     * addressLimiterChecker.getName. The same text goes to the broadcast and to the console.
     */
    private void sendNotification(String username, String iso, String address, String mode, Boolean checkNotification) {
        String notification = checkNotification ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", username)
                .replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));
        randomUtils.broadcast(notification);
        ConsoleUtils.sendInfo(notification);
    }
}
