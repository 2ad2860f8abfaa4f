/*
 * Starts and stops a BungeeCord proxy plugin. onEnable first stores proxy handles in public
 * fields, then checks the plugin description and jar size. It then builds the configuration, user
 * data, database, fetchers, checkers, kick helpers, one listener and four commands in a fixed
 * dependency order, and prints a timed banner. Other classes reach these shared objects through
 * the static MAIN instance and the getters. Any failed step prints an error and calls
 * ShutdownUtils.shutdown. onDisable closes the database connection before printing a shutdown
 * banner.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.authfixer.NickucAuthFixer;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.AntiVPN;
import cord.chronantivpn.hu.metrics.Metrics;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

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

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Plugin entry point that the proxy instantiates. It holds one instance of each component and
 * passes itself to many of their constructors, so they can reach each other through the getters.
 */
public class Main extends Plugin {

    /**
     * Static handle to the running instance, set at the start of initialize and returned by
     * getInstance; it stays null until onEnable runs.
     */
    public static Main MAIN;

    /**
     * Proxy and plugin handles stored once by initialize. They are public so components given MAIN
     * can read them directly, and they are only filled in after onEnable starts.
     */
    public File FILE;
    public File DATA_FOLDER;
    public Class<?> CLASS;

    public ProxyServer SERVER;
    public TaskScheduler SCHEDULER;
    public PluginManager PLUGIN_MANAGER;
    public ProxyConfig CONFIG;
    /**
     * Boxed copy of the proxy's online-mode flag. enableClasses uses it to decide whether the UUID
     * data file is created, and passes it to UuidFetcher.
     */
    public Boolean ONLINE_MODE;
    public PluginDescription DESCRIPTION;

    public Class<YamlConfiguration> YAML_CONFIGURATION_CLASS;
    public ConfigurationProvider CONF_PROVIDER;

    /**
     * Holds the plugin registered as nLogin when the proxy has it loaded, otherwise null;
     * enableClasses uses this to pick which listener it registers.
     */
    public Plugin NLOGIN;

    /**
     * Component fields share the names of their types. In expressions such as
     * CreateConf.checkValidConf() the simple name resolves to the field, while after new it names
     * the class. Each stays null until enableClasses reaches its constructor.
     */
    private TaskUtils TaskUtils;

    private CreateConf CreateConf;
    private CreateUserdata CreateUserdata;
    private RandomUtils RandomUtils;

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
     * Returns null before onEnable has run initialize.
     */
    public static Main getInstance() {
        return MAIN;
    }

    /**
     * Fills the shared handle fields in order and returns false at the first lookup that yields
     * null, so onEnable can stop before anything uses a missing handle.
     */
    private boolean initialize() {
        MAIN = this;

        if (MAIN == null) return false;

        if ((FILE = getFile()) == null) return false;
        if ((DATA_FOLDER = getDataFolder()) == null) return false;
        if ((CLASS = getClass()) == null) return false;
        if ((SERVER = getProxy()) == null) return false;
        if ((SCHEDULER = SERVER.getScheduler()) == null) return false;
        if ((PLUGIN_MANAGER = SERVER.getPluginManager()) == null) return false;
        if ((CONFIG = SERVER.getConfig()) == null) return false;
        if ((ONLINE_MODE = CONFIG.isOnlineMode()) == null) return false;
        if ((DESCRIPTION = getDescription()) == null) return false;

        if ((YAML_CONFIGURATION_CLASS = YamlConfiguration.class) == null) return false;
        if ((CONF_PROVIDER = ConfigurationProvider.getProvider(YAML_CONFIGURATION_CLASS)) == null) return false;

        // Not null-checked like the steps above, because an absent nLogin is a normal case that
        // selects the AntiVPN listener.
        NLOGIN = PLUGIN_MANAGER.getPlugin("nLogin");

        return true;
    }

    /**
     * The getters from here on return whatever enableClasses has built so far. If startup stopped
     * early, every component after the failing step is still null.
     */
    public TaskUtils getTaskUtils() {
        return TaskUtils;
    }

