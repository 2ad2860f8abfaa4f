/*
 * Creates, loads and saves YAML configuration files in the plugin's data folder and copies the
 * plugin's settings and locale messages into the static fields of CacheConf. createConf makes a
 * missing file, optionally filling it from the bundled resource of the same path, and getConf
 * loads it through the BungeeCord ConfigurationProvider. The typed getters share getValue, which
 * reports each missing or wrongly typed key and clears the instance-wide checkValue flag.
 * checkValidConf drives the whole sequence: it reads antivpn.yml, then the locale file chosen by
 * its Locale value, then customkick.yml. Its result depends on that flag and on how checkError
 * handles any exception.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

/**
 * Its collaborators come from Main at construction, so an instance cannot exist without a fully
 * initialised Main.
 */
public class CreateConf {

    private final Main main;
    /**
     * Performs the actual YAML load and save for getConf and saveConf.
     */
    private final ConfigurationProvider confProvider;
    /**
     * Every filePath passed to the public methods is resolved against this folder.
     */
    private final File datafolder;
    /**
     * Used only to look up bundled default files, so it must be a class whose resources include
     * the default configs.
     */
    private final Class<?> clazz;
    private final RandomUtils randomUtils;

    public CreateConf(Main main) {
        this.main = main;
        // The assignments run inside the condition, so each field is set only as the checks
        // proceed left to right. If any check finds null, the plugin is shut down and the
        // constructor throws, so no instance is ever left with an unset field.
        if (main == null || (confProvider = main.CONF_PROVIDER) == null || (datafolder = main.DATA_FOLDER) == null || (clazz = main.CLASS) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CreateConf class failed to load!");
        }
    }

