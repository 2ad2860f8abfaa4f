/*
 * Starts the plugin on the Bukkit server. onEnable first fills the server handles through
 * initialize, then rejects an unsupported game version, an invalid description or a flagged file
 * size. enableClasses then builds the configuration, user data, database, fetchers, checkers and
 * kick helpers, registers listeners and four commands, and the success banner is printed. The
 * built helpers live in fields with getters, and the static MAIN lets other classes reach them
 * through getInstance. Startup failures go through error or errorConsole, which log and call
 * ShutdownUtils.shutdown(). onDisable closes the database, cancels tasks and may end the server
 * depending on CacheConf.PLUGIN_DISABLED.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.authfixer.AuthMeFixer;
import bukkit.chronantivpn.hu.authfixer.NickucAuthFixer;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.consolefilter.ConsoleFilter;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.HostnameSaveMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.AntiCommands;
import bukkit.chronantivpn.hu.listener.AntiVPN;
import bukkit.chronantivpn.hu.metrics.Metrics;
import bukkit.chronantivpn.hu.tab.AddressLimiterTab;
import bukkit.chronantivpn.hu.tab.BlacklistTab;
import bukkit.chronantivpn.hu.tab.DefaultTab;
import bukkit.chronantivpn.hu.tab.IPCheckerTab;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.MillisecondsUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.StartUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Fields in capitals are filled once in initialize and stay unset from the first one that comes
 * back null. The helper fields are filled only by enableClasses, so their getters return null
 * before it runs or after it stops partway.
 */
public class Main extends JavaPlugin {

    /**
     * Assigned at the top of initialize, before any check, so getInstance returns this plugin even
     * when a later check fails, and null before onEnable runs.
     */
    public static Main MAIN;

    // Main Pointer
    public File FILE;
    public File DATA_FOLDER;
    public Class<?> CLASS;
    public Server SERVER;
    public BukkitScheduler SCHEDULER;
    public PluginManager PLUGIN_MANAGER;
    /**
     * A boxed Boolean, unboxed in enableClasses to decide whether uuid data is created and what
     * UuidFetcher receives.
     */
    public Boolean ONLINE_MODE;
    public PluginDescriptionFile DESCRIPTION;
    public String SERVER_VERSION;

    /**
     * Null when no plugin named nLogin is loaded; checked together with isEnabled when the login
     * listener is picked.
     */
    public Plugin NLOGIN;
    /**
     * Null when no plugin named AuthMe is loaded; only consulted when nLogin is absent or
     * disabled.
     */
    public Plugin AUTH_ME;

    // Initializer Pointers
    private TaskUtils TaskUtils;
    private CreateConf CreateConf;
    private RandomUtils RandomUtils;
    private CreateUserdata CreateUserdata;
    private JsonFetcher JsonFetcher;
    private SocketFetcher SocketFetcher;
    private UuidFetcher UuidFetcher;
    private IPChecker IPChecker;
    private VPNChecker VPNChecker;
    private AddressLimiterChecker AddressLimiterChecker;
    private DiscordNotification DiscordNotification;
    private PlatformUtils PlatformUtils;
    private KickMethods KickMethods;
    private CustomKickMethods CustomKickMethods;
    private SQLDatabase SQLDatabase;

    /**
     * To get the plugin instance
     * @return Plugin instance
     */
    public static Main getInstance() {
        // Returns null until initialize has run.
        return MAIN;
    }

    /**
     * Getting the necessary variables by the plugin for startup
     * @return boolean
     */
    private boolean initialize() {
        MAIN = this;
        if (this == null) return false;
        // Each assignment sits inside its own test, so the first null stops initialize, leaves the
        // later fields unset and makes onEnable report a generic initialize error.
        if ((FILE = getFile()) == null) return false;
        if ((DATA_FOLDER = getDataFolder()) == null) return false;
        if ((CLASS = this.getClass()) == null) return false;
        if ((SERVER = getServer()) == null) return false;
        if ((SCHEDULER = SERVER.getScheduler()) == null) return false;
        if ((PLUGIN_MANAGER = SERVER.getPluginManager()) == null) return false;
        if ((ONLINE_MODE = SERVER.getOnlineMode()) == null) return false;
        if ((DESCRIPTION = getDescription()) == null) return false;
        // Relies on SERVER assigned just above, because getServerVersion reads its version string.
        if ((SERVER_VERSION = getServerVersion()) == null) return false;
        // These two lookups are optional: a null result here does not fail initialize.
        NLOGIN = PLUGIN_MANAGER.getPlugin("nLogin");
        AUTH_ME = PLUGIN_MANAGER.getPlugin("AuthMe");
        return true;
    }

