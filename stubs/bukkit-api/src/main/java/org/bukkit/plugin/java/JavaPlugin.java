// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class; it must be loaded by a PluginClassLoader, which supplies what the getters return. */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private boolean isEnabled;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        loader = (PluginClassLoader) getClass().getClassLoader();
        loader.plugin = this;
    }

    public final File getDataFolder() {
        return loader.dataFolder;
    }

    protected final File getFile() {
        return loader.file;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.description;
    }

    /** Paper: the plugin's metadata; served only when the paper jar is on the class path. */
    public final PluginMeta getPluginMeta() {
        return (PluginMeta) loader.meta;
    }

    public final Server getServer() {
        return loader.server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return loader.description.getName();
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name.toLowerCase());
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
