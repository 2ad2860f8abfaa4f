// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads one plug-in jar; classes it lacks are looked up in the other plug-ins' jars, as in Bukkit. */
public final class PluginClassLoader extends URLClassLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    static {
        ClassLoader.registerAsParallelCapable();
    }

    final Server server;
    final PluginDescriptionFile description;
    final File file;
    final File dataFolder;
    final Object meta;
    JavaPlugin plugin;

    /** meta: the plugin's io.papermc.paper.plugin.configuration.PluginMeta, or null without the paper jar. */
    public PluginClassLoader(ClassLoader parent, Server server, PluginDescriptionFile description, File file, Object meta) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.file = file;
        this.dataFolder = new File(file.getParentFile(), description.getName());
        this.meta = meta;
        LOADERS.add(this);
    }

    /** Loads and makes the plug-in's main class. */
    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class);
        return main.getDeclaredConstructor().newInstance();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Enables (onEnable) or disables (onDisable) the plug-in. */
    public void setEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : LOADERS) {
                Class<?> found = other == this ? null : other.findOwn(name);
                if (found != null) return found;
            }
            throw e;
        }
    }

    private Class<?> findOwn(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
