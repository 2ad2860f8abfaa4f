package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The check on join on the Bukkit server stand-in: kick reasons, notices, blacklist, exceptions. */
class BukkitJoinTest {

    @Test
    void vpnProxySocketAndBlacklistKicksWithNotices() throws Exception {
        try (Host host = Host.bukkit("join").config("antivpn.yml", "Url: none", "Url: 'https://discord.com/api/webhooks/1/test'").start()) {
            host.send("join Admin 172.20.0.2 localhost:25565 op");
            host.await("Admin.* logged in");
            host.send("join Vin 172.20.0.3");
            // Both awaits scan from the same send, so the kick and the notice may arrive in either
            // order.
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            // NL and VPN come from the proxycheck data for 172.20.0.3.
            host.await("\\[to Admin\\] \\[Notification\\] Vin was kicked \\(NL\\) mode: VPN");
            host.send("join Pia 172.20.0.4");
            host.await("\\[kick Pia\\] \\[ChronAntiVPN\\] Proxy is blocked on the server!");
            host.send("join Sam 172.20.0.9");
            host.await("\\[kick Sam\\] \\[ChronAntiVPN\\] Your IP address has an open proxy port!");
            // Automatic: the VPN user's name and address are now blacklisted
            host.send("join Vin 172.20.0.8");
            // Vin is caught by name even though he now connects from 172.20.0.8.
            host.await("\\[to Admin\\] \\[Notification\\] Vin is blacklisted and could not connect.");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            // A new name on Vin's address is kicked as well.
            host.send("join Ann 172.20.0.3");
            host.await("\\[kick Ann\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            host.send("join Bo 172.20.0.2");
            host.await("\\[kick Bo\\] \\[ChronAntiVPN\\] Your username is incorrect!");
            host.send("as Admin chronantivpn");
            host.await("\\[to Admin\\] .*/chronantivpn reload");
            host.send("stop");
            assertTrue(host.exited(20));
            // The file is read after the host has exited, so it holds what the plug-in saved.
            assertTrue(host.file("data/user.yml").contains("172.20.0.3"));
            // (?s) lets .* cross line breaks in the log.
            assertTrue(Host.webLog().matches("(?s).*discord.com/api/webhooks/1/test .*\"VPN\".*\"Vin\".*"), Host.webLog());
        }
    }

    @Test
    void limiterCountryWhitelistAndHostname() throws Exception {
        try (Host host = Host.bukkit("limiter")
                .config("antivpn.yml", "Max-count: 3", "Max-count: 2")
                .config("antivpn.yml", "Check: false\n  Isocode: [HU]", "Check: true\n  Isocode: [HU]")
                .config("antivpn.yml", "Server-hostname: []", "Server-hostname: ['172.20.0.1']").start()) {
            host.send("join Opal 172.20.0.2 localhost op");
            host.await("Opal.* logged in");
            host.send("join Dan 172.20.0.5");
            host.await("\\[kick Dan\\] \\[ChronAntiVPN\\] Your country is blocked on the server!");
            // The third field is the hostname the player connected through.
            host.send("join Eve 172.20.0.6 172.20.0.1:25565");
            host.await("\\[kick Eve\\] \\[ChronAntiVPN\\] The hostname 172.20.0.1 is blocked!");
            // Two names on one address stay within Max-count 2.
            for (String name : new String[] {"Ada", "Ben"}) {
                host.send("join " + name + " 172.20.0.8");
                host.await("'" + name + "' hostname");
                Thread.sleep(500);
            }
            host.send("join Cyd 172.20.0.8");
            host.await("\\[kick Cyd\\] \\[ChronAntiVPN\\] Too many connections from this address!");
            host.await("\\[to Opal\\] \\[Notification\\] Too many names on 172.20.0.8: Ada, Ben.");
            host.never("\\[kick (Ada|Ben)\\]", 500);
        }
    }

    @Test
    void switchesLocalhostExceptionAndOrder() throws Exception {
        try (Host host = Host.bukkit("switch")
                .config("antivpn.yml", "Address: false", "Address: true")
                .config("antivpn.yml", "Automatic: true", "Automatic: false")
                .config("antivpn.yml", "Max-count: 3", "Max-count: 1")
                .config("antivpn.yml", "Addresses: []", "Addresses: ['172.20.0.4']").start()) {
            host.send("join Bob 172.20.0.2");
            host.await("'Bob' hostname");
            Thread.sleep(1000);
            host.send("quit Bob");
            // Same name on a new address: with Address set to true, the change is kicked.
            host.send("join Bob 172.20.0.8");
            host.await("\\[kick Bob\\] \\[ChronAntiVPN\\] Your address has changed!");
            // the exception skips the proxy check
            host.send("join Pia 172.20.0.4");
            host.await("Your address 172.20.0.4 is treated as an exception!");
            // the limiter comes before the VPN check: the second name on a VPN address is kicked as excess
            host.send("join Vin 172.20.0.3");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] VPN is blocked on the server!");
            host.send("join Val 172.20.0.3");
            host.await("\\[kick Val\\] \\[ChronAntiVPN\\] Too many connections from this address!");
        }
        try (Host host = Host.bukkit("country-switch")
                .config("antivpn.yml", "Isocode: false", "Isocode: true").start()) {
            host.send("join Cid 172.20.0.2");
            host.await("'Cid' hostname");
            Thread.sleep(1000);
            host.send("quit Cid");
            host.send("join Cid 172.20.0.5");
            host.await("\\[kick Cid\\] \\[ChronAntiVPN\\] Your country has changed!");
        }
        try (Host host = Host.bukkit("localhost").config("antivpn.yml", "Localhost: false", "Localhost: true").start()) {
            host.send("join Lou 127.0.0.1");
            host.send("join Vin 172.20.0.3");
            host.await("\\[kick Vin\\] \\[ChronAntiVPN\\] Your IP address is blacklisted!");
            host.never("\\[kick Lou\\]", 1000);
        }
    }

    @Test
    void customKickRule() throws Exception {
        try (Host host = Host.bukkit("customkick").config("customkick.yml", "Enabled: false", "Enabled: true").start()) {
            host.send("join Fay 172.20.0.5");
            host.await("\\[kick Fay\\] \\[ChronAntiVPN\\] Your country \\(DE\\) is not allowed on this server!");
            host.send("join Gus 172.20.0.2");
            host.never("\\[kick Gus\\]", 2000);
        }
    }
}
