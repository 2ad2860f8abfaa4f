package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class AntiVPN implements Listener {

    private final KickMethods kickMethods;

    public AntiVPN(Main main) {
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        kickMethods.handleCheckAntiVPN(event.getPlayer());
    }
}
