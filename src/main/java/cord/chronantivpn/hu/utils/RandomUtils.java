package cord.chronantivpn.hu.utils;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.command.ConsoleCommandSender;

public class RandomUtils {
    private final ProxyServer server = ProxyServer.getInstance();

    public void sendUser(CommandSender sender, String text) {
        sender.sendMessage(TextComponent.fromLegacyText(text));
    }

    public void broadcast(String reason) {
        server.getPlayers().forEach(online -> {
            if (hasPermission(online, "chronantivpn.notification")) {
                sendUser(online, reason);
            }
        });
    }

    public boolean hasPermission(Object sender, String text) {
        CommandSender user = (CommandSender) sender;
        return user.hasPermission(text) || user.hasPermission("chronantivpn.*");
    }

    public String getReason(int index, String... split) {
        if (split.length > index && split[index] != null && !split[index].isEmpty()) {
            StringBuilder reasons = new StringBuilder();
            for (int i = index; i < split.length; ++i) {
                reasons.append(split[i]).append(" ");
            }
            return reasons.toString().trim();
        }
        return CacheConf.NO_REASON;
    }

    public String getName(CommandSender sender) {
        return sender instanceof ConsoleCommandSender ? CacheConf.CONSOLE : sender.getName();
    }

    public ProxiedPlayer getUser(String username) {
        return server.getPlayer(username);
    }

    public String getBoolean(Boolean check) {
        return check ? "§2✔" : "§4✘";
    }

    public void sendConsoleError(String text, Exception exception, boolean checkShutdown) {
        if (CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, exception, checkShutdown);
        }
    }

    public void sendError(String text, Exception exception, boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        if (exception != null) {
            exception.printStackTrace();
        }
        if (checkShutdown) {
            ShutdownUtils.shutdown();
        }
    }

    public void sendError(Object user, String text) {
        if (user == null || user instanceof ConsoleCommandSender) {
            ConsoleUtils.sendInfo(text);
        } else {
            sendUser((CommandSender) user, text);
        }
    }

    public void disconnect(ProxiedPlayer user, String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        if (user == null || !user.isConnected()) {
            return;
        }
        user.disconnect(TextComponent.fromLegacyText(CacheConf.CUSTOM_KICK.replace("%reason%", reason)));
    }
}