    /**
     * Each getter returns whatever enableClasses stored, and is null if startup stopped before
     * that helper was built.
     */
    public TaskUtils getTaskUtils() {
        return TaskUtils;
    }
    public CreateConf getCreateConf() {
        return CreateConf;
    }
    public RandomUtils getRandomUtils() {
        return RandomUtils;
    }
    public CreateUserdata getCreateUserdata() {
        return CreateUserdata;
    }
    public JsonFetcher getJsonFetcher() {
        return JsonFetcher;
    }
    public SocketFetcher getSocketFetcher() {
        return SocketFetcher;
    }
    public UuidFetcher getUuidFetcher() {
        return UuidFetcher;
    }
    public IPChecker getIPChecker() {
        return IPChecker;
    }
    public VPNChecker getVPNChecker() {
        return VPNChecker;
    }
    public AddressLimiterChecker getAddressLimiterChecker() {
        return AddressLimiterChecker;
    }
    public DiscordNotification getDiscordNotification() {
        return DiscordNotification;
    }
    public PlatformUtils getPlatformUtils() {
        return PlatformUtils;
    }
    public KickMethods getKickMethods() {
        return KickMethods;
    }
    public CustomKickMethods getCustomKickMethods() {
        return CustomKickMethods;
    }
    public SQLDatabase getSQLDatabase() {
        return SQLDatabase;
    }

