// Stand-in for a Bukkit server (CraftBukkit/Paper; Folia when the paper jar is on the class path): loads plugins/*.jar
// by their plugin.yml (depend/softdepend order), enables them, delivers events to @EventHandler methods, runs sync
// tasks on the main thread and async ones on a pool, keeps simulated players. Console lines on stdin:
//   join <name> <address> [hostname] [op] | quit <name> | as <name> <command line> | tab [as <name>] <command line>
//   perm <name> <permission> | stop | any other line: a console command.
// Players' messages and kicks are printed as "[to <name>] ..." and "[kick <name>] ..."; the log goes through log4j.
package hu.chronantivpn.stubs.bukkit;

import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.jar.JarFile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager {
    private static final String VERSION = "StandIn-2.8 (MC: 1.20.4)";
    private static final org.apache.logging.log4j.Logger LOG = LogManager.getLogger("Minecraft");

    private final boolean onlineMode;
    private final Scheduler scheduler;
    final Folia folia;
    private volatile boolean stopping;
    private final List<PluginClassLoader> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Listening> listening = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            LogManager.getRootLogger().info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** An @EventHandler method of a registered listener. */
    private static final class Listening {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final boolean ignoreCancelled;

        Listening(Plugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.ignoreCancelled = ignoreCancelled;
        }
    }

    StandInServer(boolean onlineMode, boolean folia) {
        this.onlineMode = onlineMode;
        this.scheduler = new Scheduler(folia);
        this.folia = folia ? new Folia(scheduler) : null;
    }

    void run() throws InterruptedException {
        LOG.info("Starting the Bukkit server stand-in, version " + VERSION + (folia != null ? ", Folia mode" : "") + ", online-mode=" + onlineMode);
        loadPlugins();
        for (PluginClassLoader loader : plugins) enable(loader);
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done! Console lines: join, quit, as, tab, perm, stop, or a console command");
        scheduler.loop(() -> !stopping);
        LOG.info("Stopping server");
        List<PluginClassLoader> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        for (PluginClassLoader loader : reverse) disablePlugin(loader.getPlugin());
        scheduler.shutdown();
        LOG.info("Server stopped");
    }

    private void loadPlugins() {
        File folder = new File("plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                if (jarFile.getJarEntry("plugin.yml") == null) {
                    LOG.info("Could not load '" + jar.getPath() + "': no plugin.yml");
                    continue;
                }
                PluginDescriptionFile description = new PluginDescriptionFile(new InputStreamReader(jarFile.getInputStream(jarFile.getJarEntry("plugin.yml")), "UTF-8"));
                if (found.putIfAbsent(description.getName(), description) != null) {
                    LOG.info("Ambiguous plugin name '" + description.getName() + "', ignoring " + jar.getPath());
                } else {
                    files.put(description.getName(), jar);
                }
            } catch (Exception e) {
                LOG.error("Could not load '" + jar.getPath() + "'", e);
            }
        }
        Set<String> loaded = new LinkedHashSet<>();
        List<String> remaining = new ArrayList<>(found.keySet());
        while (!remaining.isEmpty()) {
            String next = remaining.stream().filter(name -> {
                List<String> before = new ArrayList<>(found.get(name).getDepend());
                before.addAll(found.get(name).getSoftDepend());
                return before.stream().noneMatch(remaining::contains);
            }).findFirst().orElse(remaining.get(0));
            remaining.remove(next);
            PluginDescriptionFile description = found.get(next);
            List<String> missing = new ArrayList<>(description.getDepend());
            missing.removeAll(loaded);
            if (!missing.isEmpty()) {
                LOG.info("Could not load '" + files.get(next).getPath() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                LOG.info("Loading " + description.getFullName());
                PluginClassLoader loader = new PluginClassLoader(getClass().getClassLoader(), this, description, files.get(next),
                        folia == null ? null : Folia.meta(description));
                loader.createPlugin();
                plugins.add(loader);
                loaded.add(next);
            } catch (Throwable t) {
                LOG.error("Could not load '" + files.get(next).getPath() + "'", t);
            }
        }
    }

    private void enable(PluginClassLoader loader) {
        JavaPlugin plugin = loader.getPlugin();
        plugin.getDescription().getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = settings.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List) ((List<?>) aliases).forEach(alias -> aliasList.add(alias.toString()));
            else if (aliases != null) aliasList.add(aliases.toString());
            if (settings.get("usage") != null) command.setUsage(settings.get("usage").toString());
            commands.put(plugin.getName().toLowerCase() + ":" + name.toLowerCase(), command);
            commands.putIfAbsent(name.toLowerCase(), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        LOG.info("Enabling " + plugin.getDescription().getFullName());
        try {
            loader.setEnabled(true);
        } catch (Throwable t) {
            LOG.error("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** Each line runs on the main thread; the end of the input stops the server, after the lines before it. */
    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.replaceAll("^\\s+|\\r$", "");
                if (!command.isBlank()) scheduler.submit(scheduler.new Task(null, () -> console(command), true), 0);
            }
        } catch (Exception e) {
            LOG.error("Console reader failed", e);
        }
        scheduler.submit(scheduler.new Task(null, this::shutdown, true), 0);
    }

    /** One console line, on the main thread. */
    private void console(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 1 ? line.substring(line.indexOf(words[1], words[0].length())) : "";
        switch (words[0]) {
            case "join":
                if (words.length < 3) {
                    LOG.info("Usage: join <name> <address> [hostname] [op]");
                } else {
                    join(words);
                }
                break;
            case "quit":
                StandInPlayer quitting = words.length > 1 ? getPlayerExact(words[1]) : null;
                if (quitting == null) {
                    LOG.info("Usage: quit <name of an online player>");
                } else {
                    disconnect(quitting, null);
                }
                break;
            case "as":
                StandInPlayer typing = words.length > 2 ? getPlayerExact(words[1]) : null;
                if (typing == null) {
                    LOG.info("Usage: as <name of an online player> <command line>");
                } else {
                    PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(typing, "/" + rest.substring(words[1].length()).trim());
                    callEvent(event);
                    if (!event.isCancelled()) dispatchCommand(typing, event.getMessage().substring(1));
                }
                break;
            case "tab":
                tab(rest);
                break;
            case "perm":
                if (words.length < 3) {
                    LOG.info("Usage: perm <name> <permission>");
                } else {
                    grants.computeIfAbsent(words[1].toLowerCase(), name -> ConcurrentHashMap.newKeySet()).add(words[2]);
                    LOG.info("Gave " + words[1] + " the permission " + words[2]);
                }
                break;
            case "stop":
                shutdown();
                break;
            default:
                dispatchCommand(console, line.trim().replaceFirst("^/", ""));
        }
    }

    private void join(String[] words) {
        String name = words[1];
        String hostname = "localhost";
        boolean op = false;
        for (int i = 3; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("op")) {
                op = true;
            } else {
                hostname = words[i];
            }
        }
        if (!hostname.contains(":")) hostname += ":25565";
        InetAddress address;
        try {
            address = InetAddress.getByName(words[2]);
        } catch (Exception e) {
            LOG.info("join: bad address " + words[2]);
            return;
        }
        StandInPlayer old = getPlayerExact(name);
        if (old != null) kick(old, "You logged in from another location");
        StandInPlayer player = new StandInPlayer(this, name, uuid(name), new InetSocketAddress(address, ThreadLocalRandom.current().nextInt(49152, 65536)), op);
        callEvent(new PlayerLoginEvent(player, hostname, address, address));
        players.add(player);
        player.online = true;
        LOG.info(name + "[/" + address.getHostAddress() + ":" + player.getAddress().getPort() + "] logged in" + (op ? " (op)" : ""));
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        callEvent(event);
        if (event.getJoinMessage() != null) LOG.info(event.getJoinMessage());
    }

    /** Offline mode: Bukkit's "OfflinePlayer:" UUID; online mode: the web stand-in's Mojang UUID (version 4 from the MD5 of the lower-case name). */
    private UUID uuid(String name) {
        if (!onlineMode) return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        UUID md5 = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new UUID(md5.getMostSignificantBits() & ~0xF000L | 0x4000L, md5.getLeastSignificantBits());
    }

    /** The player leaves: kicked with a reason, or quitting (reason null). */
    private void disconnect(StandInPlayer player, String reason) {
        if (!player.online) return;
        if (reason != null) {
            System.out.println("[kick " + player.getName() + "] " + reason);
            LOG.info(player.getName() + " lost connection: " + reason);
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        callEvent(event);
        players.remove(player);
        player.online = false;
        if (event.getQuitMessage() != null) LOG.info(event.getQuitMessage());
    }

    void kick(StandInPlayer player, String reason) {
        if (!scheduler.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        disconnect(player, reason == null ? "" : reason);
    }

    boolean hasGrant(String name, String permission) {
        return grants.getOrDefault(name.toLowerCase(), Collections.emptySet()).contains(permission);
    }

    /** tab [as name] command line: the completions for its last word (the first argument if only the command is given). */
    private void tab(String rest) {
        CommandSender sender = console;
        if (rest.startsWith("as ")) {
            String[] words = rest.substring(3).stripLeading().split(" ", 2);
            sender = getPlayerExact(words[0]);
            if (sender == null || words.length < 2) {
                LOG.info("Usage: tab [as <name of an online player>] <command line>");
                return;
            }
            rest = words[1];
        }
        String[] words = rest.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = words.length == 1 ? new String[] {""} : Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command == null ? Collections.emptyList() : command.tabComplete(sender, words[0].toLowerCase(), args);
        System.out.println("[tab " + sender.getName() + "] " + completions);
    }

    private StandInPlayer getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /** As Bukkit: the exact name, else the closest name starting with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        return players.stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min((a, b) -> a.getName().length() - b.getName().length()).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    private void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0].toLowerCase(), Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            LOG.error("Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    @Override
    public void shutdown() {
        stopping = true;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        if (folia == null) throw new UnsupportedOperationException("Not in Folia mode");
        return folia.global();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        if (folia == null) throw new UnsupportedOperationException("Not in Folia mode");
        return folia.async();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().map(PluginClassLoader::getPlugin).filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type.getClassLoader() instanceof PluginClassLoader; type = type.getSuperclass()) {
            methods.addAll(Arrays.asList(type.getDeclaredMethods()));
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            listening.add(new Listening(plugin, listener, method, handler.ignoreCancelled()));
        }
    }

    /** Delivers the event to every handler whose parameter type it fits, in registration order. */
    @Override
    public void callEvent(Event event) {
        if (!scheduler.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " cannot be triggered asynchronously from another thread.");
        }
        for (Listening handler : listening) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                LOG.error("Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((PluginClassLoader) plugin.getClass().getClassLoader()).setEnabled(false);
        } catch (Throwable t) {
            LOG.error("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        listening.removeIf(handler -> handler.plugin == plugin);
    }
}
