package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * This class is the starting point of AntiVPN.
 *
 */
public class AntiVPN implements Listener {

    private final KickMethods kickMethods;

    /**
     * AntiVPN constructor class.
     */
    public AntiVPN(Main main) {
        // The KickMethods instance must already exist. A null one shuts the plugin down before the
        // exception is thrown.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    /**
     * When connecting to the server.
     * @param event event
     */
    @EventHandler
    public void onServerJoinEvent(PlayerJoinEvent event) {
        Player user = event.getPlayer();
        // Every join starts the full check chain, using the player's current name as the username.
        kickMethods.handleCheckAntiVPN(user, user.getName());
    }
}
