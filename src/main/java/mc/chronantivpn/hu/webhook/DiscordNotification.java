package mc.chronantivpn.hu.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class DiscordNotification {

    private final PlatformUtils platformUtils;

    public DiscordNotification(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
        if (this.platformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DiscordNotification class failed to load!");
        }
    }

    public void sendDiscord(String mode, String user, String address, String iso) {
        if (CacheConf.URL == null || CacheConf.URL.equalsIgnoreCase("none")) return;

        String[] values = { mode, user, address, iso, CacheConf.SERVER };
        JsonArray fields = new JsonArray();
        for (int i = 0; i < values.length; i++) {
            JsonObject field = new JsonObject();
            field.addProperty("name", CacheConf.NOTIFICATIONS[i]);
            field.addProperty("value", values[i]);
            fields.add(field);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", CacheConf.FOOTER);
        JsonObject embed = new JsonObject();
        embed.addProperty("title", CacheConf.HEADER);
        embed.add("fields", fields);
        embed.add("footer", footer);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject json = new JsonObject();
        json.add("embeds", embeds);

        platformUtils.runTaskAsynchronously(() -> post(json.toString()));
    }

    private void post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CacheConf.URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "ChronAntiVPN");
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                platformUtils.sendError("&cError! &cDiscord webhook answered: &5" + code);
            }
            connection.disconnect();
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to send the Discord notification!", ex);
        }
    }
}
