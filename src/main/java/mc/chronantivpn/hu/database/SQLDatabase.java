/*
 * Keeps one MySQL connection over JDBC for a single table of blacklisted players. Each row holds a
 * name, a UUID (the primary key), a comma-separated list of addresses and a reason. If any
 * credential is "none" or connecting fails, the disableDatabase flag is set, and the query methods
 * then return fixed fallback values without using the connection. Most queries come in two forms:
 * a blocking method, and an overload that rejects null arguments, runs the blocking method through
 * PlatformUtils.runTaskAsynchronously, and passes its result to PlatformUtils.callback. On an
 * SQLException, a query prints the trace and calls reconnectDatabase, which replaces the shared
 * connection field from another task.
 */
package mc.chronantivpn.hu.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class SQLDatabase {

    /**
     * Scheduler used for every asynchronous overload and callback; the constructor refuses a null
     * one.
     */
    private final PlatformUtils PlatformUtils;

    /**
     * True whenever there is no usable connection; each query method checks it before touching the
     * connection.
     */
    private boolean disableDatabase;
    /**
     * Shared by all queries and overwritten by initialize, which reconnectDatabase runs on an
     * asynchronous task; it is null whenever the flag above is set.
     */
    private Connection connection;

    public SQLDatabase(final PlatformUtils PlatformUtils,
                       String dbHostname, String dbPort, String dbDatabase, String dbUsername, String dbPassword) {

        this.PlatformUtils = PlatformUtils;

        // Calls ShutdownUtils.shutdown before throwing, so a failed construction also triggers
        // that shutdown rather than only raising the exception.
        if (PlatformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("SQLDatabase class failed to load!");
        }

        // Connects on the calling thread, so the constructor blocks until the connection attempt
        // finishes or fails.
        initialize(dbHostname, dbPort, dbDatabase, dbUsername, dbPassword);
    }

    private void initialize(String dbHostname, String dbPort, String dbDatabase, String dbUsername, String dbPassword) {
        // The literal value "none" in any of the five settings disables the database, even if the
        // other four are valid.
        if (!dbHostname.equals("none") && !dbPort.equals("none") && !dbDatabase.equals("none")
                && !dbUsername.equals("none") && !dbPassword.equals("none")) {

            try {
                final String url = "jdbc:mysql://" + dbHostname + ":" + dbPort + "/" + dbDatabase;
                final Connection connection = DriverManager.getConnection(url, dbUsername, dbPassword);

                if (connection == null || connection.isClosed()) {
                    disableDatabase = true;
                    this.connection = null;
                    ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database start unsuccessful!");
                    return;
                }

                disableDatabase = false;
                this.connection = connection;
                ConsoleUtils.sendInfo("&8[&cDatabase&8] &aChronAntiVPN database has been started successfully!");
            } catch (SQLException ex) {
                // The flag and a null field are set together, so later queries short-circuit
                // instead of using a broken connection.
                disableDatabase = true;
                this.connection = null;
                ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database start unsuccessful!");
                ex.printStackTrace();
            }
        } else {
            disableDatabase = true;
            this.connection = null;
            ConsoleUtils.sendInfo("&8[&cDatabase&8] &eChronAntiVPN database has been disabled!");
        }
    }

    /**
     * The boolean is the result of scheduling the task, not of the reconnect itself, which
     * finishes later.
     */
    public boolean reconnectDatabase() {
        return PlatformUtils.runTaskAsynchronously(() -> {
            // The old connection is captured before initialize overwrites the field. It is closed
            // whenever it existed and the field changed, including when a failed reconnect set the
            // field to null.
            final Connection oldConnection = connection;
            initialize(CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE,
                    CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);
            try {
                if (oldConnection != null && oldConnection != connection) {
                    oldConnection.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Element 0 is "true" or "false"; when it is "true", elements 1 to 4 hold the name, UUID,
     * addresses and reason. Only the name is matched, and since the name is not the key, only the
     * first matching row is returned.
     */
    public String[] getUserdata(String username) {
        if (disableDatabase) {
            return new String[]{"false"};
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {

            statement.setString(1, username);
            final ResultSet result = statement.executeQuery();

            if (result.next()) {
                return new String[]{"true",
                        result.getString("PLAYER_NAME"),
                        result.getString("PLAYER_UUID"),
                        result.getString("PLAYER_ADDRESSES"),
                        result.getString("PLAYER_REASON")};
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // The reconnect runs in the background and this call still returns "false", so a
            // caller cannot tell a database error from a missing player.
            reconnectDatabase();
        }
        return new String[]{"false"};
    }

    /**
     * A null username returns false without scheduling anything, so the consumer is never called.
     */
    public boolean getUserdata(final String username, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if (username == null) {
            return false;
        }

        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getUserdata(username), checkSynchronously));
    }

    /**
     * A row matches on the name, the UUID or any stored address. Unlike getUserdata, a database
     * error is reported as a match, with the error text as the reason.
     */
    public String[] getReason(String username, String uuid, String address) {
        if (disableDatabase) {
            return new String[]{"false", CacheConf.NO_REASON};
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT PLAYER_REASON FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ? OR PLAYER_UUID = ? OR CONCAT(', ', PLAYER_ADDRESSES, ', ') LIKE ?")) {

            statement.setString(1, username);
            statement.setString(2, uuid);
            statement.setString(3, "%, " + address + ", %");
            final ResultSet result = statement.executeQuery();

            if (result.next()) {
                return new String[]{"true", result.getString("PLAYER_REASON")};
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            reconnectDatabase();
            return new String[]{"true", CacheConf.A_DATABASE_ERROR_OCCURRED};
        }
        return new String[]{"false", CacheConf.NO_REASON};
    }

    public boolean getReason(final String username, final String uuid, final String address, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if (username == null || uuid == null || address == null) {
            return false;
        }

        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
    }

    /**
     * Reads the existing address list, by UUID first and then by name, merges in the new address,
     * and upserts the row keyed on UUID.
     */
    public boolean setBlacklist(String username, String uuid, String address, String reason, final boolean checkAddressBlocked) {
        if (disableDatabase) {
            return false;
        }

        try {
            String existingAddresses = "";
            try (PreparedStatement selectStatement = connection.prepareStatement(
                    "SELECT PLAYER_ADDRESSES FROM PLAYER_BLACKLISTED WHERE PLAYER_UUID = ?")) {
                selectStatement.setString(1, uuid);
                final ResultSet resultSet = selectStatement.executeQuery();

                if (resultSet.next()) {
                    existingAddresses = resultSet.getString("PLAYER_ADDRESSES");
                }
            }

            // Falls back to a lookup by name when the UUID has no row or its list is empty. A list
            // found this way under a different UUID is copied into the row for the new UUID.
            if (existingAddresses.isEmpty()) {
                try (PreparedStatement selectUsernameStatement = connection.prepareStatement(
                        "SELECT PLAYER_ADDRESSES FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {
                    selectUsernameStatement.setString(1, username);
                    final ResultSet resultSet = selectUsernameStatement.executeQuery();

                    if (resultSet.next()) {
                        existingAddresses = resultSet.getString("PLAYER_ADDRESSES");
                    }
                }
            }

            if (checkAddressBlocked && !addressExists(existingAddresses, address)) {
                if (!existingAddresses.isEmpty()) {
                    existingAddresses += ", ";
                }
                existingAddresses += address;
            }

            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO PLAYER_BLACKLISTED (PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON) VALUES (?, ?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE PLAYER_ADDRESSES = ?, PLAYER_REASON = ?")) {
                statement.setString(1, username);
                statement.setString(2, uuid);
                statement.setString(3, existingAddresses);
                statement.setString(4, reason);
                statement.setString(5, existingAddresses);
                statement.setString(6, reason);
                statement.executeUpdate();
                return true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            reconnectDatabase();
        }
        return false;
    }

    public boolean setBlacklist(final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (username == null || uuid == null || address == null || reason == null) {
            return false;
        }

        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, setBlacklist(username, uuid, address, reason, checkAddressBlocked), checkSynchronously));
    }

    /**
     * Reports whether any row has this exact name.
     */
    public boolean availableUserdata(String username) {
        if (disableDatabase) {
            return false;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {

            statement.setString(1, username);
            final ResultSet result = statement.executeQuery();

            return result.next();
        } catch (SQLException ex) {
            ex.printStackTrace();
            reconnectDatabase();
        }
        return false;
    }

    public boolean availableUserdata(final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (username == null) {
            return false;
        }

        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, availableUserdata(username), checkSynchronously));
    }

    public String getBlacklist() {
        final List<String> blacklisted = new ArrayList<>();

        if (disableDatabase) {
            // On this path the list is always empty, so the disabled case always yields the "no
            // one is blacklisted" message.
            return blacklisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST :
                    "§3" + String.join("§f, §3", blacklisted) + "§f.";
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT PLAYER_NAME FROM PLAYER_BLACKLISTED")) {

            final ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                blacklisted.add(resultSet.getString("PLAYER_NAME"));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            reconnectDatabase();
            return CacheConf.A_DATABASE_ERROR_OCCURRED;
        }
        // Names "A" and "B" give "§3A§f, §3B§f.", with the § colour codes applied to each name and
        // separator.
        return blacklisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST :
                "§3" + String.join("§f, §3", blacklisted) + "§f.";
    }

    public boolean getBlacklist(final Consumer<String> consumer, final boolean checkSynchronously) {
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getBlacklist(), checkSynchronously));
    }

    /**
     * Deletes every row with this name and returns true only if at least one row was removed.
     */
    public boolean removeBlacklist(String username) {
        if (disableDatabase) {
            return false;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {

            statement.setString(1, username);
            final int rowsAffected = statement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException ex) {
            ex.printStackTrace();
            reconnectDatabase();
        }
        return false;
    }

    public boolean removeBlacklist(final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (username == null) {
            return false;
        }

        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeBlacklist(username), checkSynchronously));
    }

    /**
     * Splits the stored list on ", " and compares trimmed entries exactly; a null or empty list
     * never contains the address.
     */
    private boolean addressExists(final String currentAddresses, final String newAddress) {
        if (currentAddresses == null || currentAddresses.isEmpty()) {
            return false;
        }

        final String[] addressArray = currentAddresses.split(", ");
        for (final String address : addressArray) {
            if (address.trim().equals(newAddress.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Neither the flag nor the field is reset here, so a later query runs against the closed
     * connection, fails, and triggers reconnectDatabase.
     */
    public void closeConnection() {
        if (disableDatabase) {
            ConsoleUtils.sendInfo("&8[&cDatabase&8] &eChronAntiVPN database has been disabled!");
            return;
        }

        try {
            if (connection == null || connection.isClosed()) {
                ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database shutdown was unsuccessful!");
                return;
            }

            ConsoleUtils.sendInfo("&8[&cDatabase&8] &aChronAntiVPN database has been shutdown successfully!");
            connection.close();
        } catch (SQLException ex) {
            ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database shutdown was unsuccessful!");
            ex.printStackTrace();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Reports the flag set by the most recent connection attempt.
     */
    public boolean disableDatabase() {
        return disableDatabase;
    }

    /**
     * Runs SQL text with no bound parameters; createDatabaseTable is its only caller here.
     */
    private void executeUpdate(String table) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(table)) {
            statement.executeUpdate();
        }
    }

    /**
     * Failures are logged but not rethrown and do not trigger a reconnect. Unlike the query
     * methods, it does not check disableDatabase before using the connection.
     */
    private void createDatabaseTable(String table) {
        try {
            executeUpdate(table);
        } catch (SQLException ex) {
            ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN table creation unsuccessful!");
            ex.printStackTrace();
        }
    }

    /**
     * The UUID primary key is what makes the ON DUPLICATE KEY clause in setBlacklist update an
     * existing row instead of inserting a second one.
     */
    public void initializeDatabaseTables() {
        final String createTableSQL =
                "CREATE TABLE IF NOT EXISTS PLAYER_BLACKLISTED (" +
                        "PLAYER_NAME VARCHAR(255) NOT NULL," +
                        "PLAYER_UUID VARCHAR(36) NOT NULL," +
                        "PLAYER_ADDRESSES TEXT NOT NULL," +
                        "PLAYER_REASON TEXT," +
                        "PRIMARY KEY (PLAYER_UUID));";

        createDatabaseTable(createTableSQL);
    }

    public boolean checkDisconnect() {
        // initialize sets the null field and the flag together, so this is true exactly after a
        // failed or disabled connection attempt.
        return connection == null && disableDatabase;
    }
}
