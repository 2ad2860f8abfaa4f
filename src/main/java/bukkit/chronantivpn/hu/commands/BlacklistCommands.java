/*
 * Handles the blacklist command: add <name> <address> [reason words], remove <name>, check <name>
 * and list. Storage goes to the SQL database whenever checkDisconnect is false; otherwise it goes
 * to the userdata file through CreateUserdata. Each private storage helper makes that choice per
 * call. The work is chained through callbacks: the name is validated, the UUID is fetched, and the
 * store reports back to a Consumer that messages the sender. A false return from any starter means
 * the step never began, and an error text is sent instead. Permissions are the help node, then
 * chronantivpn.blacklist.<subcommand>.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class BlacklistCommands implements CommandExecutor {

    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final UuidFetcher uuidFetcher;
    private final SQLDatabase sqlDatabase;

    public BlacklistCommands(Main main) {
        // Every collaborator is taken from Main. If any is null, the shutdown utility is called
        // and the constructor throws, so no final field is left unset.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (ipChecker = main.getIPChecker()) == null || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        String checkPermission = "chronantivpn.blacklist.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP, false);
            return true;
        }

        String subCommand = split[0].toLowerCase();
        // This exact count of two applies only to remove and check. add needs at least three
        // arguments, and list needs exactly one.
        boolean checkCommandCorrect = checkCommandSize == 2;

        checkPermission = "chronantivpn.blacklist." + subCommand;
        // Handle the different command types
        switch (subCommand) {
            case "add":
                // add needs at least the name and the address; any words after those are passed
                // along for the reason.
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize >= 3)) {
                    handleAddCommand(sender, split);
                }
                return true;
            case "remove":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleRemoveCommand(sender, split[1]);
                }
                return true;
            case "check":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleCheckCommand(sender, split[1]);
                }
                return true;
            case "list":
                // list takes no arguments beyond the subcommand itself.
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) {
                    handleListCommand(sender);
                }
                return true;
            default:
                break;
        }
        // Any unknown subcommand ends here without a per-subcommand permission check.
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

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
     * The name is validated first, then the address is classified, and the reason is built before
     * the UUID fetch. That way the callback only captures values that are already fixed.
     */
    private void handleAddCommand(CommandSender sender, String[] split) {
        String name = split[1];
        if (!uuidFetcher.isValidName(sender, name)) {
            return;
        }

        String address = split[2];
        boolean unresolved = isUnresolved(sender, address);
        // getIndex returns 2 for an unresolved address and 3 otherwise. In split, 2 is the
        // address's own position and 3 is the word after it; that index goes with split to
        // getReason.
        int index = getIndex(unresolved);
        String reason = randomUtils.getReason(index, split);

        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        // getOfflineUuid returns false when the fetch could not be started. The lambda receives
        // the UUID when the fetch reports back.
        if (!uuidFetcher.getOfflineUuid(name, true, (uuid) -> handleCreateUuidTasks(sender, name, uuid, address, reason, unresolved), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate UUID fetch!", false);
        }
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // The flags are passed as false, false here, unlike in the address limiter command. Either
        // returned element being true marks the address unresolved.
        boolean[] unresolved = ipChecker.isUnresolved(sender, address, false, false);

        if (unresolved[0] || unresolved[1]) {
            return true;
        }
        return false;
    }

    private int getIndex(boolean unresolved) {
        return unresolved ? 2 : 3;
    }

    private void handleCreateUuidTasks(CommandSender sender, String name, String uuid, String address, String reason, boolean unresolved) {
        // A UUID that UuidFetcher reports as unresolved ends the add with the retrieval-failed
        // message and saves nothing.
        if (!uuidFetcher.isUnresolved(uuid)) {
            // The address is stored as blocked only outside localhost mode and only when it
            // resolved. Otherwise the success message shows CacheConf.UNKNOWN in place of the
            // address.
            boolean checkAddressBlocked = !CacheConf.LOCALHOST && !unresolved;

            if (!userdataCreate(name, uuid, address, reason, checkAddressBlocked, (successful) -> handleCreateSuccessTasks(sender, name, uuid, address, reason, successful, unresolved, checkAddressBlocked), true)) {
                // This covers a store that could not be started. handleCreateSuccessTasks sends
                // the same text when a started store finishes unsuccessfully.
                randomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to blacklist, as the data could not be saved!", false);
            }
            return;
        }

        randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
    }

    private void handleCreateSuccessTasks(CommandSender sender, String name, String uuid, String address, String reason, boolean successful, boolean unresolved, boolean checkAddressBlocked) {
        if (!successful) {
            randomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to blacklist, as the data could not be saved!", false);
            return;
        }

        // Only after a successful save is the named player disconnected with the reason. Then the
        // sender gets the confirmation, and a broadcast names who added them.
        randomUtils.disconnect(randomUtils.getUser(name), reason);
        randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", name).replace("%address%", (checkAddressBlocked ? address : CacheConf.UNKNOWN)).replace("%reason%", reason), false);
        randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", randomUtils.getName(sender)), false);
    }

    /**
     * SQL is used while checkDisconnect is false, with the file store as the fallback. The remove,
     * check and list helpers below follow the same rule.
     */
    private boolean userdataCreate(String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            return sqlDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously);
        }
        return createUserdata.userdataCreate(createUserdata.getUserdata(), username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously);
    }

    /**
     * Removal runs in three chained steps: confirm the name is blacklisted, fetch the UUID, then
     * clear the entry. Each step starts inside the previous step's callback.
     */
    private void handleRemoveCommand(CommandSender sender, String name) {
        if (!uuidFetcher.isValidName(sender, name)) {
            return;
        }

        // One loaded FileConfiguration is carried through every callback, so the lookup and the
        // clear on the file path use the same config object.
        FileConfiguration conf = createUserdata.getUserdata();
        if (!availableUsername(conf, name, (blacklisted) -> handleBlacklistedTasks(conf, sender, name, blacklisted), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Blacklisted fetch!", false);
        }
    }

    private boolean availableUsername(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            return sqlDatabase.availableUserdata(username, consumer, checkSynchronously);
        }
        return createUserdata.availableUserdata(conf, username, consumer, checkSynchronously);
    }

    private void handleBlacklistedTasks(FileConfiguration conf, CommandSender sender, String name, boolean blacklisted) {
        // A name that is not blacklisted stops here, before any UUID fetch.
        if (!blacklisted) {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name), false);
            return;
        }

        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        if (!uuidFetcher.getOfflineUuid(name, true, (uuid) -> handleRemoveUuidTasks(conf, sender, name, uuid), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate UUID fetch!", false);
            return;
        }
    }

    private void handleRemoveUuidTasks(FileConfiguration conf, CommandSender sender, String name, String uuid) {
        // The clear's own callback reports success; a false return here means the deletion never
        // started.
        if (!userdataClear(conf, name, uuid, (successful) -> handleRemoveSuccessTasks(conf, sender, name, uuid, successful), true)) {
            randomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to remove from the blacklist, as the data could not be deleted!", false);
        }
    }

    private void handleRemoveSuccessTasks(FileConfiguration conf, CommandSender sender, String name, String uuid, boolean successful) {
        if (!successful) {
            randomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to remove from the blacklist, as the data could not be deleted!", false);
            return;
        }

        randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", name), false);
        randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", randomUtils.getName(sender)), false);
    }

    private boolean userdataClear(FileConfiguration conf, String username, String uuid, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            // The SQL removal is keyed by username alone. The UUID is used only by the file-based
            // clear.
            return sqlDatabase.removeBlacklist(username, consumer, checkSynchronously);
        }
        return createUserdata.userdataClear(conf, username, uuid, consumer, checkSynchronously);
    }

    private void handleCheckCommand(CommandSender sender, String username) {
        if (!uuidFetcher.isValidName(sender, username)) {
            return;
        }

        // check reads the stored record and answers from it without fetching a UUID.
        if (!getUserdata(username, (userdata) -> handleUserdataTasks(sender, username, userdata), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Userdata fetch!", false);
        }
    }

    private boolean getUserdata(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            return sqlDatabase.getUserdata(username, consumer, checkSynchronously);
        }
        return createUserdata.getUserdata(username, consumer, checkSynchronously);
    }

    private void handleUserdataTasks(CommandSender sender, String username, String[] userdata) {
        // userdata[0] holds the blacklisted flag as text. Boolean.valueOf gives true only for
        // "true" in any case, so null or other text reads as not blacklisted. When true, entries 1
        // to 4 are the username, UUID, address and reason.
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", userdata[3]).replace("%reason%", userdata[4]), false);
            return;
        }

        randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username), false);
    }

    private void handleListCommand(CommandSender sender) {
        // The store supplies the blacklisted names as one string, which is sent in a single
        // ON_THE_BLACKLIST message.
        if (!getBlacklist((blacklisted) -> randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", blacklisted), false), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Blacklist users fetch!", false);
        }
    }

    private boolean getBlacklist(Consumer<String> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.checkDisconnect()) {
            return sqlDatabase.getBlacklist(consumer, checkSynchronously);
        }
        return createUserdata.getBlacklist(consumer, checkSynchronously);
    }
}
