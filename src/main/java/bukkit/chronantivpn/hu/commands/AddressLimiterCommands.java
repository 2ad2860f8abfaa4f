/*
 * Handles the address limiter command, whose subcommands list and clear each take one address. A
 * request passes its gates in order: localhost mode refuses it outright, then the sender needs the
 * help permission, then the per-subcommand permission. After that, the address must pass IPChecker
 * and the ADDRESS_LIMITER_CHECK setting before AddressLimiterChecker reports the names tied to it
 * or clears its count. onCommand returns true on every path, so Bukkit never prints the command's
 * usage text.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AddressLimiterCommands implements CommandExecutor {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(Main main) {
        // Each dependency is assigned inside the condition. If any one is null, the shutdown
        // utility runs and construction fails, so the final fields are never left unset.
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null || (ipChecker = main.getIPChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // This check runs before any permission check, so even a fully permitted sender gets the
        // disabled message in localhost mode.
        if (CacheConf.LOCALHOST) {
            randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED, false);
            return true;
        }

        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        // With no arguments, help is shown, and only the help permission is needed for that.
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP, false);
            return true;
        }

        String subCommand = split[0].toLowerCase();
        String address = null;
        // Only exactly two arguments, a subcommand and an address, count as correct. Any other
        // count leaves address null, and checkPermissionAndCommand rejects it before a handler can
        // use it.
        boolean checkCommandCorrect = checkCommandSize == 2;
        if (checkCommandCorrect) {
            address = split[1];
        }

        // The node is built from the lowercased subcommand. For example, "LIST x" needs
        // chronantivpn.addresslimiter.list.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        // Handle the different command types
        switch (subCommand) {
            case "list":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleListCommand(sender, address);
                }
                return true;
            case "clear":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleClearCommand(sender, address);
                }
                return true;
            // Unknown subcommands fall through to the incorrect-command message below without any
            // further permission check.
            default:
                break;
        }
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    /**
     * Permission is tested before the argument condition, so a sender lacking it sees the access
     * message even for malformed input. It returns true only when both tests pass.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return false;
        }
        if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return false;
        }
        return true;
    }


    /**
     * Returns true when the handler must stop. That happens when IPChecker rejects the address
     * (this method sends nothing itself in that case) or when the limiter is disabled in config.
     */
    private boolean checkCommands(CommandSender sender, String address) {
        boolean unresolved = isUnresolved(sender, address);
        if (unresolved) {
            return true;
        }
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED, false);
            return true;
        }
        return false;
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // Both flags are passed as true here, while BlacklistCommands passes false, false. Either
        // returned element being true counts as unresolved.
        boolean[] unresolved = ipChecker.isUnresolved(sender, address, true, true);
        if (unresolved[0] || unresolved[1]) {
            return true;
        }
        return false;
    }

    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // Only addresses the limiter already tracks are listed. Any other address gets
        // ADDRESS_NOT_FOUND, with the address filled in.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            String usernames = addressLimiterChecker.getName(address);
            String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            randomUtils.sendUser(sender, notification, false);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }

    private void handleClearCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // The count is cleared only for a tracked address, so clearing an unknown address reports
        // not found instead of a success.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address), false);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }
}