    /**
     * Returns true when the file already exists or was created, and false on any failure, each
     * failure having already been reported through randomUtils. The same filePath string serves
     * both as a path under the data folder and as the resource name looked up with
     * getResourceAsStream, where a leading slash makes it an absolute resource name.
     */
    public boolean createConf(String filePath, boolean checkClone) {
        File file = new File(datafolder, filePath);
        String fileAllPath = file.getPath();
        File fileParent = file.getParentFile();
        // Missing parent folders are created first, because createNewFile below fails when the
        // folder does not exist.
        if (!fileParent.exists()) {
            if (!fileParent.mkdirs()) {
                randomUtils.sendError("&cError! &eFailed to create folder: &5" + fileAllPath, null, true);
                return false;
            }
            ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
        }
        // An existing file is left untouched and counts as success, so user edits survive
        // restarts.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, null, true);
                    return false;
                }
                // Without cloning, an empty file is left in place and reported as created.
                if (!checkClone) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                    return true;
                }
                // For example "/antivpn.yml" reads the antivpn.yml packaged at the root of the
                // plugin's resources.
                try (InputStream cloned = clazz.getResourceAsStream(filePath)) {
                    if (cloned != null) {
                        // REPLACE_EXISTING is needed because createNewFile has already made an
                        // empty file at this path; without it Files.copy would throw instead of
                        // writing the defaults.
                        Files.copy(cloned, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                        return true;
                    } else randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, null, true);
                } catch (IOException ex) {
                    randomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                    // The empty file is removed so that the next call sees the file as missing and
                    // tries the copy again, rather than treating an empty file as valid.
                    file.delete();
                    return false;
                }
                // Reached only when the bundled resource is missing. The empty file is deleted for
                // the same reason as after a failed copy.
                file.delete();
                return false;
            } catch (IOException ex) {
                // Covers an IOException from createNewFile itself, such as a path that cannot be
                // written.
                randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, ex, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the whole Configuration to the file through the provider and replaces its previous
     * contents. An IOException is reported and turned into false instead of being thrown.
     */
    public boolean saveConf(String filePath, Configuration conf) {
        File file = new File(datafolder, filePath);
        try {
            confProvider.save(conf, file);
            return true;
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
            return false;
        }
    }

    /**
     * Returns null both when the file is missing and when loading fails, so callers such as
     * checkValidConf must test for null before reading values.
     */
    public Configuration getConf(String filePath) {
        File file = new File(datafolder, filePath);
        String fileAllPath = file.getPath();
        if (!file.exists()) {
            randomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, null, true);
            return null;
        }
        try {
            Configuration conf = confProvider.load(file);
            if (conf != null) {
                return conf;
            } else randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, null, true);
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, ex, true);
        }
        return null;
    }

    /**
     * Starts true and is only ever set to false, by getValue. It is never reset, so once a key
     * fails on this instance, every later checkValidConf on the same instance also returns false.
     */
    private boolean checkValue = true;

    /**
     * Looks up a key in two steps so that the two failures give different messages. For example,
     * with the key Max-count, the value 5 passes the Integer check, while the quoted value '5'
     * loads as a String, fails isInstance and yields secondError and null. A key present with a
     * null value also fails isInstance.
     */
    private <Value> Value getValue(Configuration section, String text, String initialError, String secondError, Class<Value> clazz) {
        if (!section.contains(text)) {
            randomUtils.sendError(initialError, null, true);
            checkValue = false;
            return null;
        }
        Object value = section.get(text);
        if (!clazz.isInstance(value)) {
            randomUtils.sendError(secondError, null, true);
            checkValue = false;
            return null;
        }
        return clazz.cast(value);
    }

    public boolean checkValue() {
        return checkValue;
    }

    /**
     * Quietly drops elements of the wrong type instead of reporting them. For example, [1, "a", 2]
     * filtered for Integer gives [1, 2]. A null list, which is what getValue returns on failure,
     * gives an empty list, so list getters never return null.
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        if (list == null || list.isEmpty()) return new ArrayList<>();
        List<Element> elementList = list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
        if (elementList == null || elementList.isEmpty()) return new ArrayList<>();
        else return elementList;
    }

    /**
     * Returns null when the key is missing or is not a nested section. Passing that null to
     * another getter makes section.contains throw a NullPointerException, which checkValidConf
     * catches.
     */
    public Configuration getSection(Configuration section, String text) {
        String initialError = "&cError! &eSection &5'" + text + "' &enot found!";
        String secondError = "&cError! &eSection &5'" + text + "' &eis not a section!";
        return getValue(section, text, initialError, secondError, Configuration.class);
    }

    /**
     * Codes written with & in the file are converted by ColorUtils before the text is returned.
     */
    public String getText(Configuration section, String text) {
        String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        String value = getValue(section, text, initialError, secondError, String.class);
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    /**
     * Only the String elements of the list are kept.
     */
    public List<String> getTextList(Configuration section, String text) {
        String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        String secondError = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, String.class);
    }

    /**
     * A whole-number YAML value is needed. A quoted number is a String here and fails the type
     * check.
     */
    public Integer getInt(Configuration section, String text) {
        String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        return getValue(section, text, initialError, secondError, Integer.class);
    }

    /**
     * Non-integer entries are dropped by filterList, so an entry such as "80" in quotes is left
     * out of the result.
     */
    public List<Integer> getIntList(Configuration section, String text) {
        String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        String secondError = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, Integer.class);
    }

    /**
     * Returns the boxed value, which is null whenever the key is missing or is not a boolean.
     */
    public Boolean getBoolean(Configuration section, String text) {
        String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        String secondError = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    /**
     * Returns true only when all three files exist or could be created, all of them load, and no
     * getter cleared checkValue. The order matters, because the locale path is built from a value
     * read earlier in this method.
     */
    public boolean checkValidConf() {
        try {
            String confPath = "/antivpn.yml";
            if (!createConf(confPath, true)) return false;
            Configuration file = getConf(confPath);
            if (file == null) return false;
            // Locale is read first because it decides which file localePath points to further
            // down.
            CacheConf.LOCALE = getText(file, "Locale");
            CacheConf.LOCALHOST = getBoolean(file, "Localhost");
            // If this section is missing, getSection returns null and clears checkValue. The
            // following getText(null, ...) then throws and control jumps to checkError, so the
            // remaining values keep their previous contents.
            Configuration AntiVPN = getSection(file, "AntiVPN");
            CacheConf.CODE = getText(AntiVPN, "Code");
            CacheConf.ANTIPROXY_ENABLED = getBoolean(AntiVPN, "AntiPROXY");
            CacheConf.ANTIVPN_ENABLED = getBoolean(AntiVPN, "AntiVPN");
            // Entries are added to the existing contents rather than assigned, unlike the other
            // fields, so calling this method again adds the configured addresses a second time.
            CacheConf.EXCEPTION.addAll(getTextList(getSection(file, "Exception"), "Addresses"));
            Configuration BlacklistMode = getSection(file, "Blacklist-mode");
            CacheConf.AUTOMATIC = getBoolean(BlacklistMode, "Automatic");
            // Non-integer entries are removed by filterList, so the Sockets list holds only the
            // valid numbers.
            CacheConf.SOCKETS = getIntList(BlacklistMode, "Sockets");
            Configuration WhitelistMode = getSection(file, "Whitelist-mode");
            CacheConf.ISOCODE_CHECK = getBoolean(WhitelistMode, "Check");
            CacheConf.ISOCODE = getTextList(WhitelistMode, "Isocode");
            Configuration SwitchCheck = getSection(file, "Switch-check");
            CacheConf.SWITCH_ADDRESS = getBoolean(SwitchCheck, "Address");
            CacheConf.SWITCH_ISOCODE = getBoolean(SwitchCheck, "Isocode");
            Configuration AddressLimiter = getSection(file, "Address-limiter");
            CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(AddressLimiter, "Check");
            CacheConf.MAX_COUNT = getInt(AddressLimiter, "Max-count");
            CacheConf.PLUGIN_DISABLED = getBoolean(getSection(file, "Server-shutdown"), "Enabled");
            Configuration JsonFetcher = getSection(file, "Json-fetcher");
            CacheConf.SET_USE_CACHES = getBoolean(JsonFetcher, "Set-use-caches");
            CacheConf.SET_CONNECT_TIMEOUT = getInt(JsonFetcher, "Set-connect-timeout");
            CacheConf.SET_READ_TIMEOUT = getInt(JsonFetcher, "Set-read-timeout");
            CacheConf.SEND_CONSOLE_ERROR = getBoolean(JsonFetcher, "Send-console-error");
            Configuration Database = getSection(file, "Database");
            CacheConf.DB_HOSTNAME = getText(Database, "Hostname");
            CacheConf.DB_PORT = getText(Database, "Port");
            CacheConf.DB_DATABASE = getText(Database, "Database");
            CacheConf.DB_USERNAME = getText(Database, "Username");
            CacheConf.DB_PASSWORD = getText(Database, "Password");
            CacheConf.SET_SOCKET_TIMEOUT = getInt(getSection(file, "Socket-fetcher"), "Set-socket-timeout");
            Configuration DiscordWebhook = getSection(file, "Discord-webhook");
            CacheConf.URL = getText(DiscordWebhook, "Url");
            CacheConf.HEADER = getText(DiscordWebhook, "Header");
            CacheConf.FOOTER = getText(DiscordWebhook, "Footer");
            Configuration Notifications = getSection(DiscordWebhook, "Notifications");
            // Code that reads this array relies on this order: index 0 is Reason, 1 is User, 2 is
            // Address, 3 is Iso and 4 is Server.
            CacheConf.NOTIFICATIONS = new String[] {getText(Notifications, "Reason"), getText(Notifications, "User"), getText(Notifications, "Address"), getText(Notifications, "Iso"), getText(Notifications, "Server")};
            Configuration Placeholder = getSection(file, "Placeholder");
            CacheConf.UNKNOWN = getText(Placeholder, "Unknown");
            CacheConf.SERVER = getText(Placeholder, "Server");
            CacheConf.CONSOLE = getText(Placeholder, "Console");
            // For example, the Locale value en gives "/locale/en.yml", which is created from the
            // bundled resource of the same name if it is missing.
            String localePath = "/locale/" + CacheConf.LOCALE + ".yml";
            if (!createConf(localePath, true)) return false;
            Configuration locale = getConf(localePath);
            if (locale == null) return false;
            CacheConf.FAILED_TO_RETRIEVE_UUID = getText(locale, "Failed-to-retrieve-uuid");
            CacheConf.NULL_ADDRESS_DETECTED = getText(locale, "Null-address-detected");
            CacheConf.ADDRESS_FORMAT_IS_INCORRECT = getText(locale, "Address-format-is-incorrect");
            CacheConf.IP_ADDRESS_IS_BLACKLISTED = getText(locale, "IP-address-is-blacklisted");
            CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(locale, "Failed-to-deceive-the-address");
            CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(locale, "Blocked-on-the-server-isocode");
            CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(locale, "Blocked-on-the-server-vpn");
            CacheConf.BLOCKED_ON_THE_SERVER_PROXY = getText(locale, "Blocked-on-the-server-proxy");
            CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED = getText(locale, "IP-address-socket-is-blocked");
            CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(locale, "Excessive-connections-detected-from-this-address");
            CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(locale, "Failed-to-deceive-the-isocode");
            CacheConf.INCORRECT_USERNAME = getText(locale, "Incorrect-username");
            CacheConf.A_DATABASE_ERROR_OCCURRED = getText(locale, "A-database-error-occurred");
            CacheConf.COMMAND_DISABLED_KICK = getText(locale, "Command-disabled-kick");
            CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS = getText(locale, "You-didn-t-enter-an-IP-address");
            CacheConf.CANNOT_END_WITH_A_DOT = getText(locale, "Cannot-end-with-a-dot");
            CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED = getText(locale, "A-null-IP-address-was-detected");
            CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS = getText(locale, "IP-address-must-include-four-sections");
            CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN = getText(locale, "IP-addresses-can-have-values-between");
            CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES = getText(locale, "IP-addresses-must-consist-of-numerical-values");
            CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT = getText(locale, "IP-address-format-is-incorrect");
            CacheConf.INETADDRESS_NOT_FOUND = getText(locale, "InetAddress-not-found");
            CacheConf.THE_IP_ADDRESS_IS_BANNED = getText(locale, "The-IP-address-is-banned");
            CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED = getText(locale, "The-local-IP-address-is-banned");
            CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED = getText(locale, "The-test-IP-address-is-banned");
            CacheConf.NOT_LOCALHOST_IP_ADDRESS = getText(locale, "Not-localhost-IP-address");
            CacheConf.ADDRESS_LIMITER_NOTIFICATION = getText(locale, "Address-limiter-notification");
            CacheConf.ANTI_VPN_NOTIFICATION = getText(locale, "AntiVPN-notification");
            CacheConf.CONNECTION_UNSUCCESSFUL = getText(locale, "Connection-unsuccessful");
            CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE = getText(locale, "You-cannot-send-commands-from-the-console");
            CacheConf.JSON_DATA_RETRIEVAL_STARTED = getText(locale, "Json-data-retrieval-started");
            CacheConf.SOCKET_DATA_RETRIEVAL_STARTED = getText(locale, "Socket-data-retrieval-started");
            CacheConf.CHECKER_HELP = getText(locale, "Checker-help");
            CacheConf.PLEASE_CHECK_THE_CONSOLE = getText(locale, "Please-check-the-console");
            CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND = getText(locale, "You-do-not-have-access-to-this-command");
            CacheConf.UUID_DATA_RETRIEVAL_STARTED = getText(locale, "Uuid-data-retrieval-started");
            CacheConf.ADDED_TO_THE_BLACKLIST = getText(locale, "Added-to-the-blacklist");
            CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Added-to-the-blacklist-because-of-them");
            CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL = getText(locale, "The-retrieval-of-the-uuid-was-unsuccessful");
            CacheConf.REMOVED_TO_THE_BLACKLIST = getText(locale, "Removed-to-the-blacklist");
            CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Removed-to-the-blacklist-because-of-them");
            CacheConf.USER_IS_NOT_ON_THE_BLACKLIST = getText(locale, "User-is-not-on-the-blacklist");
            CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY = getText(locale, "You-entered-the-command-incorrectly");
            CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = getText(locale, "Username-cannot-contain-special-characters");
            CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY = getText(locale, "Username-cannot-be-null-or-empty");
            CacheConf.YOUR_USERNAME_SIZE_IS_INVALID = getText(locale, "Your-username-size-is-invalid");
            CacheConf.NO_ONE_IS_ON_THE_BLACKLIST = getText(locale, "No-one-is-on-the-blacklist");
            CacheConf.ON_THE_BLACKLIST = getText(locale, "On-the-blacklist");
            CacheConf.NO_REASON = getText(locale, "No-reason");
            CacheConf.ADDRESS_DATA_CLEARED = getText(locale, "Address-data-cleared");
            CacheConf.ADDRESS_NOT_FOUND = getText(locale, "Address-not-found");
            CacheConf.ADDRESS_LIMITER_DISABLED = getText(locale, "Address-limiter-disabled");
            CacheConf.FUNCTION_DISABLED = getText(locale, "Function-disabled");
            CacheConf.RELOAD_SUCCESSFULLY = getText(locale, "Reload-successfully");
            CacheConf.RELOAD_HELP = getText(locale, "Reload-help");
            CacheConf.ADDRESS_LIMITER_HELP = getText(locale, "Address-limiter-help");
            CacheConf.BLACKLIST_DATA_RETRIEVAL = getText(locale, "Blacklist-data-retrieval");
            CacheConf.BLACKLIST_HELP = getText(locale, "Blacklist-help");
            CacheConf.USER_CHECK_SUCCESSFUL = getText(locale, "User-check-successful");
            CacheConf.USER_CHECK_UNSUCCESSFUL = getText(locale, "User-check-unsuccessful");
            CacheConf.CUSTOM_KICK = getText(locale, "Custom-kick");
            String customkickPath = "/customkick.yml";
            // customkick.yml is only made sure to exist and to load here. None of its values are
            // read into CacheConf in this method.
            if (!createConf(customkickPath, true)) return false;
            Configuration customkick = getConf(customkickPath);
            if (customkick == null) return false;
            // A missing or mistyped key does not stop loading. It only makes this check fail, so
            // control falls through to the final return false.
            if (checkValue()) return true;
        } catch (Exception ex) {
            // Runtime exceptions, including the NullPointerException from a missing section, end
            // up here.
            return checkError(ex);
        }
        return false;
    }

    /**
     * Separates two kinds of failure. If checkValue is still true, the exception did not come from
     * a missing or invalid config value, so it is passed to main.errorConsole. If a value had
     * already failed and been reported, the plugin is shut down instead. Both paths return false.
     */
    private boolean checkError(Exception ex) {
        if (checkValue()) {
            main.errorConsole(ex);
            return false;
        } else {
            ShutdownUtils.shutdown();
            return false;
        }
    }

}
