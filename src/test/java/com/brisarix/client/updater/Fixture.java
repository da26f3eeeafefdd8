/*
 * Builds the pieces the updater tests assemble: a mod jar made from the build's own updater
 * classes, Ed25519 keys, a settings file that trusts them, a signed offer, a local HTTP server
 * that serves those bytes, and a game started in a fresh class loader. Settings and signatures
 * both use the key id "test", so buildSettings and sign must stay in step. The offer's download
 * URL points at the Server, and the jar bytes hashed into it must be the ones put in Server.files
 * under that path. An updater comes either from launch, through the jar's preLaunch entry point,
 * or directly from updater. The helper then runs in its own JVM through runHelper.
 */
package com.brisarix.client.updater;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;

/** Shared pieces for the updater tests: mod jars, keys, signed manifests, a server, the game. */
public final class Fixture {
    static final String MOD_ID = UpdaterPreLaunch.MOD_ID;

    private Fixture() {}

    /** A mod jar as the build makes it: a fabric.mod.json of this version and the updater's classes. */
    static byte[] modJar(String version) throws Exception {
        // Finds the folder of compiled updater classes through Helper's code source; Files.list
        // below works only when that location is a folder, not a jar.
        Path pkg = Path.of(Helper.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("com/brisarix/client/updater");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> classes = Files.list(pkg)) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            // The manifest names UpdaterPreLaunch as the only preLaunch entry point, so launching
            // from this jar runs it.
            jar.write(("{\"schemaVersion\": 1, \"id\": \"" + MOD_ID + "\", \"version\": \"" + version
                    + "\", \"name\": \"" + UpdaterPreLaunch.NAME + "\", \"entrypoints\": {\"preLaunch\": [\""
                    + UpdaterPreLaunch.class.getName() + "\"]}}").getBytes(UTF_8));
            // Takes only the .class files directly in that one package folder; nested classes
            // compile to files there too, so they come along.
            for (Path c : classes.filter(p -> p.toString().endsWith(".class")).toList()) {
                jar.putNextEntry(new JarEntry("com/brisarix/client/updater/" + c.getFileName()));
                jar.write(Files.readAllBytes(c));
            }
        }
        return bytes.toByteArray();
    }

    public static KeyPair keys() throws Exception {
        // Makes a new pair on each call, so each test trusts only its own key.
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        // Base64 of the public key's X.509 encoding, the form written both into the settings file
        // and into updater's key map.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** A properties file that trusts {@code keys} as "test", in a folder to put ahead on the class path. */
    public static Path buildSettings(Path dir, KeyPair keys, long sequenceFloor) throws Exception {
        Files.createDirectories(dir);
        // The key id "test" here must match the keyId that sign writes; returning dir lets a
        // caller pass it ahead on the class path to launch.
        Files.writeString(dir.resolve("brisarix-updater.properties"), "track=stable\nkeys=test:"
                + publicKey(keys) + "\nsequenceFloor=" + sequenceFloor + "\n");
        return dir;
    }

    /** A payload offering {@code jar} as {@code version} on channel stable, valid for a day. */
    public static JsonObject offer(String baseUrl, String version, byte[] jar, long sequence) throws Exception {
        // Truncated to whole seconds so the timestamps print without fractions.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JsonObject o = new JsonObject();
        o.addProperty("schemaVersion", 2);
        o.addProperty("modId", MOD_ID);
        o.addProperty("channel", "stable");
        o.addProperty("sequence", sequence);
        // Issued an hour back and expiring a day ahead, so the offer is current throughout a test
        // run.
        o.addProperty("issuedAt", now.minus(1, ChronoUnit.HOURS).toString());
        o.addProperty("expiresAt", now.plus(1, ChronoUnit.DAYS).toString());
        o.addProperty("updatesEnabled", true);
        o.addProperty("version", version);
        o.addProperty("minecraftVersion", FabricLoader.MINECRAFT_VERSION);
        o.addProperty("fabricLoaderMinimum", "0.16.0");
        o.addProperty("javaMinimum", 21);
        // Points back at the given server, so the test must put the jar in Server.files under the
        // same path for it to be found.
        o.addProperty("downloadUrl", baseUrl + "/stable/releases/" + version + "/client.jar");
        o.addProperty("size", jar.length);
        // Size and SHA-256 hex are taken from the bytes passed in, so a different jar served at
        // the URL will not match them.
        o.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)));
        o.addProperty("allowDowngrade", false);
        o.addProperty("rolloutPercent", 100);
        o.addProperty("releaseNotes", "");
        return o;
    }

    /** The envelope as the server serves it: the payload signed by {@code keys} under key id "test". */
    public static byte[] sign(KeyPair keys, JsonObject payload) throws Exception {
        // The exact bytes signed are the ones base64-encoded into payload, so a verifier checks
        // what it decodes without needing the JSON re-serialised the same way.
        byte[] bytes = payload.toString().getBytes(UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(bytes);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("schemaVersion", 1);
        envelope.addProperty("keyId", "test");
        envelope.addProperty("payload", Base64.getEncoder().encodeToString(bytes));
        envelope.addProperty("signature", Base64.getEncoder().encodeToString(s.sign()));
        return envelope.toString().getBytes(UTF_8);
    }

    /** A local update server: GET serves {@link #files} by path, POST /health is kept in {@link #health}. */
    static final class Server implements AutoCloseable {
        /**
         * Keyed by request path, the part of downloadUrl after the base; concurrent collections
         * because the server answers on its own thread while the test reads and writes them.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final List<String> health = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        Server() throws Exception {
            // Port 0 lets the system pick a free port, and base reads back the one it got; a
            // backlog of 0 uses the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                byte[] body = files.get(path);
                // POST /health is recorded and answered 204 with no body (-1); any other request
                // is served from files by path whatever its method, or answered 404.
                if (ex.getRequestMethod().equals("POST") && path.equals("/health")) {
                    health.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                    ex.sendResponseHeaders(204, -1);
                } else if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                // Closing the exchange ends the response, so the client sees a complete body.
                ex.close();
            });
            http.start();
        }

        String base() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /** The game as Fabric starts it, in its own class loader; {@link #updater} is what preLaunch published. */
    static final class Game implements AutoCloseable {
        /**
         * Read from UpdaterPreLaunch's static field inside the game's loader, so it is typed
         * Object and reached by reflection.
         */
        final Object updater;
        private final URLClassLoader loader;

        private Game(URLClassLoader loader, Object updater) {
            this.loader = loader;
            this.updater = updater;
        }

        /** {@code Updater.check()}'s decision, or why it failed. */
        String check() throws Exception {
            try {
                // Reflection is needed because this object's class comes from the game's class
                // loader, not the test's.
                return updater.getClass().getMethod("check").invoke(updater).toString();
            } catch (InvocationTargetException e) {
                // Unwraps the exception check threw so a test can compare its message as text;
                // failures of the reflective call itself still propagate.
                return "failed: " + e.getCause().getMessage();
            }
        }

        @Override
        public void close() throws IOException {
            // Releases the jar files the loader holds open.
            loader.close();
        }
    }

    /**
     * Starts the game in {@code gameDir}: the class path is {@code ahead}, then the jars in
     * {@code mods/}, then this build; the loader's preLaunch entry points run, with the game folder
     * and (when given) the update server set as system properties.
     */
    static Game launch(Path gameDir, String baseUrl, Path... ahead) throws Exception {
        List<URL> path = new ArrayList<>();
        for (Path p : ahead) {
            // A URLClassLoader searches its URLs in order, so a settings folder passed here wins
            // over any file of the same name later on the path.
            path.add(p.toUri().toURL());
        }
        if (Files.isDirectory(gameDir.resolve("mods"))) {
            try (Stream<Path> mods = Files.list(gameDir.resolve("mods"))) {
                for (Path p : mods.filter(p -> p.toString().endsWith(".jar")).toList()) {
                    path.add(p.toUri().toURL());
                }
            }
        }
        // Prefers the class path Maven Surefire reports and falls back to java.class.path.
        String build = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : build.split(File.pathSeparator)) {
            path.add(Path.of(entry).toUri().toURL());
        }
        // With the platform loader as parent, the application class path is not delegated to, so
        // every build class, including FabricLoader and UpdaterPreLaunch, loads afresh here with
        // its own static state.
        URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        // Set before any entry point runs and cleared in finally even when one throws, so no
        // launch leaks its game folder or server into the next.
        System.setProperty("brisarix.gameDir", gameDir.toString());
        if (baseUrl != null) {
            System.setProperty("brisarix.updater.baseUrl", baseUrl);
        }
        try {
            // Gets FabricLoader from the new loader and asks it for the class names registered for
            // preLaunch, then builds each with its no-argument constructor and runs onPreLaunch in
            // the order returned.
            Object fabric = loader.loadClass(FabricLoader.class.getName()).getMethod("getInstance").invoke(null);
            for (Object name : (List<?>) fabric.getClass().getMethod("entrypointClasses", String.class)
                    .invoke(fabric, "preLaunch")) {
                Object entrypoint = loader.loadClass((String) name).getConstructor().newInstance();
                entrypoint.getClass().getMethod("onPreLaunch").invoke(entrypoint);
            }
            // Read only after the entry points have run; setAccessible is needed because the field
            // is private.
            Field updater = loader.loadClass(UpdaterPreLaunch.class.getName()).getDeclaredField("updater");
            updater.setAccessible(true);
            return new Game(loader, updater.get(null));
        } finally {
            System.clearProperty("brisarix.gameDir");
            System.clearProperty("brisarix.updater.baseUrl");
        }
    }

    /** An updater as UpdaterPreLaunch builds one, for the mod jar in {@code gameDir/mods}, running {@code version}. */
    static Updater updater(Path gameDir, String version, String baseUrl, KeyPair keys) {
        // Builds the settings from the mod id and name, channel stable, a supplier that always
        // answers true, the one test key, the live jar, and the running loader's game and loader
        // versions with the Java feature number; the notifier ignores every message.
        Updater u = new Updater(new Updater.Settings(MOD_ID, UpdaterPreLaunch.NAME, "stable", () -> true,
                baseUrl, Map.of("test", publicKey(keys)), gameDir, liveJar(gameDir), null, Version.parse(version),
                FabricLoader.MINECRAFT_VERSION, Version.parse(FabricLoader.LOADER_VERSION),
                Runtime.version().feature(), 0), (kind, title, body) -> { });
        u.spawnHelper = false; // the test runs the helper itself, after a process that has ended
        u.asyncReports = false;
        return u;
    }

    static Path liveJar(Path gameDir) {
        // The name is fixed, so the jar under test must be written here for updater and runHelper
        // to find it.
        return gameDir.resolve("mods").resolve(MOD_ID + ".jar");
    }

    /** Runs the helper as the game does (its own JVM, from a copy of the live jar), for a game process that has ended. */
    static int runHelper(Path gameDir) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs a short java -version and waits for it only to get the pid of a process that has
        // already exited, which the helper receives as the game's pid.
        Process game = new ProcessBuilder(java, "-version").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        game.waitFor();
        Path copy = Files.copy(liveJar(gameDir), gameDir.resolve("helper.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The helper runs from helper.jar, a copy that replaces any earlier one, and both output
        // streams are appended to helper-console.log for inspecting failures.
        Process helper = new ProcessBuilder(java, "-cp", copy.toString(), Helper.class.getName(),
                gameDir.toString(), MOD_ID, String.valueOf(game.pid())).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(gameDir.resolve("helper-console.log").toFile()))
                .start();
        // Waits at most 60 seconds; a hung helper is killed and the test fails with an
        // AssertionError rather than hanging.
        if (!helper.waitFor(60, TimeUnit.SECONDS)) {
            helper.destroyForcibly();
            throw new AssertionError("the helper did not finish");
        }
        return helper.exitValue();
    }

    /** The updater's own log, for failure messages. */
    static String log(Path gameDir) throws Exception {
        // Store gives the updater's log folder for this game folder and mod id; when no log exists
        // yet, a marker string is returned instead of an error.
        Path log = new Store(gameDir, MOD_ID).logs.resolve("updater.log");
        return Files.isRegularFile(log) ? Files.readString(log) : "(no updater log)";
    }
}
