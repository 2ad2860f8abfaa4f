/*
 * Provides a player-only command that checks a single address. It validates the address through
 * IPChecker, then chains a JSON lookup and a socket check through callbacks. Once both have
 * finished, it reports status, country, proxy, VPN and socket results by filling placeholders in
 * cached messages. Tab completion suggests the addresses of online players together with stored
 * addresses, without duplicates.
 */
package cord.chronantivpn.hu.commands;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.command.ConsoleCommandSender;

@SuppressWarnings("all")
public class IPCheckerCommands extends Command implements TabExecutor {
    private final ProxyServer server;
    private final CreateUserdata CreateUserdata;
    private final JsonFetcher JsonFetcher;
    private final SocketFetcher SocketFetcher;
    private final IPChecker IPChecker;
    private final VPNChecker VPNChecker;
    private final RandomUtils RandomUtils;

    /**
    * Initializes commands.
    **/
    public IPCheckerCommands(Main main, String command) {
        // No permission is given to the proxy, so execute performs the checker permission check
        // itself.
        super(command);
        // Same short-circuit chain as the other commands: the first missing dependency shuts the
        // plugin down and throws, so no final field is left unset.
        if (main == null
                || (server = main.SERVER) == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (JsonFetcher = main.getJsonFetcher()) == null
                || (SocketFetcher = main.getSocketFetcher()) == null
                || (IPChecker = main.getIPChecker()) == null
                || (VPNChecker = main.getVPNChecker()) == null
                || (RandomUtils = main.getRandomUtils()) == null) {
           ShutdownUtils.shutdown();
           throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    /**
    * Executes the command.
    **/
    @SuppressWarnings("deprecation")
    @Override
    public void execute(CommandSender sender, String[] split) {
        // The console is rejected before the permission check, because the lookup is meant for
        // players.
        if (sender instanceof ConsoleCommandSender) {
            RandomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE);
            return;
        }
        String checkPermission = "chronantivpn.checker";
        if (!RandomUtils.hasPermission(sender, checkPermission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }
        final int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
            return;
        }
        // Exactly one argument is accepted. Two or more get the incorrect-command message.
        if (checkCommandSize == 1) {
            String address = split[0];
            boolean unresolved = isUnresolved(sender, address);
            if (unresolved) return; else handleAddressCheck(sender, address);
        } else
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    /**
    * Handles receiving an unresolved address.
    **/
    private boolean isUnresolved(CommandSender sender, String address) {
        // Both flags are passed as true. If either returned element is set, the address is treated
        // as unusable and execute stops without sending a message from this class.
        boolean[] unresolved = IPChecker.isUnresolved(sender, address, true, true);
        if (unresolved[0] || unresolved[1]) return true;
        else return false;
    }

    /**
    * Handles the address query.
    **/
    private void handleAddressCheck(CommandSender sender, String address) {
        // The lookup URL is built from the address before the fetch starts. A false return means
        // the fetch could not be started; otherwise handleJsonTasks continues the chain with the
        // received JSON.
        String url = JsonFetcher.getWebsiteUrl(address);
        RandomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
        if (!JsonFetcher.getJson(address, 1, url, Json -> handleJsonTasks(sender, address, Json), true)) {
            RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Json fetch!");
            return;
        }
    }

    /**
    * Handles the socket query.
    **/
    private void handleJsonTasks(CommandSender sender, String address, JsonObject Json) {
        // This runs inside the JSON callback, so the socket check starts only after the JSON has
        // arrived. The JSON object is carried forward for the final report.
        RandomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
        if (!SocketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, Json, checkSocket), true)) {
            RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Socket fetch!");
            return;
        }
    }

    /**
     * Handles data manipulation and sending messages.
    **/
    private void handleSocketTasks(CommandSender sender, String address, JsonObject Json, Boolean checkSocket) {
        // On a failed status only placeholders {0}–{2} are filled, with {2} being the socket
        // result. On success {2} becomes the country result and the socket result moves to {6}.
        Boolean checkStatus = JsonFetcher.checkStatus(Json);
        String status = RandomUtils.getBoolean(checkStatus);
        String socket = RandomUtils.getBoolean(checkSocket);
        if (!checkStatus) {
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", socket));
        } else {
            // The ISO code is computed once and used both for the country check and for
            // placeholder {3}.
            String isocode = VPNChecker.getIsoCode(Json, address);
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", RandomUtils.getBoolean(VPNChecker.checkCOUNTRY(isocode))).replace("{3}", isocode).replace("{4}", RandomUtils.getBoolean(VPNChecker.checkUsePROXY(Json, address))).replace("{5}", RandomUtils.getBoolean(VPNChecker.checkUseVPN(Json, address))).replace("{6}", socket));
        }
    }

    /**
    * Initializes commands auto-TAB.
    **/
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        if (split.length == 1 && RandomUtils.hasPermission(sender, "chronantivpn.checker")) {
            // A HashSet is used so that an address that is both online and stored is suggested
            // only once.
            final Set<String> addresses = new HashSet<>();
            server.getPlayers().forEach(online -> {
                // The InetAddress can be null for an unresolved socket address, so such players
                // are skipped.
                InetAddress address = online.getAddress().getAddress();
                if (address != null)
                    addresses.add(address.getHostAddress());
            });
            // Each element returned by getAddresses is itself a collection and is flattened into
            // the set.
            CreateUserdata.getAddresses().forEach(address -> addresses.addAll(address));
            return addresses;
        } else
            return new ArrayList<>();
    }
}
