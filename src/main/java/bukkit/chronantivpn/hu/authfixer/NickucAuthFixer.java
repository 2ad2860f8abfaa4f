/*
 * Runs the anti-VPN check when the nickuc login API fires a login or register event, at most once
 * per online session. Checked players are kept in the authentications set until PlayerQuitEvent
 * removes them, so a rejoin is checked again. If Main or its kick methods are missing, the
 * constructor calls the shutdown utility and throws instead of leaving a final field null.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.nickuc.login.api.event.bukkit.auth.LoginEvent;
import com.nickuc.login.api.event.bukkit.auth.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class NickucAuthFixer implements Listener {

    private final KickMethods kickMethods;
    /**
     * Players checked this session. It is filled in createCheckVPN and cleared for a player on
     * quit.
     */
    private final Set<Player> authentications;

    public NickucAuthFixer(Main main) {
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("NickucAuthFixer class failed to load!");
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
        // The contains test comes before the check and the add comes after it, so duplicate events
        // for an online player cause no second check.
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
