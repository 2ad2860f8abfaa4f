package hu.chronantivpn.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A stand-in host (Bukkit server or BungeeCord proxy) running the built plug-in jar as a separate JVM,
 * reached through its console: lines in on stdin, everything it prints collected from stdout.
 * Player addresses are the test hosts that .ci/run makes: 172.20.0.2-9 (172.20.0.9 listens on 8080).
 */
final class Host implements AutoCloseable {
    /**
     * Tests are run from the tests module, so its parent directory is the project root.
     */
    static final Path ROOT = Path.of(System.getProperty("user.dir")).getParent();
    static final Path WEB = ROOT.resolve("tests/target/web");
    /**
     * Strips ANSI colour sequences and section-sign colour codes so that the patterns match plain
     * text.
     */
    private static final Pattern COLORS = Pattern.compile("\u001B\\[[0-9;]*m|\u00a7[0-9a-fk-or]");
    private static String webOptions;

    final Path dir;
    final Path data;
    private final boolean bukkit;
    private final List<String> flags;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index into lines where await and never start looking; only send moves it.
     */
    private int mark;
    private Process process;
    private OutputStream stdin;

    private Host(boolean bukkit, String name, String... flags) throws IOException {
        this.bukkit = bukkit;
        this.flags = Arrays.asList(flags);
        dir = ROOT.resolve("tests/target/hosts/" + name);
        data = dir.resolve("plugins/ChronAntiVPN");
        // Each host starts from an empty directory, so no file left by an earlier run can be read.
        deleteTree(dir);
        Files.createDirectories(data);
        Files.copy(ROOT.resolve("plugin/target/ChronAntiVPN.jar"), dir.resolve("plugins/ChronAntiVPN.jar"));
        for (String login : new String[] {"nlogin", "authme"}) {
            if (this.flags.contains(login)) {
                // authme uses one jar for both host types; nlogin has a separate jar for each.
                String jar = login.equals("authme") ? "authme" : login + (bukkit ? "-bukkit" : "-bungee");
                Files.copy(ROOT.resolve("stubs/" + jar + "/target/" + jar + ".jar"), dir.resolve("plugins/" + jar + ".jar"));
            }
        }
        boolean online = this.flags.contains("online");
        Files.writeString(bukkit ? dir.resolve("server.properties") : dir.resolve("config.yml"),
                bukkit ? "online-mode=" + online + "\n" : "online_mode: " + online + "\n");
    }

    static Host bukkit(String name, String... flags) throws IOException {
        return new Host(true, name, flags);
    }

    static Host bungee(String name, String... flags) throws IOException {
        return new Host(false, name, flags);
    }