    public CreateConf getCreateConf() {
        return CreateConf;
    }

    public CreateUserdata getCreateUserdata() {
        return CreateUserdata;
    }

    public RandomUtils getRandomUtils() {
        return RandomUtils;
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
     * Prints the success banner with the plugin's name, version, author and main class from the
     * description, plus the time since startedTimeInMilliseconds as computed by MillisecondsUtils.
     */
    private void enableConsole(long startedTimeInMilliseconds) {
        ConsoleUtils.sendInfo(
                "&2INFO! &aChronAntiVPN has started successfully! &8(&c"+ MillisecondsUtils.getMilliseconds(startedTimeInMilliseconds) +"&fms&8)\n" + 
                "&f                &f\n" + 
                "&2\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" + 
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &a" + DESCRIPTION.getName() + "\n" + 
                "&2\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &a" + DESCRIPTION.getVersion() + "\n" + 
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &a" + DESCRIPTION.getAuthor() + "\n" + 
                "&2\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &a" + DESCRIPTION.getMain() + "\n" + 
                "&2\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" + 
                "&f                &f");
    }

    /**
     * Prints the shutdown banner, then lets serverShutdown decide whether the proxy itself is
     * stopped.
     */
    private void disableConsole() {
        ConsoleUtils.sendInfo(
                "&4INFO! &cChronAntiVPN has shutdown successfully!\n" + 
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" + 
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" + 
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" + 
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" + 
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" + 
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" + 
                "&f                &f");
        // Runs after the banner so the message is logged before a possible shutdown.
        serverShutdown();
    }

    /**
     * Public so other components can report a fatal startup failure. It prints the failure banner,
     * prints the stack trace when one is given, and then always calls ShutdownUtils.shutdown.
     */
    public void errorConsole(Exception exception) {
        ConsoleUtils.sendError(
                "&4INFO! &cChronAntiVPN has started unsuccessfully!\n" + 
                "&f                &f\n" + 
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" + 
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" + 
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" + 
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" + 
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" + 
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" + 
                "&f                &f");

        // A null exception is allowed and only skips the trace.
        if (exception != null) {
            exception.printStackTrace();
        }

        ShutdownUtils.shutdown();
    }

    /**
     * Builds the components in dependency order and returns true only when every step succeeded; a
     * false return makes onEnable skip the success banner.
     */
    private boolean enableClasses() {
        try {
            TaskUtils = new TaskUtils(MAIN);
            RandomUtils = new RandomUtils();
            CreateConf = new CreateConf(MAIN);
            // The configuration must pass this check before anything below reads CacheConf; a
            // false result returns here without calling error.
            if (!CreateConf.checkValidConf()) {
                return false;
            }
            CreateUserdata = new CreateUserdata(MAIN);
            if (!CreateUserdata.createUserdata()) {
                error("&cError! &cUser data file creation failed!"); return false;
            }
            // The UUID data file is only created in online mode; in offline mode this step is
            // skipped.
            if (ONLINE_MODE && !CreateUserdata.createUuiddata()) {
                error("&cError! &cUuid data file creation failed!"); return false;
            }
            CreateUserdata.initializeUserdata();
            // PlatformUtils is created before the database, fetchers and several checkers because
            // they take it as a constructor argument.
            PlatformUtils = new PlatformUtils(MAIN, false);
            SQLDatabase = new SQLDatabase(
                    PlatformUtils,
                    CacheConf.DB_HOSTNAME,
                    CacheConf.DB_PORT,
                    CacheConf.DB_DATABASE,
                    CacheConf.DB_USERNAME,
                    CacheConf.DB_PASSWORD
            );
            // Tables are only set up when checkDisconnect reports false; otherwise the SQLDatabase
            // object is kept and startup continues without table setup.
            if (!SQLDatabase.checkDisconnect()) {
                SQLDatabase.initializeDatabaseTables();
            }
            SocketFetcher = new SocketFetcher(PlatformUtils);
            JsonFetcher = new JsonFetcher(PlatformUtils);
            UuidFetcher = new UuidFetcher(PlatformUtils, ONLINE_MODE);
            // VPNChecker takes the JsonFetcher built two lines above, so these two constructors
            // cannot be swapped.
            VPNChecker = new VPNChecker(JsonFetcher);
            IPChecker = new IPChecker(PlatformUtils);
            AddressLimiterChecker =  new AddressLimiterChecker();
            DiscordNotification = new DiscordNotification(PlatformUtils);
            // Both kick helpers exist before the listener and commands are registered, so the
            // getters already return them at that point.
            CustomKickMethods = new CustomKickMethods(MAIN);
            KickMethods = new KickMethods(MAIN);
            // Only one of two listeners is registered: NickucAuthFixer when initialize found
            // nLogin, AntiVPN otherwise.
            if (NLOGIN != null) {
                PLUGIN_MANAGER.registerListener(MAIN, new NickucAuthFixer(MAIN));
            } else {
                PLUGIN_MANAGER.registerListener(MAIN, new AntiVPN(MAIN));
            }
            // Each command is built with MAIN and string arguments passed as given;
            // IPCheckerCommands receives a single string while the other three receive four.
            PLUGIN_MANAGER.registerCommand(MAIN, new DefaultCommands(MAIN, "chronantivpn", "chronantivpn", "cantivpn", "antivpn"));
            PLUGIN_MANAGER.registerCommand(MAIN, new AddressLimiterCommands(MAIN, "addresslimiter", "addresslimiter", "alimiter", "limiter"));
            PLUGIN_MANAGER.registerCommand(MAIN, new IPCheckerCommands(MAIN, "checker"));
            PLUGIN_MANAGER.registerCommand(MAIN, new BlacklistCommands(MAIN, "blacklist", "blacklist", "blist", "bl"));

            // The plugin name and numeric id are passed to UpdateChecker as given, and the checker
            // object is not kept.
            new UpdateChecker(PlatformUtils, JsonFetcher).getVersionChecker(DESCRIPTION.getName(), 113659);
            new Metrics(MAIN);

            return true;
        } catch (Exception exception) {
            errorConsole(exception);
            return false;
        }
    }

    /**
     * Runs the startup steps in order, and each failure stops the rest: handle lookup, description
     * check, jar size check, component construction, then the timed banner.
     */
    @Override
    public void onEnable() {
        // Taken first so the reported startup time covers every step below.
        long startTime = System.currentTimeMillis();

        if (!initialize()) {
            error("&cError! &cChronAntiVPN initialize not successful!");
            return;
        }

        // The description check runs after initialize because DESCRIPTION is filled there.
        if (!StartUtils.isValidDescription(DESCRIPTION)) {
            error("&cError! &cInvalid description!");
            return;
        }

        // The size is read once and reused. When isValidFileSize returns true for it, startup is
        // aborted and that same KB figure is shown in the message; for example, a value of 250
        // prints (250) before the shutdown.
        long fileSizeInKB = StartUtils.getFileSize();
        if (StartUtils.isValidFileSize(fileSizeInKB)) {
            error("&cError! &cThe server could be infected with a virus, the file size has increased! &8(&5"+ fileSizeInKB +"&8)"); return;
        }

        if (!enableClasses()) return;

        enableConsole(startTime);
    }

    /**
     * Closes the database before printing the banner, because disableConsole may shut the proxy
     * down afterwards.
     */
    @Override
    public void onDisable() {
        // SQLDatabase is null when startup stopped before enableClasses built it.
        if (SQLDatabase != null) {
            SQLDatabase.closeConnection();
        }
        disableConsole();
    }

    /**
     * Stops the proxy only when the cached PLUGIN_DISABLED flag is non-null and true; checking for
     * null first avoids an unboxing NullPointerException when the flag was never loaded.
     */
    private void serverShutdown() {
        if (CacheConf.PLUGIN_DISABLED != null && CacheConf.PLUGIN_DISABLED) {
            ShutdownUtils.shutdown();
        }
    }

    /**
     * Logs the message and then shuts down through ShutdownUtils; callers return right after it.
     */
    private void error(String error) {
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }

}
