// Stand-in for a Bukkit server's player (CraftPlayer): what the player is sent is printed with the player's name.
package hu.chronantivpn.stubs.bukkit;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean op;
    volatile boolean online;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Ops have every permission; others only those given with the console line "perm". */
    @Override
    public boolean hasPermission(String permission) {
        return op || server.hasGrant(name, permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    /** Paper/Folia only: the paper jar and Adventure are on the class path then. */
    @Override
    public void kick(Component message) {
        kickPlayer(Folia.plainText(message));
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.folia.entityScheduler(this);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
