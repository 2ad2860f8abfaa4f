package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Handles list and clear for per-address limiter data. Each one needs
 * chronantivpn.addresslimiter.<sub> in addition to the help permission.
 */
public class AddressLimiterCommands extends Command implements TabExecutor {

    private final ProxyServer server;
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    /**
     * Known subcommands. They are used only to validate the first argument during tab completion.
     */
    private final List<String> subCommands;

    /**
     * Constructs an AddressLimiterCommands command with the specified parameters.
     *
     * @param main    The main class of the application.
     * @param command The name of the command.
     * @param aliases Additional aliases for the command.
     * @throws NullPointerException if main or a required dependency is null.
     */
    public AddressLimiterCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);
        if (main == null || (server = main.SERVER) == null
            || (createUserdata = main.getCreateUserdata()) == null
            || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
            || (ipChecker = main.getIPChecker()) == null
            || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
        // Initializing the list of supported subcommands
        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    /**
     * Executes the AddressLimiterCommands with the specified arguments.
     *
     * @param sender The command sender.
     * @param split  The command arguments.
     */
    @Override()
    public void execute(final CommandSender sender, final String[] split) {
        // This is checked before any permission. In localhost mode every sender gets only the
        // disabled message, whether or not they have access.
        if (CacheConf.LOCALHOST) {
            randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED);
            return;
        }

        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP);
            return;
        }

        String subCommand = split[0].toLowerCase();
        String address = null;
        // Exactly one argument after the subcommand is accepted. Otherwise address stays null, but
        // checkPermissionAndCommand then rejects the call, so the handlers never receive a null
        // address.
        final boolean checkCommandCorrect = checkCommandSize == 2;
        if (checkCommandCorrect) {
            address = split[1];
        }

        // The permission is built from the lowercased input, e.g. "LIST" checks
        // chronantivpn.addresslimiter.list. It is unused for unknown subcommands.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        
        switch (subCommand) {
            case "list":
                // Handling the 'list' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleListCommand(sender, address);
                }
                break;
            case "clear":
                // Handling the 'clear' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleClearCommand(sender, address);
                }
                break;
            default:// Handling invalid subcommands
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                break;
        }
    }

    /**
     * Check permissions and command validity for a given subcommand.
     *
     * @param sender      The command sender.
     * @param permission  The required permission.
     * @param condition   The condition to check for command validity.
     * @return true if permissions and command are valid, false otherwise.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        // Permission is checked before argument count. A sender without permission gets the access
        // message even when the arguments are also wrong.
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission));
            return false;
        }

        if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return false;
        }

        return true;
    }

    /**
     * Check if the command should be canceled based on resolution status and configuration settings.
     *
     * @param sender  The command sender.
     * @param address The address to be checked.
     * @return true if the command should be canceled, false otherwise.
     */
    private boolean checkCommands(final CommandSender sender, final String address) {
        // Resolution is tested before the feature switch. An unresolvable address ends the command
        // before ADDRESS_LIMITER_CHECK is even consulted.
        if (isUnresolved(sender, address)) {
            return true;
        }

        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED);
            return true;
        }

        return false;
    }

    /**
     * Check if the IP resolution is unresolved.
     *
     * @param sender  The command sender.
     * @param address The address to be resolved.
     * @return true if the IP resolution is unresolved, false otherwise.
     */
    private boolean isUnresolved(CommandSender sender, String address) {
        final boolean[] unresolved = ipChecker.isUnresolved(sender, address, true, true);
        // Either flag being set means the address counts as unresolved.
        if (unresolved[0] || unresolved[1]) {
            return true;
        }
        return false;
    }

    /**
     * Handles the 'list' subcommand.
     *
     * @param sender  The command sender.
     * @param address The address to be listed.
     */
    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // Checking if the address is in the addressLimiterChecker
        if (addressLimiterChecker.checkContainsAddress(address)) {
            final String usernames = addressLimiterChecker.getName(address);
            final String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            randomUtils.sendUser(sender, notification);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    /**
     * Handles the 'clear' subcommand.
     *
     * @param sender  The command sender.
     * @param address The address to be cleared.
     */
    private void handleClearCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // Checking if the address is in the addressLimiterChecker
        if (addressLimiterChecker.checkContainsAddress(address)) {
            // Reached only for an address the limiter already holds. An unknown address gets
            // ADDRESS_NOT_FOUND and nothing is changed.
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    /**
     * Provides tab completion suggestions for the given command arguments.
     *
     * @param sender The command sender.
     * @param split  The command arguments.
     * @return The tab completion suggestions.
     */
    @Override()
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
        final int checkCommandSize = split.length;
        // Subcommands offered here are filtered by permission only, not by what has been typed so
        // far.
        if (checkCommandSize == 1) {
            // If the player only typed the command, return the available subcommands
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                subCommands.add("list");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                subCommands.add("clear");
            }
            return subCommands;
        }

        // Handle the second argument (the IP address) for the command
        String subCommand = split[0];
        // For the address argument, the suggestions are online players' addresses plus every
        // stored address. The set removes duplicates between the two sources.
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand)) {
            final Set<String> addresses = new HashSet<>();
            server.getPlayers().forEach(online -> {
                final InetAddress inetAddress = online.getAddress().getAddress();
                // InetSocketAddress.getAddress() returns null for an unresolved socket address, so
                // such a player adds no suggestion.
                if (inetAddress != null) {
                    addresses.add(inetAddress.getHostAddress());
                }
            });

            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));

            return addresses;
        }

        // Return an empty list for other cases
        return new ArrayList<>();
    }
}
