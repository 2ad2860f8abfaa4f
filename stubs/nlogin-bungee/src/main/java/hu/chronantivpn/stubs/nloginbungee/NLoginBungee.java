// Stand-in for the nLogin plug-in on BungeeCord: /login and /register accept any password and fire
// nLogin's LoginEvent / RegisterEvent for the player who types them.
package hu.chronantivpn.stubs.nloginbungee;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public class NLoginBungee extends Plugin {
    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new Command("login", null, "l") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                if (check(sender)) {
                    sender.sendMessage("Successfully logged in.");
                    getProxy().getPluginManager().callEvent(new LoginEvent((ProxiedPlayer) sender));
                }
            }
        });
        getProxy().getPluginManager().registerCommand(this, new Command("register", null, "reg") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                if (check(sender)) {
                    sender.sendMessage("Successfully registered.");
                    getProxy().getPluginManager().callEvent(new RegisterEvent((ProxiedPlayer) sender));
                }
            }
        });
    }

    private static boolean check(CommandSender sender) {
        if (sender instanceof ProxiedPlayer) return true;
        sender.sendMessage("Only players can use this command.");
        return false;
    }
}
