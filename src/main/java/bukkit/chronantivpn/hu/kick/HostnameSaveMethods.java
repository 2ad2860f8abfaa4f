/*
 * Remembers each joining player's login hostname and real connection address, captured from
 * PlayerLoginEvent in static maps keyed by the Player, and drops both on PlayerQuitEvent. The
 * static getters hand values out only while the player is online, and they log each value they
 * return.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class HostnameSaveMethods implements Listener {

    private static Main main;
    private static RandomUtils randomUtils;
    private static ConcurrentHashMap<Player, String> hostnames;
    private static ConcurrentHashMap<Player, InetAddress> addresses;

    static {
        // A missing Main or RandomUtils aborts class initialisation before the maps are created.
        if ((main = Main.getInstance()) == null || (randomUtils = main.getRandomUtils()) == null) throw new NullPointerException("RandomUtils class failed to load!");
        hostnames = new ConcurrentHashMap<>();
        addresses = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onConnect(PlayerLoginEvent event) {
        // Both values come from the login event, before the player has joined.
        final Player user = event.getPlayer();
        saveHostname(user, event.getHostname());
        saveAddress(user, event.getRealAddress());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing both entries on quit keeps Player keys from piling up across sessions.
        hostnames.remove(event.getPlayer());
        addresses.remove(event.getPlayer());
    }

    public static String getHostname(final Player user) {
        // Returns null for offline or unrecorded players. A stored value is logged every time it
        // is read.
        if (user != null && user.isOnline()) {
            final String hostname = hostnames.get(user);

            if (hostname != null) randomUtils.sendConsoleError(new StringBuilder("&8[&3»&8] &b'").append(user.getName()).append("' &fhostname: &b").append(hostname).toString(), null, false);
            return hostname;
        }
        return null;
    }

    public void saveHostname(final Player user, final String hostname) {
        // The not-online guard admits only calls made before the player has joined, as from
        // onConnect. Null or empty hostnames are not stored.
        if (user != null && !user.isOnline() && hostname != null && !hostname.isEmpty()) {
            randomUtils.sendConsoleError(new StringBuilder("&8[&3»&8] &fHostname &b'").append(hostname).append("' &ffor value &b'").append(user.getName()).append("' &fretrieved and cache successfully!").toString(), null, false);
            hostnames.put(user, hostname);
        }
    }

    public static InetAddress getAddress(final Player user) {
        if (user != null && user.isOnline()) {
            final InetAddress address = addresses.get(user);
            
            if (address != null) randomUtils.sendConsoleError(new StringBuilder("&8[&3»&8] &b'").append(user.getName()).append("' &freal address: &b").append(address).toString(), null, false);
            return address;
        }
        return null;
    }

    public void saveAddress(final Player user, final InetAddress address) {
        // Same pre-join guard as saveHostname. The log shows the text from getHostAddress, while
        // the map keeps the InetAddress itself.
        if (user != null && !user.isOnline() && address != null) {
            randomUtils.sendConsoleError(
            new StringBuilder("&8[&3»&8] &fRealAddress &b'").append(address.getHostAddress()).append("' &ffor value &b'").append(user.getName()).append("' &fretrieved and cache successfully!").toString(), null, false);
            addresses.put(user, address);
        }
    }
}
