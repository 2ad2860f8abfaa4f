package mc.chronantivpn.hu.utils;

public class ShutdownUtils {
    public static void shutdown() {
        try {
            Class.forName("org.bukkit.Bukkit");
        } catch (ClassNotFoundException ex) {
            cord.chronantivpn.hu.utils.ShutdownUtils.shutdown();
            return;
        }
        bukkit.chronantivpn.hu.utils.ShutdownUtils.shutdown();
    }
}
