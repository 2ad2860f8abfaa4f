// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
