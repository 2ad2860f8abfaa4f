/*
 * Blocks plugman commands aimed at this plugin, or at all plugins, and punishes whoever sends
 * them. A matching command is cancelled at once, the sender is told it is disabled, and other
 * players are notified. An asynchronous chain then fetches the UUID and the address, records
 * userdata, and disconnects the sender with the command-disabled reason.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.Arrays;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * This class contains the basic functions of AntiCommands.
 *
 */
public class AntiCommands implements Listener {

    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    /**
     * AntiCommands constructor class.
     */
    public AntiCommands(Main main) {
        // Same null-guard pattern as the other loaders: the first null getter shuts the plugin
        // down and throws.
        if (main == null
                || (createUserdata = main.getCreateUserdata()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    /**
     * When /plugman commands task is initiated.
     * @param event event
     */
    @EventHandler
    public void onAntiCommands(PlayerCommandPreprocessEvent event) {
        Player user = event.getPlayer();
        String command = event.getMessage();
        String username = user.getName();
        // Example: "/plugman unload ChronAntiVPN" lowercases to the tokens "/plugman", "unload"
        // and "chronantivpn", which contain "chronantivpn", so it matches.
        if (checkDisabled(command, "ChronAntiVPN")
                || checkDisabled(command, "all")
                || checkDisabled(command, "*")) {
            randomUtils.sendUser(user, CacheConf.COMMAND_DISABLED_TEXT, false);
            randomUtils.broadcast(CacheConf.ANTI_COMMANDS_NOTIFICATION
                    .replace("%user%", username)
                    .replace("%command%", command.toLowerCase()), false);
            handleUuidTask(user, username);
            // The command is cancelled here, on the event, while the record and the kick happen
            // later in the callbacks.
            event.setCancelled(true);
        }
    }

    private void handleUuidTask(Player user, String username) {
        if (!BukkitUuidFetcher.getOnlineUuid(user,
                uuid -> handleAddressTask(user, username, uuid), true)) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleAddressTask(Player user, String username, String uuid) {
        if (!ipChecker.getHostAddress(user.getAddress(),
                address -> handleBlacklist(user, username, uuid, address,
                        CacheConf.COMMAND_DISABLED_KICK), true)) {
            // If the address lookup cannot start, the player is disconnected without any userdata
            // being recorded.
            randomUtils.disconnect(user, CacheConf.NULL_ADDRESS_DETECTED);
        }
    }

    /**
     * Uses userdataCreate rather than the automatic variant that KickMethods uses.
     */
    private void handleBlacklist(Player user, String username, String uuid, String address, String reason) {
        // DATABASE
        createUserdata.userdataCreate(createUserdata.getUserdata(),
                username, uuid, address, reason, !CacheConf.LOCALHOST);

        // KICK
        randomUtils.disconnect(user, reason);
    }

    private boolean checkDisabled(String command, String disabled) {
        // "plugman" may appear anywhere in the text, not only as the command name, but the target
        // must match a whole space-separated token.
        if (command.toLowerCase().contains("plugman")
                && Arrays.asList(command.toLowerCase().split(" ")).contains(disabled.toLowerCase())) {
            return true;
        }

        return false;
    }
}
