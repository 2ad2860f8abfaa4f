// Stand-in for the BungeeCord proxy (net.md_5.bungee.BungeeCord): a ProxyServer whose served API PluginManager
// loads and enables plugins/*.jar, with a TaskScheduler on a thread pool, a ProxyConfig (online_mode from
// config.yml), simulated players (java.lang.reflect.Proxy) and a console on stdin: join, quit, as, tab, perm, stop.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, User> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ports = new AtomicInteger(50000);
    private final boolean onlineMode;
    private final ServerInfo lobby = stub(ServerInfo.class, (p, m, a) -> m.getName().equals("getName") ? "lobby"
            : m.getName().equals("getPlayers") ? getPlayers() : zero(m.getReturnType()));
    private final ProxyConfig config = stub(ProxyConfig.class, (p, m, a) -> {
        switch (m.getName()) {
            case "isOnlineMode": return isOnlineMode();
            case "getServers": return getServers();
            case "getListeners": case "getDisabledCommands": return Collections.emptyList();
            case "getUuid": return UUID.nameUUIDFromBytes("proxy".getBytes(StandardCharsets.UTF_8)).toString();
            default: return zero(m.getReturnType());
        }
    });
    private volatile boolean running = true;

    public BungeeCord(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                StringWriter trace = new StringWriter();
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                System.out.print(String.format("%tT [%s] %s%n%s", r.getMillis(), r.getLevel(), new SimpleFormatter().formatMessage(r), trace));
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
        File conf = new File("config.yml");
        // Without config.yml, or without the key, online mode is off; BungeeCord writes a default
        // config with online_mode true.
        BungeeCord bungee = new BungeeCord(conf.isFile()
                && ConfigurationProvider.getProvider(YamlConfiguration.class).load(conf).getBoolean("online_mode"));
        ProxyServer.setInstance(bungee);
        bungee.start();
        bungee.console();
    }

    private void start() {
        logger.info("Enabled BungeeCord stand-in version " + getVersion() + ", online mode " + onlineMode);
        File folder = getPluginsFolder();
        folder.mkdirs();
        pluginManager.detectPlugins(folder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        logger.info("Done: console lines join <name> <address> [hostname] [op], quit <name>, as <name> <command>, "
                + "tab [as <name>] <command>, perm <name> <permission>, stop, or a console command");
    }

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            try {
                handle(line.stripLeading());
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                logger.warning("Bad console line '" + line + "': " + e.getMessage());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Console line failed: " + line, e);
            }
        }
        stop();
    }

    private void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "": return;
            case "stop": stop(); return;
            case "perm": permissions.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(words[2]); return;
            case "join": join(words); return;
            case "quit": user(words[1]).leave(null); return;
            case "as": {
                String[] parts = line.split(" ", 3);
                ProxiedPlayer player = player(parts[1]);
                if (!pluginManager.dispatchCommand(player, command(parts[2]))) player.sendMessage("Unknown command. Type \"/help\" for help.");
                return;
            }
            case "tab": {
                String rest = line.substring(4);
                CommandSender sender = getConsole();
                if (rest.startsWith("as ")) {
                    String[] parts = rest.split(" ", 3);
                    sender = player(parts[1]);
                    rest = parts[2];
                }
                List<String> list = new ArrayList<>();
                pluginManager.dispatchCommand(sender, command(rest), list);
                System.out.println("[tab] " + list);
                return;
            }
            default:
                if (!pluginManager.dispatchCommand(getConsole(), command(line))) getConsole().sendMessage(ChatColor.RED + "Command not found");
        }
    }

    private static String command(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private User user(String name) {
        User user = players.get(name.toLowerCase(Locale.ROOT));
        if (user == null) throw new IllegalArgumentException("no player " + name + " is online");
        return user;
    }

    private ProxiedPlayer player(String name) {
        return user(name).player;
    }

    private void join(String[] words) throws Exception {
        String name = words[1];
        if (getPlayer(name) != null) throw new IllegalArgumentException(name + " is already online");
        boolean op = false;
        String host = "localhost";
        for (int i = 3; i < words.length; i++) {
            if (words[i].equals("op")) op = true; else host = words[i];
        }
        User user = new User(name, new InetSocketAddress(InetAddress.getByName(words[2]), ports.getAndIncrement()), host, op);
        players.put(name.toLowerCase(Locale.ROOT), user);
        logger.info("[" + name + "|" + user.address + "] <-> InitialHandler has connected");
        // Only PostLoginEvent fires, with a callback that does nothing; BungeeCord fires
        // PreLoginEvent and LoginEvent before it and server connect events after.
        pluginManager.callEvent(new PostLoginEvent(user.player, lobby, (event, error) -> { }));
    }

    /** Prints text (colour codes stripped) with the prefix before each of its lines. */
    public static void print(String prefix, String text) {
        StringBuilder out = new StringBuilder();
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n", -1)) out.append(prefix).append(line).append('\n');
        System.out.print(out);
    }

    private static String text(Object[] args) {
        Object o = args[args.length - 1];
        if (o instanceof BaseComponent[]) return BaseComponent.toLegacyText((BaseComponent[]) o);
        if (o instanceof BaseComponent) return ((BaseComponent) o).toLegacyText();
        if (o instanceof String[]) return String.join("\n", (String[]) o);
        return String.valueOf(o);
    }

    private static Object zero(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : handler.invoke(p, m, a)));
    }

    /** A simulated player: one handler behind both its ProxiedPlayer and its PendingConnection. */
    private final class User implements InvocationHandler {
        final String name;
        final UUID uuid;
        final InetSocketAddress address;
        final String host;
        final boolean op;
        final ProxiedPlayer player = stub(ProxiedPlayer.class, this);
        final PendingConnection pending = stub(PendingConnection.class, this);
        volatile boolean connected = true;

        User(String name, InetSocketAddress address, String host, boolean op) {
            this.name = name;
            // The offline-mode UUID even when onlineMode is true; BungeeCord in online mode uses
            // the account's UUID from the Mojang session.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.address = address;
            this.host = host;
            this.op = op;
        }

        /** Takes the player off the proxy: kicked with a reason, or quitting when reason is null. */
        void leave(String reason) {
            synchronized (this) {
                if (!connected) return;
                connected = false;
            }
            if (reason != null) print("[kick " + name + "] ", reason);
            players.remove(name.toLowerCase(Locale.ROOT), this);
            logger.info("[" + name + "] disconnected" + (reason == null ? "" : " (kicked)"));
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            pluginManager.callEvent(new ServerDisconnectEvent(player, lobby));
        }

        Set<String> permissions() {
            return permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName": case "getDisplayName": case "toString": return name;
                case "getUniqueId": return uuid;
                case "getUUID": return uuid.toString().replace("-", "");
                case "getAddress": case "getSocketAddress": return address;
                case "getVirtualHost": return InetSocketAddress.createUnresolved(host, 25565);
                case "getPendingConnection": return pending;
                // Always null, so a player is never on a server, unlike BungeeCord after the
                // connect completes.
                case "getServer": case "getReconnectServer": return null;
                case "isConnected": return connected;
                case "isOnlineMode": return onlineMode;
                case "getVersion": return 767;
                case "getLocale": return Locale.US;
                case "getGroups": return Collections.singleton("default");
                case "getPermissions": return Collections.unmodifiableSet(permissions());
                case "hasPermission": return op || permissions().contains(args[0]);
                case "setPermission":
                    if ((Boolean) args[1]) permissions().add((String) args[0]); else permissions().remove(args[0]);
                    return null;
                case "sendMessage": case "sendMessages": print("[to " + name + "] ", text(args)); return null;
                case "disconnect": leave(text(args)); return null;
                default: return zero(method.getReturnType());
            }
        }
    }

    /** TaskScheduler on a pool of daemon threads, as BungeeScheduler: tasks keyed by id, owned by a plugin. */
    private final class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(16, r -> {
            Thread thread = new Thread(r, "Scheduler Thread");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        private final class Task implements ScheduledTask, Runnable {
            final int id = ids.incrementAndGet();
            final Plugin owner;
            final Runnable task;
            final boolean repeat;
            volatile Future<?> future;

            Task(Plugin owner, Runnable task, boolean repeat) {
                this.owner = owner;
                this.task = task;
                this.repeat = repeat;
            }

            @Override public void run() {
                if (!tasks.containsKey(id)) throw new CancellationException(); // also ends a repeating task
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " encountered an exception", t);
                } finally {
                    if (!repeat) tasks.remove(id);
                }
            }

            @Override public int getId() { return id; }
            @Override public Plugin getOwner() { return owner; }
            @Override public Runnable getTask() { return task; }
            @Override public void cancel() { Scheduler.this.cancel(id); }
        }

        @Override public void cancel(int id) {
            Task task = tasks.remove(id);
            if (task != null && task.future != null) task.future.cancel(false);
        }

        @Override public void cancel(ScheduledTask task) {
            cancel(task.getId());
        }

        @Override public int cancel(Plugin plugin) {
            List<Task> owned = tasks.values().stream().filter(t -> t.owner == plugin).collect(Collectors.toList());
            owned.forEach(Task::cancel);
            return owned.size();
        }

        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task t = new Task(owner, task, period > 0);
            tasks.put(t.id, t);
            t.future = period > 0 ? pool.scheduleWithFixedDelay(t, delay, period, unit) : pool.schedule(t, delay, unit);
            return t;
        }

        @Override public TaskScheduler.Unsafe unsafe() {
            // Every plug-in gets the one shared pool, unlike BungeeCord, which gives each plug-in
            // its own executor.
            return plugin -> pool;
        }
    }

    private boolean isOnlineMode() {
        return onlineMode;
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "git:BungeeCord-Bootstrap:1.21-R0.4:stand-in"; }
    /**
     * Knows only these two keys and returns any other name as the text; BungeeCord gives
     * "<translation 'name' missing>" for unknown keys.
     */
    @Override public String getTranslation(String name, Object... args) {
        String text = name.equals("no_permission") ? ChatColor.RED + "You do not have permission to execute this command!"
                : name.equals("restart") ? "[Proxy] Proxy restarting." : name;
        return MessageFormat.format(text, args);
    }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableList(players.values().stream().map(u -> u.player).collect(Collectors.toList()));
    }
    @Override public ProxiedPlayer getPlayer(String name) {
        User user = players.get(name.toLowerCase(Locale.ROOT));
        return user == null ? null : user.player;
    }
    @Override public ProxiedPlayer getPlayer(UUID uuid) {
        return getPlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }
    @Override public Map<String, ServerInfo> getServers() { return Collections.singletonMap("lobby", lobby); }
    @Override public ServerInfo getServerInfo(String name) { return getServers().get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    /**
     * Null, unlike BungeeCord, which always sets a YAML adapter at start.
     */
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { stop(getTranslation("restart")); }

    /** As BungeeCord: once, on its own thread: players kicked, plug-ins disabled in reverse order, exit. */
    @Override public void stop(String reason) {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        new Thread(() -> {
            getPlayers().forEach(p -> p.disconnect(reason));
            List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
            Collections.reverse(plugins);
            for (Plugin plugin : plugins) {
                try {
                    logger.info("Disabling plugin " + plugin.getDescription().getName());
                    plugin.onDisable();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
                }
                scheduler.cancel(plugin);
            }
            logger.info("Thank you and goodbye");
            System.exit(0);
        }, "Shutdown Thread").start();
    }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return Collections.unmodifiableSet(channels); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    /**
     * Ignores every argument and returns the lobby; BungeeCord builds a new ServerInfo.
     */
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return lobby; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return lobby; }
    @Override public CommandSender getConsole() { return ConsoleCommandSender.getInstance(); }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public void broadcast(String message) {
        getConsole().sendMessage(message);
        getPlayers().forEach(p -> p.sendMessage(message));
    }
    @Override public void broadcast(BaseComponent... message) { broadcast(BaseComponent.toLegacyText(message)); }
    @Override public void broadcast(BaseComponent message) { broadcast(message.toLegacyText()); }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return config; }
    /**
     * Gives all prefix matches even when one name matches exactly; BungeeCord then returns only
     * that exact player.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String partial) {
        return getPlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }
    /**
     * Null, unlike BungeeCord, which returns a new Title.
     */
    @Override public Title createTitle() { return null; }
    @Override public ProxyServer.Unsafe unsafe() { return null; }
}
