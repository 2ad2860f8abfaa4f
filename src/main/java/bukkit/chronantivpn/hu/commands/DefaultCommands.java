package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class DefaultCommands implements CommandExecutor {

    private final PluginDescriptionFile description;
    private final Boolean onlineMode;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(Main main) {
        if (main == null || (description = main.DESCRIPTION) == null || (onlineMode = main.ONLINE_MODE) == null || (createConf = main.getCreateConf()) == null
                || (createUserdata = main.getCreateUserdata()) == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP, false);
            return true;
        }

        if (!split[0].equalsIgnoreCase("reload")) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return true;
        }

        checkPermission = "chronantivpn.reload";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
        } else if (checkCommandSize != 1) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        } else {
            handleReloadCommand(sender);
        }
        return true;
    }

    private void handleReloadCommand(CommandSender sender) {
        taskUtils.runTaskAsynchronously(() -> {
            createUserdata.reloadUserdata();
            if (onlineMode) {
                createUserdata.reloadUuiddata();
            }
            createUserdata.initializeUserdata();
            if (createConf.checkValidConf()) {
                randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", description.getVersion()), true);
            }
        });
    }
}
