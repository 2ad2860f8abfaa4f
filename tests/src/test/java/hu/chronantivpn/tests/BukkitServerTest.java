package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/** Start and stop, login plug-ins, anti-commands, console filter, update check, metrics and Folia on the Bukkit stand-in. */
class BukkitServerTest {

    @Test
    void startWritesDefaultFilesChecksUpdateAndStops() throws Exception {
        try (Host host = Host.bukkit("start", "online")) {
            // Written before start so the update check sees v2.9 against the plug-in's 2.8. The
            // finally block restores v2.8 because every test shares the web directory.
            Files.writeString(Host.WEB.resolve("spigot-version.txt"), "v2.9\n");
            host.start();
            host.await("ChronAntiVPN new version found!");
            host.await("New version: v2.9");
            for (String file : new String[] {"antivpn.yml", "locale/en_US.yml", "customkick.yml", "data/user.yml", "data/uuid.yml"}) {
                assertTrue(Files.exists(host.data.resolve(file)), file);
            }
            host.send("stop");
            host.await("ChronAntiVPN has shutdown successfully!");
            assertTrue(host.exited(20));
        } finally {
            Files.writeString(Host.WEB.resolve("spigot-version.txt"), "v2.8\n");
        }
    }

    @Test
    void updateCheckReportsAnUnstableWebsite() throws Exception {
        try (Host host = Host.bukkit("noupdate")) {
            Host.webOptions();
            Files.delete(Host.WEB.resolve("spigot-version.txt"));
            host.start();
            host.await("The website is in an unstable state: 404");
            host.await("ChronAntiVPN new version not found!");
        } finally {
            Files.writeString(Host.WEB.resolve("spigot-version.txt"), "v2.8\n");
        }
    }

    @Test
    void startGateRefusesAChangedJar() throws Exception {
        try (Host host = Host.bukkit("gate")) {
            // Appending 20 KiB to the jar must make the plug-in refuse to start, so start waits
            // for the refusal text instead of the banner.
            Files.write(host.dir.resolve("plugins/ChronAntiVPN.jar"), new byte[20 * 1024], StandardOpenOption.APPEND);
            host.start("the file size has increased!");
            assertTrue(host.exited(20));
            // Host creates the data folder itself, so only the missing default file shows the
            // refusal.
            assertFalse(Files.exists(host.data.resolve("antivpn.yml")));
        }
    }

    @Test
    void metricsReportReachesBstats() throws Exception {
        try (Host host = Host.bukkit("metrics").start()) {
            String metrics = host.file("metrics.yml");
            assertTrue(metrics.contains("enabled: true") && metrics.contains("serverUuid"), metrics);
            // Extracts the 36-character server UUID, whether quoted or not.
            String uuid = metrics.replaceAll("(?s).*serverUuid: '?([0-9a-f-]{36}).*", "$1");
            long end = System.currentTimeMillis() + 30000;
            while (!Host.webLog().contains(uuid) && System.currentTimeMillis() < end) Thread.sleep(500);
            assertTrue(Host.webLog().matches("(?s).*bStats.org/api/v2/data/bukkit \\{\"serverUUID\":\"" + uuid + "\",\"pluginName\":\"ChronAntiVPN\",\"pluginVersion\":\"2.8\".*"), Host.webLog());
        }
    }

    @Test
    void loginPluginsCheckOncePerSessionAfterLogin() throws Exception {
        for (String login : new String[] {"nlogin", "authme"}) {
            try (Host host = Host.bukkit(login, login).start()) {
                host.send("join Vin 172.20.0.3");
                // Nothing is checked until the login plug-in reports a register or a login.
                host.never("\\[kick Vin\\]", 2000);
                host.send("as Vin register secret secret");
                host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
                host.send("join Ann 172.20.0.2");
                host.send("as Ann login secret");
                host.await("JSON for value '172.20.0.2'");
                // A second login in the same session must trigger no lookup and no port scan.
                host.send("as Ann login secret");
                host.never("JSON for value|Socket", 1000);
            }
        }
    }

    @Test
    void antiCommandsBlacklistPlugmanAndConsoleFilterHidesTheKickEcho() throws Exception {
        try (Host host = Host.bukkit("anticommands").start()) {
            host.send("join Opal 172.20.0.2 localhost op");
            host.send("join Eve 172.20.0.6");
            host.await("Eve.* logged in");
            host.send("as Eve plugman unload ChronAntiVPN");
            host.await("\\[to Eve\\] This command is disabled on the server!");
            host.await("\\[to Opal\\] \\[Notification\\] Eve tried to use /plugman unload chronantivpn");
            host.await("\\[kick Eve\\] \\[ChronAntiVPN\\] This command is disabled!");
            // The kick must not be echoed to the console as a lost connection.
            host.never("lost connection: .*ChronAntiVPN", 1000);
            // The blocked command adds Eve to the blacklist file.
            assertTrue(host.file("data/user.yml").contains("Eve"));
            host.send("as Opal plugman list");
            host.send("as Opal plugman install Foo");
            // The op can use other plugman subcommands without being kicked.
            host.never("\\[kick Opal\\]", 1500);
        }
    }

    @Test
    void foliaSchedulersAndAdventureKick() throws Exception {
        try (Host host = Host.bukkit("folia", "folia").start()) {
            host.send("join Vin 172.20.0.3");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            host.send("join Opal 172.20.0.2 localhost op");
            host.send("as Opal chronantivpn reload");
            host.await("\\[to Opal\\] \\[»\\] ChronAntiVPN 2.8 reloaded successfully!");
        }
    }
}
