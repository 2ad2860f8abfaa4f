package mc.chronantivpn.hu.bstats;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import mc.chronantivpn.hu.utils.ConsoleUtils;

/**
 * Posts usage data to bStats from its own thread; a failed post is only logged.
 */
public class MetricsBase {

    private static final String URL = "https://bStats.org/api/v2/data/";

    /**
     * enabled false starts nothing. main must be the Bukkit Main when checkPlatform is true, else
     * the cord Main; an exception in a run stops all later runs.
     */
    public void startScheduler(boolean enabled, boolean checkPlatform, Object main, String serverUuid, String platform) {
        if (!enabled) return;

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ChronAntiVPN-Metrics");
            // A daemon thread, so the scheduler never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });
        // First report 10 seconds after start, then every 1800 seconds (30 minutes); after
        // shutdown() no run follows.
        scheduler.scheduleAtFixedRate(() -> {
            // A disabled Bukkit plug-in (e.g. reloaded) stops its reports
            if (checkPlatform && !((bukkit.chronantivpn.hu.Main) main).isEnabled()) scheduler.shutdown();
            else submitData(getData(checkPlatform, main, serverUuid), platform);
        }, 10, 1800, TimeUnit.SECONDS);
    }

    private JsonObject getData(boolean checkPlatform, Object main, String serverUuid) {
        JsonObject data = new JsonObject();
        data.addProperty("serverUUID", serverUuid);
        if (checkPlatform) {
            bukkit.chronantivpn.hu.Main bukkitMain = (bukkit.chronantivpn.hu.Main) main;
            data.addProperty("pluginName", bukkitMain.DESCRIPTION.getName());
            data.addProperty("pluginVersion", bukkitMain.DESCRIPTION.getVersion());
            data.addProperty("playerAmount", bukkitMain.SERVER.getOnlinePlayers().size());
            data.addProperty("onlineMode", bukkitMain.ONLINE_MODE ? 1 : 0);
            data.addProperty("serverVersion", bukkitMain.SERVER_VERSION);
        } else {
            cord.chronantivpn.hu.Main cordMain = (cord.chronantivpn.hu.Main) main;
            data.addProperty("pluginName", cordMain.DESCRIPTION.getName());
            data.addProperty("pluginVersion", cordMain.DESCRIPTION.getVersion());
            data.addProperty("playerAmount", cordMain.SERVER.getOnlineCount());
            data.addProperty("onlineMode", cordMain.ONLINE_MODE ? 1 : 0);
            data.addProperty("serverVersion", cordMain.SERVER.getVersion());
        }
        data.addProperty("javaVersion", System.getProperty("java.version"));
        data.addProperty("osName", System.getProperty("os.name"));
        data.addProperty("osArch", System.getProperty("os.arch"));
        data.addProperty("osVersion", System.getProperty("os.version"));
        data.addProperty("coreCount", Runtime.getRuntime().availableProcessors());
        return data;
    }

    /**
     * platform becomes the last path segment of the endpoint URL.
     */
    private void submitData(JsonObject data, String platform) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL + platform).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Metrics-Service/1");
            connection.setDoOutput(true);
            // Closing the gzip stream writes its trailer, so it must close before the response is
            // read.
            try (OutputStream stream = new GZIPOutputStream(connection.getOutputStream())) {
                stream.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request; the code itself is not checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ex) {
            ConsoleUtils.sendError("&cError! &cCould not submit the metrics data: &5" + ex.getMessage());
        }
    }
}
