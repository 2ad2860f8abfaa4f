package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The commands and their tab completion on the Bukkit server stand-in. */
class BukkitCommandsTest {

    @Test
    void commandsWithHelpRefusalsAndTabCompletion() throws Exception {
        try (Host host = Host.bukkit("commands").start()) {
            host.send("join Opal 172.20.0.2 localhost op");
            host.await("Opal.* logged in");
            host.send("join Joe 172.20.0.6");
            host.await("'Joe' hostname");
            // Joe's join has to be handled before any command about him is sent.
            Thread.sleep(1000);

            // /chronantivpn
            host.send("as Joe cantivpn");
            host.await("\\[to Joe\\] You do not have access to this command! \\(chronantivpn.help\\)");
            // An argument after "reload" makes the usage invalid instead of being ignored.
            host.send("as Opal antivpn reload now");
            host.await("\\[to Opal\\] You entered the command incorrectly!");
            host.send("as Opal chronantivpn reload");
            host.await("\\[to Opal\\] \\[»\\] ChronAntiVPN 2.8 reloaded successfully!");

            // /addresslimiter
            host.send("as Opal limiter list 172.20.0.6");
            host.await("\\[to Opal\\] \\[Notification\\] Too many names on 172.20.0.6: Joe.");
            host.send("as Opal alimiter clear 172.20.0.6");
            host.await("\\[to Opal\\] \\[»\\] Address data cleared: 172.20.0.6");
            // Clearing drops the whole address entry, so listing it again reports it as not found.
            host.send("as Opal addresslimiter list 172.20.0.6");
            host.await("\\[to Opal\\] Address not found: 172.20.0.6");
            // Private (local) addresses are refused before any lookup.
            host.send("as Opal addresslimiter list 10.0.0.1");
            host.await("\\[to Opal\\] Local IP addresses are banned!");
            host.send("as Joe addresslimiter clear 172.20.0.6");
            host.await("\\[to Joe\\] You do not have access to this command! \\(chronantivpn.addresslimiter.help\\)");

            // /checker
            host.send("checker 172.20.0.2");
            host.await("You cannot send this command from the console!");
            host.send("as Opal checker 172.20.0.3");
            host.await("\\[to Opal\\] \\[»\\] 172.20.0.3 status: ✔ country blocked: ✘ \\(NL\\) proxy: ✘ VPN: ✔ open port: ✘");
            host.send("as Opal checker 172.20.0.9");
            host.await("\\[to Opal\\] \\[»\\] 172.20.0.9 status: ✔ country blocked: ✘ \\(HU\\) proxy: ✘ VPN: ✘ open port: ✔");
            host.send("as Opal checker 172.20.0.7");
            host.await("\\[to Opal\\] \\[»\\] 172.20.0.7 status: ✘ open port: ✘");
            // "1.2.3" has three sections, one short of the four required.
            host.send("as Opal checker 1.2.3");
            host.await("\\[to Opal\\] The IP address must have four sections!");
            host.send("as Opal checker 172.20.0.300");
            host.await("\\[to Opal\\] The IP address sections must be between 0 and 255!");
            host.send("as Opal checker 1.2.3.x");
            host.await("\\[to Opal\\] The IP address must consist of numbers!");
            host.send("as Opal checker 1.2.3.");
            host.await("\\[to Opal\\] The IP address cannot end with a dot!");
            host.send("as Opal checker 7.7.7.7");
            host.await("\\[to Opal\\] This IP address is banned!");
            host.send("as Opal checker 192.0.2.1");
            host.await("\\[to Opal\\] Test IP addresses are banned!");

            // /blacklist in data/user.yml
            host.send("as Opal blacklist list");
            host.await("\\[to Opal\\] \\[»\\] On the blacklist: no one.");
            // Blacklisting an online player kicks him with the reason first. Only after that does
            // the sender get the confirmation.
            host.send("as Opal blist add Joe 172.20.0.6 griefing the spawn");
            host.await("\\[kick Joe\\] \\[ChronAntiVPN\\] griefing the spawn");
            host.await("\\[to Opal\\] \\[»\\] Joe \\(172.20.0.6\\) added to the blacklist: griefing the spawn");
            // Sent from the console. Tom has never joined, so his address shows as Unknown.
            host.send("blacklist add Tom cheating");
            host.await("\\[»\\] Tom \\(Unknown\\) added to the blacklist: cheating");
            host.send("as Opal bl check Joe");
            host.await("\\[to Opal\\] \\[»\\] Joe \\([0-9a-f-]{36}\\) address: 172.20.0.6 reason: griefing the spawn");
            host.send("as Opal blacklist list");
            host.await("\\[to Opal\\] \\[»\\] On the blacklist: Joe, Tom.");
            host.send("as Opal blacklist remove Tom");
            host.await("\\[to Opal\\] \\[»\\] Tom removed from the blacklist.");
            // A second removal of the same name is an error, not a silent success.
            host.send("as Opal blacklist remove Tom");
            host.await("\\[to Opal\\] Tom is not on the blacklist!");
            // "x!" is only 2 characters, so the length rule fails before the character rule is
            // reached. "Bad-Name" has 8 characters and fails only on the hyphen.
            host.send("as Opal blacklist add x! 1.1.1.1");
            host.await("\\[to Opal\\] The username must be 3 to 16 characters long!");
            host.send("as Opal blacklist add Bad-Name 1.1.1.1");
            host.await("\\[to Opal\\] The username cannot contain special characters!");
            host.send("as Opal blacklist add");
            host.await("\\[to Opal\\] You entered the command incorrectly!");
            // The blacklist is saved to disk: Joe stays in the file and the removed Tom is gone.
            String userdata = host.file("data/user.yml");
            assertTrue(userdata.contains("Joe"), userdata);
            assertFalse(userdata.contains("Tom"), userdata);

            // tab completion
            host.send("tab as Opal blacklist ");
            host.await("\\[tab Opal\\] \\[add, remove, check, list\\]");
            // Removal completes names that are on the blacklist.
            host.send("tab as Opal blacklist remove ");
            host.await("\\[tab Opal\\] .*Joe");
            host.send("tab as Opal chronantivpn ");
            host.await("\\[tab Opal\\] \\[reload\\]");
            host.send("tab as Opal addresslimiter list ");
            host.await("\\[tab Opal\\] .*172.20.0.2");
            host.send("tab as Opal checker ");
            host.await("\\[tab Opal\\] .*172.20.0.2");
        }
    }

    @Test
    void onlineModeBlacklistUsesMojangUuids() throws Exception {
        // In online mode the UUID comes from the Mojang lookup, not from the name.
        try (Host host = Host.bukkit("online", "online").start()) {
            host.send("blacklist add Notch 172.20.0.5 testing");
            host.await("Notch \\(172.20.0.5\\) added to the blacklist: testing");
            host.send("blacklist check Notch");
            host.await("Notch \\(9ce862bf-60cc-475e-a973-adb48e7d48b3\\) address");
            // uuid.yml keeps the id without dashes.
            assertTrue(host.file("data/uuid.yml").contains("9ce862bf60cc475ea973adb48e7d48b3"), host.file("data/uuid.yml"));
        }
    }
}
