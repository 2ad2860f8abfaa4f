// Stand-in for the Bukkit API (org.bukkit): only the members ChronAntiVPN and the stand-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;

public interface Player extends Entity {
    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    /** Paper: kick with an Adventure component. */
    void kick(Component message);
}
