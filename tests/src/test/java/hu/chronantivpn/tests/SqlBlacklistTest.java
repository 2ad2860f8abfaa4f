package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The blacklist in MariaDB (with the Database settings) on both hosts, against the database
 * and user that .ci/run makes: chronantivpn / chronantivpn on 127.0.0.1:3306.
 */
class SqlBlacklistTest {

    private static Host database(Host host, String password) throws Exception {
        // The from text must match the default block exactly, including the two-space indentation,
        // or config fails. The port is written as a quoted string.
        return host.config("antivpn.yml", "Hostname: none\n  Port: none\n  Database: none\n  Username: none\n  Password: none",
                "Hostname: 127.0.0.1\n  Port: '3306'\n  Database: chronantivpn\n  Username: chronantivpn\n  Password: " + password);
    }

    private static void sql(String statement) throws Exception {
        // The mariadb client runs with its own default login. A non-zero exit fails the test, and
        // inheritIO shows its output.
        Process process = new ProcessBuilder("mariadb", "-e", statement).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    @Test
    void blacklistCommandsAndJoinGoThroughTheDatabaseOnBothHosts() throws Exception {
        for (String name : new String[] {"sql-bukkit", "sql-bungee"}) {
            // The table is dropped before each host so that both start empty.
            sql("DROP TABLE IF EXISTS chronantivpn.PLAYER_BLACKLISTED");
            Host host = name.equals("sql-bukkit") ? Host.bukkit(name) : Host.bungee(name);
            // The host already exists, so try closes it even if the database setup or start fails.
            try (host) {
                database(host, "chronantivpn").start();
                host.await("database has been started successfully!");
                host.send("blacklist add Joe 172.20.0.6 griefing the spawn");
                host.await("Joe \\(172.20.0.6\\) added to the blacklist: griefing the spawn");
                host.send("blacklist add Tom 172.20.0.5 cheating");
                host.await("Tom \\(172.20.0.5\\) added to the blacklist: cheating");
                host.send("blacklist check Joe");
                host.await("Joe \\([0-9a-f-]{36}\\) address: 172.20.0.6 reason: griefing the spawn");
                host.send("blacklist list");
                // The database returns the names in no fixed order.
                host.await("On the blacklist: (Joe, Tom|Tom, Joe).");
                host.send("blacklist remove Tom");
                host.await("Tom removed from the blacklist.");
                // Tom's address is only a part of Kim's, so it is not on the blacklist
                sql("INSERT INTO chronantivpn.PLAYER_BLACKLISTED VALUES ('Kim', 'kim', '172.20.0.55', 'spamming')");
                // While the database is up, blacklist entries are not written to the file.
                assertFalse(host.file("data/user.yml").contains("Joe"));
                host.send("join Joe 172.20.0.2");
                // Joe is caught by name on a new address, and Zed by Joe's address.
                host.await("\\[kick Joe\\] \\[ChronAntiVPN\\] griefing the spawn");
                host.send("join Zed 172.20.0.6");
                host.await("\\[kick Zed\\] \\[ChronAntiVPN\\] griefing the spawn");
                host.send("join Tom 172.20.0.5");
                host.never("\\[kick Tom\\]", 2000);
            }
        }
    }

    @Test
    void refusedConnectionFallsBackToTheFile() throws Exception {
        try (Host host = database(Host.bukkit("sql-refused"), "wrong").start()) {
            host.await("database start unsuccessful!");
            host.send("blacklist add Joe 172.20.0.6 griefing");
            host.await("Joe \\(172.20.0.6\\) added to the blacklist: griefing");
            // After the failed connection, the entry lands in user.yml instead.
            assertTrue(host.file("data/user.yml").contains("Joe"));
        }
    }
}
