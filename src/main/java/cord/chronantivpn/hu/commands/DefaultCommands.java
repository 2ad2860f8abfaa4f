/*
 * Provides the plugin's help and reload command on the BungeeCord proxy. The constructor pulls
 * every dependency from Main. execute requires a base permission before anything else, shows help
 * when no arguments are given, and with a second permission runs the reload off the command
 * thread. Tab completion offers "reload" only to senders holding that second permission.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.TabExecutor;

@SuppressWarnings("all")
public class DefaultCommands extends Command implements TabExecutor {
    private final PluginDescription description;
    private final Boolean online_mode;
    private final CreateConf CreateConf;
    private final CreateUserdata CreateUserdata;
    private final RandomUtils RandomUtils;
    private final TaskUtils TaskUtils;

    /**
    * Initializes commands.
    **/
    public DefaultCommands(Main main, String command, String... aliases) {
        // A null permission means the proxy does not gate this command itself, so the RandomUtils
        // permission checks in execute decide who may use it.
        super(command, null, aliases);
        // The assignments run in short-circuit order, so the first null stops the chain. The
        // shutdown-and-throw branch ensures the constructor never returns with a final field left
        // unset.
        if (main == null
                || (description = main.DESCRIPTION) == null
                || (online_mode = main.ONLINE_MODE) == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (CreateConf = main.getCreateConf()) == null
                || (RandomUtils = main.getRandomUtils()) == null
                || (TaskUtils = main.getTaskUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    /**
    * Executes the command.
    **/
    @SuppressWarnings("deprecation")
    @Override
    public void execute(CommandSender sender, String[] split) {
        // Even plain help needs this permission. The same variable is later reassigned so that the
        // denial message names whichever permission actually failed.
        String checkPermission = "chronantivpn.help";
        if (!RandomUtils.hasPermission(sender, checkPermission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }
        final int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
            return;
        }
        // The subcommand is matched case-insensitively, so "Reload" works. "reload now" has two
        // arguments, which is checked only after the reload permission passes, and it gets the
        // incorrect-command message.
        if (split[0].equalsIgnoreCase("reload")) {
            checkPermission = "chronantivpn.reload";
            if (RandomUtils.hasPermission(sender, checkPermission)) {
                if (checkCommandSize == 1)
                    handleReloadCommand(sender);
                else
                    RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            } else
                RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
        } else
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    /**
    * Handles the reload command.
    **/
    private void handleReloadCommand(CommandSender sender) {
        // The reload work runs asynchronously. Userdata is reloaded first, UUID data only in
        // online mode, and then the userdata is initialized. The success message, showing the
        // plugin version, is sent only when checkValidConf returns true; otherwise nothing is sent
        // from here.
        TaskUtils.runTaskAsynchronously(() -> {
            CreateUserdata.reloadUserdata();
            if (online_mode)
                CreateUserdata.reloadUuiddata();
            CreateUserdata.initializeUserdata();
            if (CreateConf.checkValidConf()) {
                RandomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", description.getVersion()));
            }
        });
    }

    /**
    * Initializes commands auto-TAB.
    **/
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        // Only the first argument is completed. A sender without the reload permission gets an
        // empty list.
        if (split.length == 1) {
            final List<String> subCommands = new ArrayList<>();
            if (RandomUtils.hasPermission(sender, "chronantivpn.reload"))
                subCommands.add("reload");
            return subCommands;
        } else
            return new ArrayList<>();
    }
}
