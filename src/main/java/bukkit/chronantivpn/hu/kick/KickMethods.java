/*
 * Screens a joining player through a chain of asynchronous stages: name check, UUID lookup, host
 * address lookup, JSON fetch for that address, address and hostname checks, stored userdata, then
 * the configured filters and a socket probe, before handing off to the custom kick checks. Each
 * stage passes a callback to the next fetcher, so control runs handleUuidTasks,
 * handleAddressTasks, handleJsonTasks, handleUserdataTasks, handleSocketTasks in that order. A
 * fetcher that returns false is treated as unable to start, and the player is disconnected or
 * kicked. A failing check ends in handleKick, which notifies and disconnects, or in
 * handleBlacklist, which first records userdata. All stages share the collaborators taken from
 * Main in the constructor.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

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

import org.bukkit.entity.Player;

/**
 * This class contains the basic functions of AntiVPN.
 *
 */
public class KickMethods {

    /**
     * Holds the same list object as CacheConf.HOSTNAME, read when this instance is built; a later
     * reassignment of that static field is not seen here.
     */
    private final List<String> hostname_blacklist = CacheConf.HOSTNAME;
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final CustomKickMethods customKickMethods;
    private final SQLDatabase sqlDatabase;

    /**
     * KickMethods constructor class.
     */
    public KickMethods(Main main) {
        // The short-circuit chain assigns each final field in turn and stops at the first null, so
        // the constructor shuts down and throws rather than leaving a field unset.
        if (main == null
                || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null
                || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null
                || (randomUtils = main.getRandomUtils()) == null
                || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null
                || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * When connecting to the server.
     * @param user user
     * @param username username
     */
    public void handleCheckAntiVPN(Player user, String username) {
        // Invalid names are rejected before any network lookup is started.
        if (!uuidFetcher.isValidName(null, username)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        } else if (!BukkitUuidFetcher
                .getOnlineUuid(user, uuid -> handleUuidTasks(user, username, uuid), true)) {
            // A true return means the lookup started, and handleUuidTasks runs later through the
            // callback.
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    /**
     * Hostname filter. Addresses embedded in "static.*.clients" names are
     * reversed back into normal order; a port suffix is removed.
     * @param hostname hostname
     */
    private String getHostname(String hostname) throws PatternSyntaxException {
        if (hostname.contains("static.") && hostname.contains(".clients")) {
            String[] parts = hostname.split("static.");
            if (parts.length > 1) {
                String[] inner = parts[1].split(".clients");
                if (inner.length > 0) {
                    String[] sections = inner[0].split("\\.");
                    if (sections.length >= 4) {
                        return sections[3] + "." + sections[2] + "." + sections[1] + "." + sections[0];
                    }
                }
            }
        }

        if (hostname.contains(":")) {
            return hostname.split(":")[0];
        }

        return hostname;
    }

    /**
     * Check hostname.
     * @param hostname hostname
     */
    private boolean checkHostname(String hostname) throws PatternSyntaxException {
        // An empty blacklist never blocks anyone.
        if (hostname_blacklist.isEmpty()) return false;
        for (String section : hostname_blacklist) {
            // Entries are normalised the same way as the incoming hostname, so both sides compare
            // in one form.
            section = getHostname(section);
            // An entry holding anything but digits and dots logs an error and returns true, so any
            // player whose check reaches that entry is treated as blocked.
            if (!section.matches("[0-9.]+")) {
                ConsoleUtils.sendError("&cError! &cYou can use numbers and dots in the IP address!");
                return true;
            }

            if (hostname.equals(section)) return true;
        }

        return false;
    }

    /**
     * Checks if the player's uuid has been retrieved.
     * @param user user
     * @param username username
     * @param uuid uuid
     */
    private void handleUuidTasks(Player user, String username, String uuid) {
        // An unresolved UUID stops the chain before the address is looked up.
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
        } else if (!ipChecker
                .getHostAddress(user.getAddress(), address -> handleAddressTasks(user, username, uuid, address), true)) {
            // When the address lookup cannot start, the kick reports UNKNOWN for both the address
            // and the country code.
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN,
                    CacheConf.NULL_ADDRESS_DETECTED, "ADDRESS UNRESOLVED", true);
        }
    }

    /**
     * Checks if the player's address has been retrieved.
     * @param user user
     * @param username username
     * @param address address
     */
    private void handleAddressTasks(Player user, String username, String uuid, String address) {
        // The URL is derived from the address and passed to the JSON fetch together with the
        // address.
        String url = jsonFetcher.getWebsiteUrl(address);
        if (!jsonFetcher.getJson(address, 1, url,
                json -> handleJsonTasks(user, username, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }

    /**
     * Checks the player based on the contents of the JsonObject.
     * @param user user
     * @param username username
     * @param uuid uuid
     * @param address address
     * @param json json
     */
    private void handleJsonTasks(Player user, String username, String uuid,
                                 String address, JsonObject json) {
        // The country code is computed first so that every later kick can report it.
        String isocode = vpnChecker.getIsoCode(json, address);
        // Index 0 flags a badly formatted address and index 1 a blacklisted one; format is checked
        // first, and its kick reports UNKNOWN instead of the address.
        boolean[] unresolved = ipChecker.isUnresolved(user, address, false, false);
        if (unresolved[0]) {
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN,
                    CacheConf.ADDRESS_FORMAT_IS_INCORRECT, "FORMATTED", true);
            return;
        } else if (unresolved[1]) {
            handleKick(user, username, uuid, address, isocode,
                    CacheConf.IP_ADDRESS_IS_BLACKLISTED, "BLACKLIST", true);
            return;
        } else {
            // The stored hostname for this player is required; without one the player is kicked.
            String hostname = HostnameSaveMethods.getHostname(user);

            if (hostname == null) {
                handleKick(user, username, uuid, address, isocode,
                        CacheConf.HOSTNAME_CANNOT_BE_NULL, "HOSTNAME UNKNOWN", true);
                return;
            }

            boolean checkHostname;
            try {
                // Normalising before comparison lets "static.…clients" names and names with a port
                // match plain blacklist entries.
                hostname = getHostname(hostname);
                checkHostname = checkHostname(hostname);
            } catch (PatternSyntaxException ex) {
                // A regex error is reported with the null-hostname message, but under its own mode
                // label.
                handleKick(user, username, uuid, address, isocode,
                        CacheConf.HOSTNAME_CANNOT_BE_NULL, "HOSTNAME EXCEPTION", true);
                return;
            }

            if (checkHostname) {
                // The message shows the normalised hostname, not the raw one.
                handleKick(user, username, uuid, address, isocode,
                        CacheConf.HOSTNAME_IS_BLOCKED.replace("%hostname%", hostname),
                        "HOSTNAME BLOCKED", true);
                return;
            }
        }

        // When checkDisconnect is false, stored reasons come from the SQL database; otherwise they
        // come from the userdata files. Both paths feed the same callback.
        if (!sqlDatabase.checkDisconnect()) {
            if (!sqlDatabase.getReason(username, uuid, address,
                    userdata -> handleUserdataTasks(user, username, uuid, address, isocode, userdata, json), true)) {
                randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            }
        } else {
            if (!createUserdata.getReason(username, uuid, address,
                    userdata -> handleUserdataTasks(user, username, uuid, address, isocode, userdata, json), true)) {
                randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            }
        }
    }
    
    /**
     * Checks the player against the stored userdata and the enabled filters.
     */
    private void handleUserdataTasks(Player user, String username, String uuid, String address,
                                     String isocode, String[] userdata, JsonObject json) {
        // userdata[0] counts as blacklisted only when it reads "true" in any case. userdata[1] is
        // the stored reason and is reused as the kick message.
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", username), false);
            handleBlacklist(user, username, uuid, address, isocode, userdata[1], "BLACKLIST", true);
            return;
        }

        // Localhost
        if (CacheConf.LOCALHOST) return;

        // Exceptions
        if (vpnChecker.checkException(address)) {
            // Exceptions return before the limiter and every later filter, so an excepted address
            // skips all of them.
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        // Address Limiter
        if (addressLimiterChecker.checkAddressCount(address, username)) {
            // Passing false makes sendNotification use the address-limiter template, which lists
            // the names sharing this address.
            handleKick(user, username, uuid, address, isocode,
                    CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // CHANGE
        if (ipChecker.checkCHANGE(address, username, uuid)) {
            // Address changes are checked before the JSON-based filters, so this reason wins if
            // several would apply.
            handleKick(user, username, uuid, address, isocode,
                    CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // When the JSON status check fails, the country-change, VPN, proxy and country checks are
        // all skipped, and only the socket probe runs.
        if (jsonFetcher.checkStatus(json)) {
            // CHANGE
            if (vpnChecker.checkCHANGE(isocode, username, uuid)) {
                // A country change only kicks; it does not record userdata.
                handleKick(user, username, uuid, address, isocode,
                        CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }

            // VPN
            if (CacheConf.ANTIVPN_ENABLED && vpnChecker.checkUseVPN(json, address)) {
                // From here on, failures go through handleBlacklist, so they are stored and meet
                // the stored-reason check on the next join.
                handleBlacklist(user, username, uuid, address, isocode,
                        CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }

            // PROXY
            if (CacheConf.ANTIPROXY_ENABLED
                    && vpnChecker.checkUsePROXY(json, address)) {
                handleBlacklist(user, username, uuid, address, isocode,
                        CacheConf.BLOCKED_ON_THE_SERVER_PROXY, "PROXY", true);
                return;
            }

            // GEO
            if (vpnChecker.checkCOUNTRY(isocode)) {
                handleBlacklist(user, username, uuid, address, isocode,
                        CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }

        // Socket
        if (!socketFetcher.checkSocket(address,
                checkSocket -> handleSocketTasks(user, username, uuid, address, isocode, checkSocket), true)) {
            // The socket probe is the last asynchronous stage; its result goes to
            // handleSocketTasks.
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    /**
     * Checks the player based on the available socket.
     * @param user user
     * @param username username
     * @param uuid uuid
     * @param address address
     * @param checkSocket whether the socket is available or not
     */
    private void handleSocketTasks(Player user, String username, String uuid,
                                   String address, String isocode, boolean checkSocket) {
        // An open socket is blacklisted like a VPN. Otherwise the player moves on to the custom
        // kick checks.
        if (checkSocket) { // SOCKET
            handleBlacklist(user, username, uuid, address, isocode,
                    CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED, "SOCKET", true);
        } else { // CustomKick
            customKickMethods.handleCheckCustomKick(user, username, uuid, address, isocode);
        }
    }

    /**
     * Kicks the player from the server.
     * @param user user
     * @param username username
     * @param address address
     * @param iso iso
     * @param reason reason
     * @param mode mode
     */
    private void handleKick(Player user, String username, String uuid, String address,
                            String iso, String reason, String mode, Boolean checkNotification) {
        // Callbacks may finish after the player has left; an offline or null player gets no
        // notification and no disconnect.
        if (user != null && user.isOnline()) {
            // The notifications are sent before the disconnect.
            discordNotification.sendDiscord(mode, username, address, iso);
            sendNotification(username, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    /**
     * Send player to database and kick from the server.
     * @param user user
     * @param username username
     * @param address address
     * @param iso iso
     * @param reason reason
     * @param mode mode
     */
    private void handleBlacklist(Player user, String username, String uuid, String address,
                                 String iso, String reason, String mode, Boolean checkNotification) {
        // DATABASE
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(),
                username, uuid, address, reason, !CacheConf.LOCALHOST);
        // Userdata is written before the online check in handleKick, so the address is recorded
        // even if the player has already left.
        handleKick(user, username, uuid, address, iso, reason, mode, checkNotification);
    }

    private void sendNotification(String username, String isocode, String address, String mode, Boolean notification) {
        // With true, the user, country code and mode fill the AntiVPN template; with false, the
        // address and the limiter's name list fill the limiter template.
        String message = notification ?
                CacheConf.ANTI_VPN_NOTIFICATION
                .replace("%user%", username)
                .replace("%isocode%", isocode)
                .replace("%mode%", mode) :
                CacheConf.ADDRESS_LIMITER_NOTIFICATION
                        .replace("%address%", address)
                        .replace("%list%", addressLimiterChecker.getName(address));
        // The same text goes both to the in-game broadcast and to the console.
        randomUtils.broadcast(message, false);
        ConsoleUtils.sendInfo(message);
    }
}
