package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The jobs on the BungeeCord proxy stand-in, through the proxy API's own plug-in manager. */
class BungeeTest {

    @Test
    void startJoinChecksAndStop() throws Exception {
        try (Host host = Host.bungee("bungee-join")
                .config("antivpn.yml", "Url: none", "Url: 'https://discord.com/api/webhooks/2/proxy'")
                .config("antivpn.yml", "Max-count: 3", "Max-count: 1").start()) {
            for (String file : new String[] {"antivpn.yml", "locale/en_US.yml", "customkick.yml", "data/user.yml", "metrics.yml"}) {
                assertTrue(Files.exists(host.data.resolve(file)), file);
            }
            host.send("join Admin 172.20.0.2 localhost op");
            // Waits for Admin's address lookup before the next join.
            host.await("'172.20.0.2'");
            host.send("join Vin 172.20.0.3");
            host.await("\\[to Admin\\] \\[Notification\\] Vin was kicked \\(NL\\) mode: VPN");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            host.send("join Pia 172.20.0.4");
            host.await("\\[kick Pia\\] \\[ChronAntiVPN\\] Proxy is blocked on the server!");
            host.send("join Sam 172.20.0.9");
            host.await("\\[kick Sam\\] \\[ChronAntiVPN\\] Your IP address has an open proxy port!");
            // Val reuses Vin's address and gets the VPN message, not the limiter one.
            host.send("join Val 172.20.0.3");
            host.await("\\[kick Val\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            host.send("join Ann 172.20.0.2");
            // With Max-count 1, Ann is one name too many on Admin's 172.20.0.2.
            host.await("\\[kick Ann\\] \\[ChronAntiVPN\\] Too many connections from this address!");
            host.send("join Bo 172.20.0.6");
            host.await("\\[kick Bo\\] \\[ChronAntiVPN\\] Your username is incorrect!");
            // The log is read once rather than polled, so the webhook request is given time to
            // arrive.
            Thread.sleep(500);
            // PROXY is the mode recorded for Pia's kick.
            assertTrue(Host.webLog().matches("(?s).*discord.com/api/webhooks/2/proxy .*\"PROXY\".*\"Pia\".*"), Host.webLog());
            host.send("stop");
            host.await("ChronAntiVPN has shutdown successfully!");
            assertTrue(host.exited(20));
            assertTrue(host.file("data/user.yml").contains("172.20.0.3"));
        }
    }

    @Test
    void commandsAndTabCompletion() throws Exception {
        try (Host host = Host.bungee("bungee-commands").config("customkick.yml", "Enabled: false", "Enabled: true").start()) {
            host.send("join Admin 172.20.0.2 localhost op");
            host.send("join Joe 172.20.0.6");
            host.await("'172.20.0.6'");
            Thread.sleep(1000);
            // antivpn, cantivpn, alimiter, bl and blist are aliases. Joe joined without op and
            // lacks chronantivpn.help.
            host.send("as Joe antivpn");
            host.await("\\[to Joe\\] You do not have access to this command! \\(chronantivpn.help\\)");
            host.send("as Admin cantivpn reload");
            host.await("\\[to Admin\\] \\[»\\] ChronAntiVPN 2.8 reloaded successfully!");
            host.send("as Admin limiter list 172.20.0.6");
            host.await("\\[to Admin\\] \\[Notification\\] Too many names on 172.20.0.6: Joe.");
            host.send("as Admin alimiter clear 172.20.0.6");
            host.await("\\[to Admin\\] \\[»\\] Address data cleared: 172.20.0.6");
            host.send("checker 172.20.0.2");
            // checker accepts only a player as the sender.
            host.await("You cannot send this command from the console!");
            host.send("as Admin checker 172.20.0.9");
            host.await("\\[to Admin\\] \\[»\\] 172.20.0.9 status: ✔ country blocked: ✘ \\(HU\\) proxy: ✘ VPN: ✘ open port: ✔");
            host.send("as Admin bl add Joe 172.20.0.6 griefing");
            // Adding an online player kicks him with the given reason.
            host.await("\\[kick Joe\\] \\[ChronAntiVPN\\] griefing");
            host.await("\\[to Admin\\] \\[»\\] Joe \\(172.20.0.6\\) added to the blacklist: griefing");
            host.send("blist check Joe");
            host.await("Joe \\([0-9a-f-]{36}\\) address: 172.20.0.6 reason: griefing");
            host.send("blacklist list");
            host.await("On the blacklist: Joe.");
            host.send("blacklist remove Joe");
            host.await("Joe removed from the blacklist.");
            // The trailing space requests completions for the first argument.
            host.send("tab as Admin blacklist ");
            host.await("\\[tab\\] \\[add, remove, check, list\\]");
            host.send("tab as Admin chronantivpn ");
            host.await("\\[tab\\] \\[reload\\]");
            // the custom kick rule: only HU may join
            host.send("join Fay 172.20.0.5");
            host.await("\\[kick Fay\\] \\[ChronAntiVPN\\] Your country \\(DE\\) is not allowed on this server!");
        }
    }

    @Test
    void nLoginOnlineModeUpdateAndMetrics() throws Exception {
        try (Host host = Host.bungee("bungee-nlogin", "nlogin", "online").start()) {
            host.send("join Vin 172.20.0.3");
            // As on Bukkit, the check waits for the login plug-in.
            host.never("\\[kick Vin\\]", 2000);
            host.send("as Vin login secret");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            // Sent from the console, not as a player.
            host.send("blacklist add Notch 172.20.0.5 testing");
            host.await("Notch \\(172.20.0.5\\) added to the blacklist: testing");
            // The UUID is stored as 32 hex digits without dashes.
            assertTrue(host.file("data/uuid.yml").contains("9ce862bf60cc475ea973adb48e7d48b3"), host.file("data/uuid.yml"));
            String uuid = host.file("metrics.yml").replaceAll("(?s).*serverUuid: '?([0-9a-f-]{36}).*", "$1");
            long end = System.currentTimeMillis() + 30000;
            while (!Host.webLog().contains(uuid) && System.currentTimeMillis() < end) Thread.sleep(500);
            // Same report path as on Bukkit, with bungeecord as the platform.
            assertTrue(Host.webLog().contains("bStats.org/api/v2/data/bungeecord {\"serverUUID\":\"" + uuid + "\""), Host.webLog());
        }
    }
}
