/*
 * Runs the anti-VPN check when the AuthMe plugin reports a login or a registration, at most once
 * per online session. Each checked player goes into the authentications set, and onQuit removes
 * them so their next session is checked again. The constructor needs Main and its kick methods; if
 * either is missing it calls the shutdown utility and throws.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AuthMeFixer implements Listener {

    private final KickMethods kickMethods;
    /**
     * Players checked since they joined. An entry is added right after the check and removed when
     * the player quits.
     */
    private final Set<Player> authentications;

    public AuthMeFixer(Main main) {
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AuthMeFixer class failed to load!");
        }
        authentications = new HashSet<>();
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onRegister(RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(Player user) {
        // Players already in the set are skipped, so repeated login or register events in one
        // session trigger one check.
        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user, user.getName());
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    private void removeCheckVPN(Player user) {
        authentications.remove(user);
    }
}