    /** Before start: replaces text in one of the plug-in's default files (copied from the sources). */
    Host config(String file, String from, String to) throws IOException {
        Path target = data.resolve(file);
        // The default is copied only once, so several config calls on the same file build on each
        // other.
        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(ROOT.resolve("src/main/resources/" + file), target);
        }
        String text = Files.readString(target);
        // A missing source text fails at once, so a changed default file cannot leave a test
        // running on the defaults. replace changes every occurrence.
        if (!text.contains(from)) fail(file + " has no '" + from + "'");
        Files.writeString(target, text.replace(from, to));
        return this;
    }

    /** Starts the host and waits for the line that ends its start (the plug-in's banner or its refusal). */
    Host start() throws IOException {
        return start("has started successfully");
    }

    Host start(String until) throws IOException {
        List<String> command = new ArrayList<>(List.of("java"));
        // The web options are split on spaces into separate JVM arguments, so no single option may
        // contain a space.
        command.addAll(Arrays.asList(webOptions().split(" ")));
        if (bukkit) {
            String classPath = ROOT.resolve("stubs/bukkit-server/target/bukkit-server.jar").toString();
            if (flags.contains("folia")) classPath += ":" + ROOT.resolve("stubs/bukkit-server/target/folia/*");
            command.addAll(List.of("-cp", classPath, "hu.chronantivpn.stubs.bukkit.BukkitStandIn"));
        } else {
            command.addAll(List.of("-jar", ROOT.resolve("stubs/bungee-proxy/target/bungee-proxy.jar").toString()));
        }
        // Standard error is merged, so stack traces also reach the collected lines.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        stdin = process.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[" + dir.getFileName() + "] " + line);
                    synchronized (lines) {
                        lines.add(COLORS.matcher(line).replaceAll(""));
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a host that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The end text is quoted, so it is matched literally and not as a regular expression.
        await(Pattern.quote(until));
        return this;
    }

    /** Types a console line; later awaits only look at what is printed after it. */
    Host send(String line) throws IOException {
        synchronized (lines) {
            // The mark is taken before the line is written, so a fast reply cannot be printed
            // ahead of it and then skipped. Every await after one send scans from this same mark,
            // so several awaits do not check the order of their lines.
            mark = lines.size();
        }
        stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        return this;
    }

    /** Waits up to 20 s for a line (printed since the last send) matching the regular expression. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            for (int i = mark; ; i++) {
                while (i >= lines.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) fail("no line matching '" + regex + "' in:\n" + String.join("\n", lines.subList(mark, lines.size())));
                    try {
                        // wait releases the lock so the reader thread can add lines; its notifyAll
                        // ends the wait early.
                        lines.wait(left);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                if (pattern.matcher(lines.get(i)).find()) return lines.get(i);
            }
        }
    }

    /** Asserts that nothing printed since the last send matches, after waiting the given time. */
    void never(String regex, long millis) throws InterruptedException {
        // Only lines printed since the last send and within this delay are checked. Anything
        // printed later is never seen.
        Thread.sleep(millis);
        Pattern pattern = Pattern.compile(regex);
        synchronized (lines) {
            for (String line : lines.subList(mark, lines.size())) assertFalse(pattern.matcher(line).find(), line);
        }
    }

    boolean exited(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    String file(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    @Override
    public void close() throws Exception {
        // There is nothing to stop if start was never called, for example after a failed config.
        if (process == null) return;
        if (process.isAlive()) {
            send("stop");
            // A clean stop is tried first; if the host has not exited after 20 s, it is killed.
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        }
    }

    /** Starts the web stand-in once, with the proxycheck data of every test host. */
    static synchronized String webOptions() throws IOException {
        if (webOptions == null) {
            // without the namespace the players' addresses would lead off this machine
            if (!Files.exists(Path.of("/run/netns/cavpn"))) fail("the test hosts are down: bash stubs/testhosts.sh up");
            Files.createDirectories(WEB);
            Files.writeString(WEB.resolve("proxycheck.json"), "{\n"
                    + "\"172.20.0.2\": {\"proxy\": \"no\", \"type\": \"Residential\", \"isocode\": \"HU\"},\n"
                    + "\"172.20.0.3\": {\"proxy\": \"no\", \"type\": \"VPN\", \"isocode\": \"NL\"},\n"
                    + "\"172.20.0.4\": {\"proxy\": \"yes\", \"type\": \"Business\", \"isocode\": \"US\"},\n"
                    + "\"172.20.0.5\": {\"proxy\": \"no\", \"type\": \"Residential\", \"isocode\": \"DE\"},\n"
                    + "\"172.20.0.6\": {\"proxy\": \"no\", \"type\": \"Wireless\", \"isocode\": \"HU\"},\n"
                    + "\"172.20.0.8\": {\"proxy\": \"no\", \"type\": \"Residential\", \"isocode\": \"HU\"},\n"
                    + "\"172.20.0.9\": {\"proxy\": \"no\", \"type\": \"Residential\", \"isocode\": \"HU\"},\n"
                    + "\"127.0.0.1\": {\"proxy\": \"no\", \"type\": \"Residential\", \"isocode\": \"HU\"}\n}\n");
            Files.writeString(WEB.resolve("spigot-version.txt"), "v2.8\n");
            Process start = new ProcessBuilder("bash", ROOT.resolve("stubs/web/start.sh").toString(), WEB.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // readAllBytes returns only once the script closes its standard output.
            webOptions = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", ROOT.resolve("stubs/web/start.sh").toString(), "--stop", WEB.toString()).start().waitFor();
                } catch (IOException | InterruptedException ignored) {
                }
            }));
            try {
                if (start.waitFor() != 0) fail("web stand-in did not start");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return webOptions;
    }

    /** What the web stand-in printed (bStats and Discord requests). */
    static String webLog() throws IOException {
        return Files.readString(WEB.resolve("web.log"));
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (var walk = Files.walk(path)) {
            // Reverse order puts every path before its parent directory (a/b sorts after a), so
            // each directory is already empty when it is deleted.
            for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toArray(Path[]::new)) Files.delete(p);
        }
    }
}
