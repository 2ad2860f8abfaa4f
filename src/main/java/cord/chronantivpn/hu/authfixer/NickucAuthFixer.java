package cord.chronantivpn.hu.authfixer;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class NickucAuthFixer implements Listener {

    private final KickMethods kickMethods;
    /**
     * Players whose anti-VPN check has already started. It is a concurrent key set because the
     * login, register and disconnect handlers all add to it or remove from it.
     */
    private final Set<ProxiedPlayer> authentications;

    /**
     * Constructor for NickucAuthFixer.
     *
     * @param main The main class of the application.
     * @throws NullPointerException if main or its KickMethods is null.
     */
    public NickucAuthFixer(Main main) {
        // The null check also assigns the final field. ShutdownUtils.shutdown() runs before the
        // exception, so a failed load also shuts the plugin down.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("NickucAuthFixer class failed to load!");
        }
        authentications = ConcurrentHashMap.newKeySet();
    }

    /**
     * Event handler for {@link LoginEvent}.
     *
     * @param event The LoginEvent.
     */
    @EventHandler()
    public void onLogin(LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    /**
     * Event handler for {@link RegisterEvent}.
     *
     * @param event The RegisterEvent.
     */
    @EventHandler()
    public void onRegister(RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    /**
     * Initiates an anti-VPN check if the player is not already in the authentication set.
     *
     * @param user The ProxiedPlayer to be checked and authenticated.
     */
    private void createCheckVPN(ProxiedPlayer user) {
        // add returns false for a player already in the set. A login followed by a register in the
        // same session therefore starts only one check.
        if (authentications.add(user)) {
            kickMethods.handleCheckAntiVPN(user);
        }
    }

    /**
     * Event handler for {@link ServerDisconnectEvent}.
     *
     * @param event The ServerDisconnectEvent.
     */
    @EventHandler()
    public void onQuit(ServerDisconnectEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    /**
     * Removes the specified player from the authentication set.
     *
     * @param user The ProxiedPlayer to be removed.
     */
    private void removeCheckVPN(ProxiedPlayer user) {
        // This runs on every backend server disconnect, not only on leaving the proxy. A later
        // login or register event for the same player then starts a fresh check.
        authentications.remove(user);
    }
}