    /**
     * Console part at startup
     * @param startMilliseconds Current millisecond at startup
     */
    private void enableConsole(long startMilliseconds) {
        // Prints the success banner with the time that MillisecondsUtils derives from
        // startMilliseconds, plus the name, version, authors and main class from DESCRIPTION; the
        // & sequences go unchanged to ConsoleUtils.
        ConsoleUtils.sendInfo("&2INFO! &aChronAntiVPN has started successfully! &8(&c" + MillisecondsUtils.getMilliseconds(startMilliseconds) + "&fms&8)\n" +
                "&f                &f\n" +
                "&2\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &a" + DESCRIPTION.getName() + "\n" +
                "&2\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &a" + DESCRIPTION.getVersion() + "\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &a" + DESCRIPTION.getAuthors() + "\n" +
                "&2\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &a" + DESCRIPTION.getMain() + "\n" +
                "&2\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
    }

    /**
     * Console part at shutdown
     */
    private void disableConsole() {
        // Same banner layout as at startup, with the shutdown wording and red codes.
        ConsoleUtils.sendInfo("&4INFO! &cChronAntiVPN has shutdown successfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthors() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // Runs after the banner, so the shutdown message is printed before serverShutdown may call
        // ShutdownUtils.shutdown().
        serverShutdown();
    }

    /**
     * Console part in the event of an error
     * @param exception The error that occurred, may be null
     */
    public void errorConsole(Exception exception) {
        // Reads DESCRIPTION, so it depends on initialize having set it; its caller here,
        // enableClasses, only runs after initialize succeeded.
        ConsoleUtils.sendError("&4INFO! &cChronAntiVPN has started unsuccessfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthors() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // With a null exception only the banner is printed.
        if (exception != null) {
            exception.printStackTrace();
        }
        // Called after the stack trace, so the trace is printed before shutdown begins.
        ShutdownUtils.shutdown();
    }

    /**
     * The function that starts up the plugin
     * @return boolean
     */
    private boolean enableClasses() {
        // An exception thrown anywhere while building or registering goes to the catch, which
        // prints it through errorConsole and falls through to return false; the explicit failures
        // inside instead call error and return false directly.
        try {
            // Initialize utility classes
            TaskUtils = new TaskUtils(MAIN);
            // Built before any other class that receives MAIN.
            RandomUtils = new RandomUtils(MAIN);

            // Initialize configurations
            CreateConf = new CreateConf(MAIN);
            // A failed configuration check returns false without calling error here, so any
            // message or shutdown is left to CreateConf. The database settings below are read from
            // CacheConf only after this check passes.
            if (!CreateConf.checkValidConf()) return false;

            CreateUserdata = new CreateUserdata(MAIN);
            // User data is always required; the uuid data file is created only when the server
            // runs in online mode.
            if (!CreateUserdata.createUserdata()) {
                error("&cError! &cUser data file creation failed!"); return false;
            }
            if (ONLINE_MODE && !CreateUserdata.createUuiddata()) {
                error("&cError! &cUuid data file creation failed!"); return false;
            }
            // Runs only after the data files above were created successfully.
            CreateUserdata.initializeUserdata();

            // Initialize isolated classes
            PlatformUtils = new PlatformUtils(MAIN, true);
            // The connection settings are the static CacheConf values as they stand at this point.
            // The one PlatformUtils built with MAIN and true is shared by the database, fetchers,
            // IP checker and notification helper.
            SQLDatabase = new SQLDatabase(PlatformUtils, CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);
            // Tables are set up only when checkDisconnect returns false; otherwise startup
            // continues without them and no error is raised.
            if (!SQLDatabase.checkDisconnect()) {
                SQLDatabase.initializeDatabaseTables();
            }

            // Initialize dependent classes
            SocketFetcher = new SocketFetcher(PlatformUtils);
            // JsonFetcher has to exist before VPNChecker and the update checker, which both take
            // it.
            JsonFetcher = new JsonFetcher(PlatformUtils);
            // Receives ONLINE_MODE, the same flag that decided whether uuid data was created.
            UuidFetcher = new UuidFetcher(PlatformUtils, ONLINE_MODE);
            VPNChecker = new VPNChecker(JsonFetcher);
            IPChecker = new IPChecker(PlatformUtils);
            AddressLimiterChecker = new AddressLimiterChecker();
            DiscordNotification = new DiscordNotification(PlatformUtils);
            // The kick helpers come after every fetcher and checker, so MAIN's getters already
            // return those when these constructors run.
            CustomKickMethods = new CustomKickMethods(MAIN);
            KickMethods = new KickMethods(MAIN);

            // The instance is not stored; any effect comes from its constructor.
            new ConsoleFilter();

            // Registering listeners
            PLUGIN_MANAGER.registerEvents(new HostnameSaveMethods(), MAIN);
            // Exactly one login-related listener is registered: nLogin wins when both are enabled,
            // AuthMe comes next, and AntiVPN is used when neither is enabled. A loaded but
            // disabled plugin counts as absent.
            if (NLOGIN != null && NLOGIN.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new NickucAuthFixer(MAIN), MAIN);
            } else if (AUTH_ME != null && AUTH_ME.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new AuthMeFixer(MAIN), MAIN);
            } else {
                PLUGIN_MANAGER.registerEvents(new AntiVPN(MAIN), MAIN);
            }
            // Registered in every case, after the login listener.
            PLUGIN_MANAGER.registerEvents(new AntiCommands(MAIN), MAIN);

            // Registering the commands
            PluginCommand chronantivpn = getCommand("chronantivpn");
            // getCommand returns null when the command is not declared for this plugin. All four
            // commands are checked the same way, and a missing one aborts startup through error.
            if (chronantivpn == null) {
                error("&cError! &c/chronantivpn command not found!"); return false;
            }
            // Executor and tab completer are paired per command, and both receive MAIN.
            chronantivpn.setExecutor(new DefaultCommands(MAIN));
            chronantivpn.setTabCompleter(new DefaultTab(MAIN));

            PluginCommand addresslimiter = getCommand("addresslimiter");
            if (addresslimiter == null) {
                error("&cError! &c/addresslimiter command not found!"); return false;
            }
            addresslimiter.setExecutor(new AddressLimiterCommands(MAIN));
            addresslimiter.setTabCompleter(new AddressLimiterTab(MAIN));

            PluginCommand checker = getCommand("checker");
            if (checker == null) {
                error("&cError! &c/checker command not found!"); return false;
            }
            checker.setExecutor(new IPCheckerCommands(MAIN));
            checker.setTabCompleter(new IPCheckerTab(MAIN));

            PluginCommand blacklist = getCommand("blacklist");
            if (blacklist == null) {
                error("&cError! &c/blacklist command not found!"); return false;
            }
            blacklist.setExecutor(new BlacklistCommands(MAIN));
            blacklist.setTabCompleter(new BlacklistTab(MAIN));

            // Registering the functions
            new UpdateChecker(PlatformUtils, JsonFetcher).getVersionChecker(DESCRIPTION.getName(), 113659);
            // Built last, after every listener and command is in place.
            new Metrics(MAIN);

            // True tells onEnable to print the success banner.
            return true;
        } catch (Exception exception) {
            errorConsole(exception);
        }
        // Reached only from the catch block, since every other path returns inside the try.
        return false;
    }

    /**
     * Getting the version of the server
     * @return String
     */
    private String getServerVersion() {
        // Needs SERVER, so it must run after initialize assigns it.
        String version = SERVER.getVersion();
        try {
            // Example: a version string ending in "(MC: 1.20.4)" splits on "(MC: " to "1.20.4)",
            // then on ")" to "1.20.4".
            return version.split("\\(MC: ")[1].split("\\)")[0];
        } catch (Exception exception) {
            // Without the "(MC: " marker the split yields one element, index 1 throws, and the
            // full unparsed string is returned. That string must then itself start with a listed
            // prefix to pass isValidVersion.
            return version;
        }
    }

    /**
     * Checking if a version is supported
     * @param currentVersion current server version
     * @return boolean
     */
    private boolean isValidVersion(String currentVersion) {
        // Only major and minor parts are listed; patch releases pass by prefix.
        String[] allVersion = { "1.8", "1.9", "1.10", "1.11", "1.12", "1.13", "1.14", "1.15", "1.16", "1.17", "1.18", "1.19", "1.20", "1.21", "1.22" };
        for (String version : allVersion) {
            // Prefix test: "1.20.4" matches "1.20", while "1.7.10" matches no entry and ends in
            // false.
            if (currentVersion.startsWith(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Startup codes
     */
    public void onEnable() {
        // Taken before any check, so the banner's time covers the whole startup.
        long startTime = System.currentTimeMillis();
        // initialize has to come first, because the version, description and later steps read the
        // fields it sets.
        if (!initialize()) { // Initialize
            error("&cError! &cChronAntiVPN initialize not successful!"); return;
        }
        if (!isValidVersion(SERVER_VERSION)) { // Checking if a version is supported
            error("&cError! &cInvalid server version! &8(&5" + SERVER_VERSION + "&8)"); return;
        }
        if (!StartUtils.isValidDescription(DESCRIPTION)) { // Checking the plugin description
            error("&cError! &cInvalid description!"); return;
        }
        long fileSizeInKB = StartUtils.getFileSize();
        // Startup stops when isValidFileSize returns true for this size, and the size is shown in
        // the error message.
        if (StartUtils.isValidFileSize(fileSizeInKB)) { // Checking the file size of the plugin
            error("&cError! &cThe server could be infected with a virus, the file size has increased! &8(&5" + fileSizeInKB + "&8)"); return;
        }
        // No error call here: enableClasses handles its own reporting, so this only returns and
        // skips the banner.
        if (!this.enableClasses()) return;
        // The banner is printed only when every step above succeeded.
        enableConsole(startTime);
    }

    /**
     * Shutdown codes
     */
    public void onDisable() {
        // The null checks cover a startup that stopped before the database or task helper was
        // built.
        if (SQLDatabase != null) {
            SQLDatabase.closeConnection();
        }
        // Tasks are cancelled after the database connection is closed.
        if (TaskUtils != null) {
            TaskUtils.cancelAllTasks();
        }
        // Prints the shutdown banner, then consults CacheConf.PLUGIN_DISABLED through
        // serverShutdown.
        disableConsole();
    }

    /**
     * Shutting down the server if PLUGIN_DISABLED is set in the cached configuration
     */
    private void serverShutdown() {
        // The null test avoids unboxing a null Boolean; only an explicit true leads to shutdown.
        if (CacheConf.PLUGIN_DISABLED != null && CacheConf.PLUGIN_DISABLED) {
            ShutdownUtils.shutdown();
        }
    }

    /**
     * The method to call if there is an error at startup
     */
    private void error(String error) {
        // Logs the message first so it appears before shutdown begins; used for each explicit
        // startup failure except the configuration check.
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }

}
