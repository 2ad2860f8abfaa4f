package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class IPCheckerCommands implements CommandExecutor {

    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;

    public IPCheckerCommands(Main main) {
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
                || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        if (sender instanceof ConsoleCommandSender) {
            randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return true;
        }

        String checkPermission = "chronantivpn.checker";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.CHECKER_HELP, false);
        } else if (checkCommandSize != 1) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        } else {
            String address = split[0];
            boolean[] unresolved = ipChecker.isUnresolved(sender, address, true, true);
            if (!unresolved[0] && !unresolved[1]) {
                handleAddressCheck(sender, address);
            }
        }
        return true;
    }

    private void handleAddressCheck(CommandSender sender, String address) {
        randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED, false);
        if (!jsonFetcher.getJson(address, 1, jsonFetcher.getWebsiteUrl(address), json -> handleJsonTasks(sender, address, json), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Json fetch!", false);
        }
    }

    private void handleJsonTasks(CommandSender sender, String address, JsonObject json) {
        randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED, false);
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, json, checkSocket), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Socket fetch!", false);
        }
    }

    private void handleSocketTasks(CommandSender sender, String address, JsonObject json, Boolean checkSocket) {
        boolean checkStatus = jsonFetcher.checkStatus(json);
        String status = randomUtils.getBoolean(checkStatus);
        String socket = randomUtils.getBoolean(checkSocket);
        if (!checkStatus) {
            randomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", socket), false);
        } else {
            String isocode = vpnChecker.getIsoCode(json, address);
            randomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", randomUtils.getBoolean(vpnChecker.checkCOUNTRY(isocode))).replace("{3}", isocode)
                    .replace("{4}", randomUtils.getBoolean(vpnChecker.checkUsePROXY(json, address))).replace("{5}", randomUtils.getBoolean(vpnChecker.checkUseVPN(json, address))).replace("{6}", socket), false);
        }
    }
}
