// Stand-in for the web services the plug-in calls (proxycheck.io, api.mojang.com, api.spigotmc.org, bStats,
// Discord webhooks): not part of the plug-in. One HTTPS server on 127.0.0.1:443, reached through the JVM options
// that start.sh prints. Data files in the directory given as argument, re-read on each request:
//   proxycheck.json     {"<address>": {"proxy": "yes", "type": "VPN", "isocode": "HU"}, ...} (flat objects)
//   spigot-version.txt  the version text SpigotMC answers (404 when missing, as for any path without data)
// customkick.yml rules may fetch any JSON URL: runs give them the proxycheck URL, the one JSON source served here.
package hu.chronantivpn.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebStandIn {
    static final String JSON = "application/json";
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[0]);
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Every call is answered here, whichever host was asked, so the Host header alone decides
        // which service replies.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                x.close();
            }
        });
        server.start();
        System.out.println("web stand-in listening on 127.0.0.1:443, data in " + dir);
    }

    static void handle(HttpExchange x) throws Exception {
        String sent = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""), host = sent.toLowerCase();
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        String get = method.equals("GET") ? host + path : "", post = method.equals("POST") ? host + path : "";
        Matcher m;
        String version;
        // The query string, including any key and flags, is ignored and the stored object is
        // returned as it is. On proxycheck.io the fields returned depend on the flags sent.
        if ((m = match("proxycheck\\.io/v2/([^/]+)", get)) != null) {
            // The real v2 shape: {"status":"ok","<address>":{...}}; an address without data is an error, not invented.
            Matcher entry = Pattern.compile("\"" + Pattern.quote(m.group(1)) + "\"\\s*:\\s*(\\{[^}]*})")
                    .matcher(read("proxycheck.json", "{}"));
            send(x, HttpURLConnection.HTTP_OK, JSON, entry.find() ? "{\"status\":\"ok\",\"" + m.group(1) + "\":" + entry.group(1) + "}"
                    : "{\"status\":\"error\",\"message\":\"No data for this address in the stand-in's proxycheck.json.\"}");
        } else if ((m = match("api\\.mojang\\.com/users/profiles/minecraft/(\\w{3,16})", get)) != null) {
            // A version-4 UUID from the MD5 of the lower-case name (Mojang's name lookup ignores case).
            byte[] b = MessageDigest.getInstance("MD5").digest(m.group(1).toLowerCase().getBytes(UTF_8));
            b[6] = (byte) (b[6] & 0x0f | 0x40);
            b[8] = (byte) (b[8] & 0x3f | 0x80);
            send(x, HttpURLConnection.HTTP_OK, JSON, "{\"id\":\"" + String.format("%032x", new BigInteger(1, b)) + "\",\"name\":\"" + m.group(1) + "\"}");
        } else if (get.equals("api.spigotmc.org/legacy/update.php") && (version = read("spigot-version.txt", null)) != null) {
            send(x, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", version.trim());
        } else if (match("bstats\\.org/api/v2/data/\\w+", post) != null) {
            print(x, sent);
            send(x, HttpURLConnection.HTTP_OK, null, null);
        } else if (match("(discord|discordapp)\\.com/api/webhooks/.+", post) != null) {
            print(x, sent);
            send(x, HttpURLConnection.HTTP_NO_CONTENT, null, null);
        } else {
            send(x, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not Found");
        }
    }

    static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    static String read(String file, String missing) throws IOException {
        Path p = dir.resolve(file);
        return Files.exists(p) ? Files.readString(p) : missing;
    }

    static void print(HttpExchange x, String host) throws IOException {
        byte[] b = x.getRequestBody().readAllBytes();
        if (b.length > 1 && b[0] == 0x1f && b[1] == (byte) 0x8b)
            b = new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes();
        System.out.println(host + x.getRequestURI().getPath() + " " + new String(b, UTF_8).replace("\n", "\\n"));
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(UTF_8);
        if (type != null)
            x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            x.getResponseBody().write(b);
    }
}
