// Stand-in for the AuthMe plug-in: /login and /register (any password is accepted) fire fr.xephi.authme.events.LoginEvent
// and RegisterEvent for the player who types them.
package hu.chronantivpn.stubs.authme;

import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AuthMeStandIn extends JavaPlugin implements CommandExecutor {
    @Override
    public void onEnable() {
        getCommand("login").setExecutor(this);
        getCommand("register").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use /" + label + ".");
            return true;
        }
        if (args.length == 0) return false;
        Player player = (Player) sender;
        boolean login = command.getName().equals("login");
        getServer().getPluginManager().callEvent(login ? new LoginEvent(player) : new RegisterEvent(player));
        player.sendMessage(login ? "Logged in." : "Registered.");
        return true;
    }
}
