package cord.chronantivpn.hu.utils;

import net.md_5.bungee.api.ProxyServer;

public class ShutdownUtils {
    public static void shutdown() {
        ProxyServer.getInstance().stop();
    }
}
