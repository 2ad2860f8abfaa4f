// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired while the player is not online yet. */
public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final String hostname;
    private final InetAddress address;
    private final InetAddress realAddress;

    public PlayerLoginEvent(Player player, String hostname, InetAddress address, InetAddress realAddress) {
        super(player);
        this.hostname = hostname;
        this.address = address;
        this.realAddress = realAddress;
    }

    /** The host name and port the player connected to, e.g. "play.example.com:25565". */
    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    /** Spigot: the address the connection really comes from. */
    public InetAddress getRealAddress() {
        return realAddress;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
