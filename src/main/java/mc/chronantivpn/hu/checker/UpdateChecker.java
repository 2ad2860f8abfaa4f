/*
 * Fetches the latest version string for a resource from the Spigot update endpoint and compares it
 * with the running version. getVersionChecker builds the URL and calls the async getNewVersion.
 * That method runs the blocking getNewVersion through PlatformUtils and passes the result to a
 * callback. The blocking version opens the connection through JsonFetcher, checks the response
 * code and reads the first token of the body. Handled failures are reported through
 * PlatformUtils.sendError and yield UNKNOWN instead of throwing.
 */
package mc.chronantivpn.hu.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.function.Consumer;

import static mc.chronantivpn.hu.createconf.CacheConf.*;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class UpdateChecker {

    private final PlatformUtils platformUtils;
    private final JsonFetcher jsonFetcher;

    public UpdateChecker(PlatformUtils platformUtils, JsonFetcher jsonFetcher) {
        this.platformUtils = platformUtils;
        this.jsonFetcher = jsonFetcher;
        if (this.platformUtils == null || this.jsonFetcher == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("UpdateChecker class failed to load!");
        }
    }

    /*
     *   Update
     */

    public String getWebsiteUrl(int resourceId) {
        return "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId;
    }

    public boolean getNewVersion(String url, Consumer<String> callback) {
        if (url != null) {
            // Passes true as the flag that IPChecker leaves to its caller.
            return this.platformUtils.runTaskAsynchronously(() ->
                    this.platformUtils.callback(callback, this.getNewVersion(url), true));
        }
        // A null URL schedules nothing and returns false, so the callback never runs.
        return false;
    }

    public String getNewVersion(String url) {
        URL requestUrl = this.jsonFetcher.getUrl(url);
        if (requestUrl == null) {
            return UNKNOWN;
        }

        HttpURLConnection connection = this.jsonFetcher.openConnection(requestUrl);
        if (connection == null) {
            return UNKNOWN;
        }

        try {
            int code = connection.getResponseCode();

            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (code <= -1) {
                this.platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!");
                return UNKNOWN;
            }

            if (code == HttpURLConnection.HTTP_OK) {
                return this.handleResponse(connection);
            } else {
                platformUtils.sendError("&cError! &cThe website is in an unstable state: &5" + code);
                return UNKNOWN;
            }

        } catch (IOException ex) {
            this.platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!", ex);
            return UNKNOWN;
        } finally {
            // Runs after every return inside the try, including the early UNKNOWN returns.
            this.jsonFetcher.closeConnection(connection);
        }
    }

    private String handleResponse(HttpURLConnection connection) {
        // Resources close in reverse order, scanner first and then the stream.
        try (InputStream stream = connection.getInputStream(); Scanner scanner = new Scanner(stream)) {

            if (stream != null && scanner != null) {
                if (scanner.hasNext()) {
                    // Only the first whitespace-delimited token is used, e.g. a body "v1.2.0 beta"
                    // yields "v1.2.0".
                    String version = scanner.next();
                    if (version != null) {
                        return version;
                    } else {
                        platformUtils.sendError("&cError! &cThe retrieved version number is null!");
                        return UNKNOWN;
                    }
                } else {
                    platformUtils.sendError("&cError! &cNext text not found!");
                    return UNKNOWN;
                }
            } else {
                platformUtils.sendError("&cError! &cStream or scanner cannot be null!");
                return UNKNOWN;
            }

        } catch (NoSuchElementException ex) {
            this.platformUtils.sendError("&cError! &cIf no more texts are available!", ex);
            return UNKNOWN;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            this.platformUtils.sendError("&cError! &cIf this scanner is closed!", ex);
            return UNKNOWN;
        } catch (IOException ex) {
            this.platformUtils.sendError("&cError! &cFailed to read the response!", ex);
            return UNKNOWN;
        }
    }

    public void getVersionChecker(String name, int id) {
        this.getNewVersion(this.getWebsiteUrl(id), (newVersion) -> {
            // The "v" prefix means the remote string must carry it too; running 1.2.0 matches
            // remote "v1.2.0", but remote "1.2.0" would be logged as a new version.
            String currentVersion = "v" + this.platformUtils.getCurrentVersion();
            // A failed fetch returns UNKNOWN and is logged as "not found", not as an error.
            if (newVersion.equals(UNKNOWN) || newVersion.equals(currentVersion)) {
                ConsoleUtils.sendInfo("&2Info! &a" + name + " new version not found!");
            } else {
                ConsoleUtils.sendInfo("&2Info! &a" + name + " new version found!");
                ConsoleUtils.sendInfo("&f &8» &fNew version: &e" + newVersion);
                ConsoleUtils.sendInfo("&f &8» &fCurrent version: &e" + currentVersion);
            }
        });
    }

}
