// Stand-in for a Bukkit server's launcher: stdout (UTF-8, stderr too), java.util.logging forwarded into log4j as on
// CraftBukkit, server.properties (online-mode, default false), Folia mode when the paper jar is on the class path.
// Kept apart from StandInServer, whose Paper methods can only be resolved in Folia mode.
package hu.chronantivpn.stubs.bukkit;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;

public final class BukkitStandIn {
    private BukkitStandIn() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(out);
        System.setErr(out);
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        forwardJavaLogging();
        Properties properties = new Properties();
        File file = new File("server.properties");
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
        boolean folia;
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }
        Thread.currentThread().setName("Server thread");
        StandInServer server = new StandInServer(Boolean.parseBoolean(properties.getProperty("online-mode", "false").trim()), folia);
        Bukkit.setServer(server);
        server.run();
        System.exit(0);
    }

    /** Plug-in loggers (names without dots) get a "[name] " prefix. */
    private static void forwardJavaLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        Formatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null ? "" : record.getLoggerName();
                String message = formatter.formatMessage(record);
                if (!name.isEmpty() && !name.contains(".")) message = "[" + name + "] " + message;
                int level = record.getLevel().intValue();
                LogManager.getLogger(name).log(level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                        : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN : org.apache.logging.log4j.Level.INFO,
                        message, record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
