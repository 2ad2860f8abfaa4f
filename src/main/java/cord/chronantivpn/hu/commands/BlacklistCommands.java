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
import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

/**
 * Handles add, remove, check and list for the blacklist. Every subcommand needs
 * chronantivpn.blacklist.help plus chronantivpn.blacklist.<sub>. Data goes to the SQL database
 * while it is connected and to the userdata configuration otherwise. Results arrive through
 * callbacks, and the boolean returns only say whether a task was started.
 */
public class BlacklistCommands extends Command implements TabExecutor {

    private final ProxyServer server;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final SQLDatabase sqlDatabase;
    /**
     * Holds add, remove and check, the subcommands whose second argument is a username. It is used
     * only for tab completion; list takes no argument and is left out.
     */
    private final List<String> subCommands;

    /**
     * Constructs the BlacklistCommands class with the specified parameters.
     *
     * @param main    The main class of the plugin.
     * @param command The name of the command.
     * @param aliases Additional aliases for the command.
     * @throws NullPointerException if any required resource is null.
     */
    public BlacklistCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);

        // Each condition also assigns its final field. The first null stops the chain, shuts the
        // plugin down and throws.
        if (main == null || (server = main.SERVER) == null
            || (createUserdata = main.getCreateUserdata()) == null
            || (ipChecker = main.getIPChecker()) == null
            || (uuidFetcher = main.getUuidFetcher()) == null
            || (randomUtils = main.getRandomUtils()) == null
            || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
        // Initializing the list of supported subcommands
        subCommands = new ArrayList<>();
        subCommands.add("add");
        subCommands.add("remove");
        subCommands.add("check");
    }

    /**
     * Handles command execution based on the provided sender and arguments.
     *
     * @param sender The CommandSender that issued the command.
     * @param split  The arguments of the command.
     */
    @Override
    public void execute(final CommandSender sender, final String[] split) {
        // Required before any subcommand is looked at. Without it, even the help text is refused.
        String checkPermission = "chronantivpn.blacklist.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(
                sender,
                CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace(
                    "%permission%",
                    checkPermission
                )
            );
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
            return;
        }

        String subCommand = split[0].toLowerCase();
        // Used by remove and check, which take exactly one argument. add needs at least two and
        // list needs none.
        final boolean checkCommandCorrect = checkCommandSize == 2;

        checkPermission = "chronantivpn.blacklist." + subCommand;

        switch (subCommand) {
            case "add":
                // Handling the 'add' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize >= 3)) {
                    handleAddCommand(sender, split);
                }
                break;
            case "remove":
                // Handling the 'remove' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    // split[1] exists here because checkCommandCorrect guarantees exactly two
                    // arguments.
                    handleRemoveCommand(sender, split[1]);
                }
                break;
            case "check":
                // Handling the 'check' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleCheckCommand(sender, split[1]);
                }
                break;
            case "list":
                // Handling the 'list' command
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) {
                    handleListCommand(sender);
                }
                break;
            default: // Handling invalid subcommands
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                break;
        }
    }

    /**
     * Check permissions and command validity for a given subcommand.
     *
     * @param sender     The command sender.
     * @param permission The required permission.
     * @param condition  The condition to check for command validity.
     * @return true if permissions and command are valid, false otherwise.
     */
    private boolean checkPermissionAndCommand(
            CommandSender sender,
            String permission,
            boolean condition) {
        // Permission is checked before argument shape. A sender lacking it gets the access message
        // even when the arguments are also wrong.
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(
                sender,
                CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace(
                    "%permission%",
                    permission
                )
            );
            return false;
        }

        if (!condition) {
            randomUtils.sendUser(
                sender,
                CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY
            );
            return false;
        }

        return true;
    }

    /**
     * Handles the 'add' subcommand.
     *
     * @param sender The command sender.
     * @param split  The command arguments.
     */
    private void handleAddCommand(final CommandSender sender, final String[] split) {
        // Retrieving the name from the second argument of the command
        String name = split[1];

        // Check if the provided name is valid
        if (!uuidFetcher.isValidName(sender, name)) {
            return;
        }

        // Retrieving the address and reason from the command arguments
        final String address = split[2];
        // Reached only after the name passed validation. split[2] exists because add requires at
        // least three arguments.
        final boolean unresolved = isUnresolved(sender, address);
        final int index = getIndex(unresolved);
        // The reason is computed before the UUID fetch. It must stay effectively final because the
        // callback lambda captures it.
        String reason = randomUtils.getReason(index, split);

        // Notifying the sender that UUID data retrieval has started
        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);

        // Retrieving the UUID for the specified name
        boolean taskExecuted = uuidFetcher.getOfflineUuid(
            name,
            true,
            uuid -> handleCreateUuidTasks(sender, name, uuid, address, reason, unresolved),
            true
        );
        
        // Handle UUID fetch failure
        if (!taskExecuted) {
            // False means the UUID fetch was not started, so handleCreateUuidTasks is not reached
            // through this call.
            randomUtils.sendUser(
                sender, 
                "§cError! §cFailed to initiate UUID fetch!"
            );
        }
    }

    /**
     * Checks if the provided address is unresolved.
     *
     * @param sender        The command sender.
     * @param address       The IP address to be checked.
     * @return True if the address is unresolved, false otherwise.
     */
    private boolean isUnresolved(CommandSender sender, String address) {
        final boolean[] unresolved = ipChecker.isUnresolved(sender, address, false, false);
        if (unresolved[0] || unresolved[1]) {
            return true;
        }
        return false;
    }

    /**
     * Calculates the index based on the provided boolean value.
     *
     * @param unresolved The boolean value indicating resolution status.
     * @return The calculated index.
     */
    private int getIndex(boolean unresolved) {
        return unresolved ? 2 : 3;
    }

    /**
     * Initiates tasks to create UUID data after retrieval.
     *
     * @param sender      The command sender.
     * @param name        The name for which UUID data is retrieved.
     * @param uuid        The retrieved UUID.
     * @param address     The provided address.
     * @param reason      The provided reason.
     * @param unresolved  Whether the address is unresolved.
     */
    private void handleCreateUuidTasks(
            final CommandSender sender,
            final String name,
            final String uuid,
            final String address,
            final String reason,
            final boolean unresolved) {
        // If the UUID is resolved
        if (!uuidFetcher.isUnresolved(uuid)) {
            // Determine whether to check the blocked address
            final boolean checkAddressBlocked = !CacheConf.LOCALHOST && !unresolved;
            // Attempting to create userdata with the retrieved UUID and other information
            boolean taskExecuted = userdataCreate(
                name,
                uuid,
                address,
                reason,
                checkAddressBlocked,
                successful -> handleCreateSuccessTasks(
                    sender,
                    name,
                    uuid,
                    address,
                    reason,
                    successful,
                    unresolved,
                    checkAddressBlocked
                ),
                true
            );

            // Handle userdata creation failure
            if (!taskExecuted) {
                // Covers a storage task that did not start. A task that starts but fails is
                // reported in handleCreateSuccessTasks with the same text.
                randomUtils.sendUser(
                    sender,
                    "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!"
                );

            }
        } else {
            // Notify the sender if the UUID retrieval was unsuccessful
            randomUtils.sendUser(
                sender,
                CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL
            );
        }
    }

    /**
     * Handles tasks related to successful userdata creation and blacklisting.
     *
     * @param sender              The command sender.
     * @param name                The name associated with the blacklisting.
     * @param uuid                The UUID associated with the blacklisting.
     * @param address             The address associated with the blacklisting.
     * @param reason              The reason provided for the blacklisting.
     * @param successful          Whether the userdata creation was successful.
     * @param unresolved          Whether the address is unresolved.
     * @param checkAddressBlocked Whether to check for blocked addresses during blacklisting.
     */
    private void handleCreateSuccessTasks(
        final CommandSender sender,
        final String name,
        final String uuid,
        final String address,
        final String reason,
        final boolean successful,
        final boolean unresolved,
        final boolean checkAddressBlocked) {
        // Check if the userdata creation was successful
        if (!successful) {
            // A failed save ends here. No one is disconnected and nothing is broadcast.
            randomUtils.sendUser(
                sender, 
                "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!"
            );
            // Past this point the entry is saved. The named player is disconnected first, then the
            // sender is told and everyone else is broadcast to.
            return;
        }

        // Disconnect the blacklisted user and notify the command sender
        randomUtils.disconnect(
            randomUtils.getUser(name),
            reason
        );

        // Sending a confirmation message to the command sender
        randomUtils.sendUser(
            sender,
            CacheConf.ADDED_TO_THE_BLACKLIST.replace(
                "%name%",
                name
            )
            .replace(
                "%address%", 
                (checkAddressBlocked ? address : CacheConf.UNKNOWN)
            )
            .replace(
                "%reason%", 
                reason
            )
        );

        // Broadcasting a message about the blacklisting action
        randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace(
            "%name%", 
            name
        )
        .replace(
            "%sender%", 
            randomUtils.getName(sender)
        ));

    }

    /**
     * Creates a blacklist entry in the database, or in the userdata configuration if the database is disconnected.
     *
     * @param username           The username associated with the user data.
     * @param uuid               The UUID associated with the user data.
     * @param address            The address associated with the user data.
     * @param reason             The reason for the user blacklisting (if applicable).
     * @param checkAddressBlocked Indicates whether to check if the specified address is blocked.
     * @return True if the creation task was started, false otherwise.
     */
    private boolean userdataCreate(
            final String username,
            final String uuid,
            final String address,
            final String reason,
            final boolean checkAddressBlocked,
            final Consumer<Boolean> consumer,
            final boolean checkSynchronously) {
        // The store is chosen on each call. checkSynchronously reaches only the database call,
        // since the configuration path takes no such flag.
        if (!sqlDatabase.checkDisconnect()) {
            // checkAddressBlocked is false in localhost mode or when the address did not resolve.
            // The sender's confirmation then shows CacheConf.UNKNOWN instead of the address.
            return sqlDatabase.setBlacklist(
                username,
                uuid,
                address,
                reason,
                checkAddressBlocked,
                consumer,
                checkSynchronously
            );
        }

        // The configuration path receives the userdata Configuration fetched at this moment.
        return createUserdata.userdataCreate(
            createUserdata.getUserdata(),
            username,
            uuid,
            address,
            reason,
            checkAddressBlocked,
            consumer
        );
    }

    /**
     * Handles the 'remove' subcommand.
     *
     * @param sender   The command sender.
     * @param username The username to be removed from the blacklist.
     */
    private void handleRemoveCommand(final CommandSender sender, final String username) {
        // Check if the provided username is valid
        if (!uuidFetcher.isValidName(sender, username)) {
            return;
        }

        // Fetched once and passed down the callback chain. The blacklist check and the removal
        // therefore work on the same Configuration object.
        final Configuration conf = createUserdata.getUserdata();
        // Proceed with the removal process if the username is in the blacklist
        boolean taskExecuted = availableUsername(
            conf, 
            username,
            blacklisted -> handleBlacklistedTasks(conf, sender, username, blacklisted),
            true
        );

        // Handle available user fetch failure
        if (!taskExecuted) {
            // False means the blacklist lookup was not started, so no UUID fetch or removal
            // follows from this call.
            randomUtils.sendUser(
                sender, 
                "§cError! §cFailed to initiate Blacklisted fetch!"
            );
        }
    }

    /**
     * Handles tasks related to blacklisted usernames.
     *
     * @param sender            The command sender.
     * @param username          The username being checked for blacklisting.
     * @param blacklisted       Indicates whether the username is blacklisted.
     */
    private void handleBlacklistedTasks(
            final Configuration conf,
            final CommandSender sender,
            final String username,
            final boolean blacklisted) {
        // Check if the username is blacklisted
        if (!blacklisted) {
            randomUtils.sendUser(
                sender,
                CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace(
                    "%name%",
                    username
                )
            );
            return;
        }

        // Start the UUID retrieval for the username
        randomUtils.sendUser(
            sender,
            CacheConf.UUID_DATA_RETRIEVAL_STARTED
        );
        
        // Attempt to retrieve the UUID for the username
        boolean taskExecuted = uuidFetcher.getOfflineUuid(
            username,
            true,
            uuid -> handleRemoveUuidTasks(conf, sender, username, uuid),
            true
        );
        
        // Handle UUID fetch failure
        if (!taskExecuted) {
            // Reached only for a blacklisted name. The UUID fetch is what must start before the
            // removal can run.
            randomUtils.sendUser(
                sender, 
                "§cError! §cFailed to initiate UUID fetch!"
            );
        }
    }

    /**
     * Checks whether a username is on the blacklist and passes the result to the consumer.
     *
     * @param conf     The userdata configuration.
     * @param username The username to be checked.
     * @return True if the check task was started, false otherwise.
     */
    private boolean availableUsername(
        final Configuration conf, 
        final String username,
        final Consumer<Boolean> consumer,
        final boolean checkSynchronously) {
        // Each helper calls checkDisconnect() on its own. The existence check and the later
        // removal therefore pick their store independently.
        if (!sqlDatabase.checkDisconnect()) {
            return sqlDatabase.availableUserdata(
                username,
                consumer,
                checkSynchronously
            );
        }
        return createUserdata.availableUserdata(
            conf, 
            username, 
            consumer
        );
    }

    /**
     * Starts the removal of the user data for a specified username and UUID.
     *
     * @param conf     The userdata configuration.
     * @param sender   The command sender.
     * @param username The username associated with the user data to be removed.
     * @param uuid     The UUID associated with the user data to be removed.
     */
    private void handleRemoveUuidTasks(
        final Configuration conf,
        final CommandSender sender,
        final String username,
        final String uuid) {
        // Attempt to remove userdata and handle the result
        boolean taskExecuted = userdataClear(
            conf,
            username,
            uuid,
            successful -> handleRemoveSuccessTasks(conf, sender, username, uuid, successful),
            true
        );

        // Handle userdata removal failure
        if (!taskExecuted) {
            // Covers a removal task that did not start. A started task that fails is reported in
            // handleRemoveSuccessTasks with the same text.
            randomUtils.sendUser(
                sender, 
                "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!"
            );
        }
    }

    /**
     * Handles tasks related to the removal of a username from the userdata configuration.
     *
     * @param conf         The userdata configuration.
     * @param sender       The command sender.
     * @param username     The username being removed.
     * @param uuid         The UUID associated with the username (unused parameter).
     * @param successful   Indicates if the removal was successful.
     */
    private void handleRemoveSuccessTasks(
            final Configuration conf,
            final CommandSender sender,
            final String username,
            final String uuid,
            final boolean successful) {
        // Check if the userdata removal was successful
        if (!successful) {
            randomUtils.sendUser(
                sender, 
                "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!"
            );
            return;
        }

        // Sending a confirmation message to the command sender
        randomUtils.sendUser(
            sender,
            CacheConf.REMOVED_TO_THE_BLACKLIST.replace(
                "%name%",
                username
            )
        );

        // Broadcasting a message about the removal action
        randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace(
            "%name%", 
            username
        )
        .replace(
            "%sender%", 
            randomUtils.getName(sender)
        ));

    }

    /**
     * Clears the userdata for a given username and UUID.
     *
     * @param conf     The configuration to be updated.
     * @param username The username to be cleared.
     * @param uuid     The UUID to be cleared.
     * @return true if the clearing task was started, false otherwise.
     */
    private boolean userdataClear(
        final Configuration conf,
        final String username,
        final String uuid,
        final Consumer<Boolean> consumer,
        final boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            // Database removal is keyed by username alone. The UUID is used only by the
            // configuration path.
            return sqlDatabase.removeBlacklist(
                username,
                consumer,
                checkSynchronously
            );
        }
        return createUserdata.userdataClear(
            conf,
            username,
            uuid,
            consumer
        );
    }

    /**
     * Handles the 'check' subcommand.
     *
     * @param sender   The command sender.
     * @param username The username to be checked.
     */
    private void handleCheckCommand(CommandSender sender, String username) {
        // Check if the provided username is valid
        if (!uuidFetcher.isValidName(sender, username)) {
            return;
        }

        // Retrieve the userdata for the username
        boolean taskExecuted = getUserdata(
            username,
            userdata -> handleUserdataTasks(sender, username, userdata),
            true
        );
        
        // Handle userdata fetch failure
        if (!taskExecuted) {
            randomUtils.sendUser(
                sender, 
                "§cError! §cFailed to initiate Userdata fetch!"
            );
        }
    }

    /**
     * Retrieves user data for the specified username and passes it to the consumer
     * as an array of fields: [boolean, username, UUID, address, reason].
     *
     * @param username The username for which data is retrieved.
     * @return True if the retrieval task was started, false otherwise.
     */
    private boolean getUserdata(
            final String username, 
            final Consumer<String[]> consumer,
            final boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            // The consumer reads index 0 with Boolean.valueOf, so only "true" in any letter case
            // counts as blacklisted. Indices 1 to 4 are read only in that case.
            return sqlDatabase.getUserdata(
                username,
                consumer,
                checkSynchronously
            );
        }
        return createUserdata.getUserdata(
            username,
            consumer
        );
    }

    /**
     * Handles tasks related to user data retrieval and sending appropriate messages to the sender.
     *
     * @param sender   The command sender.
     * @param username The username associated with the user data.
     * @param userdata The user data array containing information about the user.
     */
    private void handleUserdataTasks(
            final CommandSender sender,
            final String username,
            final String[] userdata) {
        // Check if the user is found in the blacklist
        if (Boolean.valueOf(userdata[0])) {
            // Send user data retrieval message
            randomUtils.sendUser(
                sender,
                CacheConf.BLACKLIST_DATA_RETRIEVAL.replace(
                    "%username%", 
                    userdata[1]
                )
                .replace(
                    "%uuid%", 
                    userdata[2]
                )
                .replace(
                    "%address%", 
                    userdata[3]
                )
                .replace(
                    "%reason%", 
                    userdata[4]
                )
            );
        } else {
            // Send a message indicating that the user is not on the blacklist
            randomUtils.sendUser(
                sender,
                CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace(
                    "%name%",
                    username
                )
            );
        }
    }

    /**
     * Handles the 'list' subcommand.
     *
     * @param sender The command sender.
     */
    private void handleListCommand(CommandSender sender) {
        // The consumer receives the list already formatted. It is inserted unchanged for
        // %blacklisted%.
        getBlacklist(
            blacklisted -> {
                // Retrieve and display the formatted list of blacklisted users
                randomUtils.sendUser(
                    sender, 
                    CacheConf.ON_THE_BLACKLIST.replace(
                        "%blacklisted%", 
                        blacklisted
                    )
                );
            },
            true
        );
    }

    /**
     * Retrieves a formatted list of blacklisted users and passes it to the consumer.
     *
     * @param consumer           Receives the formatted list.
     * @param checkSynchronously Passed on to the database query.
     */
    private void getBlacklist(final Consumer<String> consumer, final boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            sqlDatabase.getBlacklist(
                consumer,
                checkSynchronously
            );
        } else {
            createUserdata.getBlacklist(consumer);
        }
    }

    /**
     * Provides tab completion suggestions for the given command arguments.
     *
     * @param sender The command sender.
     * @param split  The command arguments.
     * @return The tab completion suggestions.
     */
    @Override
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
        final int checkCommandSize = split.length;
        // Subcommands offered here are filtered by permission only, not by what has been typed so
        // far.
        if (checkCommandSize == 1) {
            // If the player only typed the command, return the available subcommands
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                subCommands.add("add");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                subCommands.add("remove");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                subCommands.add("check");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                subCommands.add("list");
            }
            return subCommands;
        }

        final String subCommand = split[0];
        // Built from the argument as typed, without lowercasing, unlike the permission used by
        // execute.
        final boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
        
        // The third argument of add is the address. The suggestions are online players' addresses
        // plus stored addresses, with duplicates removed by the set.
        if (checkCommandSize == 3 && subCommand.toLowerCase().equals("add") && checkPermission) {
            final Set<String> addresses = new HashSet<>();
            server.getPlayers().forEach(online -> {
                final InetAddress address = online.getAddress().getAddress();
                // InetSocketAddress.getAddress() returns null for an unresolved socket address, so
                // such a player adds no suggestion.
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });

            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));

            return addresses;
        }

        // The second argument of add, remove or check is a username. The suggestions are online
        // names plus stored usernames.
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission) {
            final Set<String> usernames = new HashSet<>();
            server.getPlayers().forEach(online -> usernames.add(online.getName()));

            createUserdata.getUsernames().forEach(username -> usernames.add(username));

            return usernames;
        }

        // list, unknown subcommands and any other argument position get no suggestions.
        return new ArrayList<>();
    }
}
