/*
 * An update run across real processes: the packaged jar is copied into a temporary game folder, a
 * copy with its version raised by one is published as a signed stable release on a backend started
 * in this JVM, and the launcher is started twice with a classpath built here. Each game is driven
 * through its standard input; a reader thread collects all output and queues command answers, and
 * until polls a check, sending a command each round. Screens are judged by screenshot with shows,
 * which looks for a string's exact glyph pattern. The finally block stops the backend, clears the
 * property and force-kills every process and descendant recorded.
 */
package com.brisarix.client.server.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.notify.NotificationBell;
import com.brisarix.client.updater.Fixture;
import com.brisarix.client.updater.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import host.backend.Backend;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The packaged mod jar in a game folder's mods/, started twice by the launcher in its own process
 * against the backend replacement's update server (run here, so it outlives the game as a real
 * one does): staged and toasted at the title screen, offered in the bell, swapped by the helper
 * after quit, confirmed on the next start.
 */
class UpdateFromStartIT {
    /**
     * Each wait (answer, until, waitFor) gets its own 60 s.
     */
    private static final long WAIT_MS = 60_000;
    /**
     * Handles of every started game plus descendants seen while waiting, so finally also kills the
     * helper the game spawned.
     */
    private final Set<ProcessHandle> started = ConcurrentHashMap.newKeySet();
    /**
     * Appended by the reader threads under its own lock; quoted in failure messages.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Set before the first until, whose timeout message reads the updater's logs from here.
     */
    private Path logs;

    @Test
    void stagedAtTheTitleScreenInstalledOnQuitConfirmedOnTheNextStart(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Path live = game.resolve("mods").resolve(Path.of(System.getProperty("brisarix.modJar")).getFileName());
        Files.createDirectories(live.getParent());
        Files.copy(Path.of(System.getProperty("brisarix.modJar")), live);
        String current = JsonParser.parseString(entry(live, "fabric.mod.json")).getAsJsonObject().get("version").getAsString();
        // For "1.4.7" this gives "1.4." plus (7 + 1), that is "1.4.8"; the last dot-separated part
        // must be a number or parseInt throws.
        String next = current.replaceFirst("\\d+$", "") + (Integer.parseInt(current.replaceFirst(".*\\.", "")) + 1);
        byte[] release = withVersion(live, current, next);

        Path updates = dir.resolve("updates-server");
        // Set before Backend.start and cleared in finally.
        System.setProperty("brisarix.backend.updates", updates.toString());
        // Port 0 lets the backend take a free port, read back with backend.port().
        Backend backend = Backend.start(0);
        try {
            String base = "http://127.0.0.1:" + backend.port();
            KeyPair keys = Fixture.keys();
            Path settings = Fixture.buildSettings(dir.resolve("settings"), keys, 0);
            // The mod's servers are this backend too (announcements feed the bell).
            Files.writeString(settings.resolve("brisarix-api-url.txt"), base);
            Files.writeString(settings.resolve("brisarix-commerce-api-url.txt"), base);
            Files.createDirectories(updates.resolve("stable/releases/" + next));
            Files.write(updates.resolve("stable/releases/" + next + "/client.jar"), release);
            Files.write(updates.resolve("stable/manifest.json"), Fixture.sign(keys, Fixture.offer(base, next, release, 1)));
            // The updater's Store, not the store test helper of the same name.
            Store store = new Store(game, "brisarix-client");
            logs = game.resolve("brisarix-updater/brisarix-client/logs");

            Process first = start(game, settings, live, base);
            PrintStream in = new PrintStream(first.getOutputStream(), true, UTF_8);
            LinkedBlockingQueue<String> answers = answers(first);
            in.println("screen");
            // The first answer starting "net." is compared, with all output shown on failure.
            assertEquals("net.minecraft.class_442", answer(answers, "net."), output.toString());
            // The first tick at the title screen checks; ticks until the staged update's toast is drawn.
            until(() -> shows(shot(in, answers, dir.resolve("toast.png")), "Update ready"), "the update toast", in, "tick");
            assertEquals("install", Store.read(store.pendingFile()).getProperty("action"));

            // The HUD editor's bell: the update notice offers "Update and Restart".
            in.println("join");
            in.println("key RIGHT_SHIFT");
            // The bell's place at the scaled width, WIDTH / SCALE, is clicked at its centre.
            Rect bell = NotificationBell.anchor(Launcher.WIDTH / Launcher.SCALE);
            in.println("click " + (bell.x() + bell.width() / 2) + " " + (bell.y() + bell.height() / 2));
            until(() -> shows(shot(in, answers, dir.resolve("bell.png")), "Update and Restart"), "the bell's restart button", in, "tick");

            // Quit: the helper swaps the jar once this process has ended.
            in.println("quit");
            assertEquals(0, waitFor(first).exitValue());
            // mismatch is -1 only for identical files; no command is sent since the game has
            // ended.
            until(() -> Files.mismatch(live, updates.resolve("stable/releases/" + next + "/client.jar")) == -1
                    && "provisional".equals(Store.read(store.installedFile()).getProperty("status")), "the helper's swap", null, null);

            Process second = start(game, settings, live, base);
            PrintStream again = new PrintStream(second.getOutputStream(), true, UTF_8);
            // Still read, so this game's output is drained and its pipe never fills.
            answers(second);
            until(() -> backend.healthReports().stream().anyMatch(r -> r.contains("\"event\":\"confirmed\"")),
                    "the confirmed report", again, "tick");
            // The first confirmed report is parsed to check its version and channel.
            JsonObject report = JsonParser.parseString(backend.healthReports().stream()
                    .filter(r -> r.contains("\"event\":\"confirmed\"")).findFirst().orElseThrow()).getAsJsonObject();
            assertEquals(next, report.get("version").getAsString(), report.toString());
            assertEquals("stable", report.get("channel").getAsString());
            assertEquals("confirmed", Store.read(store.installedFile()).getProperty("status"));
            again.println("quit");
            assertEquals(0, waitFor(second).exitValue());
        } finally {
            backend.stop();
            System.clearProperty("brisarix.backend.updates");
            for (ProcessHandle p : started) p.destroyForcibly();
        }
    }

    /** The launcher from the jars, as a player's start would run it: this test's settings first, then the mod, the host, the libraries. */
    private Process start(Path game, Path settings, Path live, String base) throws Exception {
        // Settings first, then the copied mod jar, then the host jar, per the order above.
        List<String> path = new ArrayList<>(List.of(settings.toString(), live.toString(), System.getProperty("brisarix.hostJar")));
        String target = Path.of(System.getProperty("brisarix.modJar")).getParent().toString();
        // Only jars are added, leaving out those under the mod jar's own folder so the mod comes
        // only from the copy in mods/; outside surefire the property falls back to
        // java.class.path.
        for (String p : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            if (p.endsWith(".jar") && !p.startsWith(target)) path.add(p);
        }
        // Standard error is merged into standard output so one reader sees both.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dbrisarix.backend=off", "-Dbrisarix.gameDir=" + game,
                "-Dbrisarix.updater.baseUrl=" + base, "-cp", String.join(File.pathSeparator, path), "host.Launcher")
                .redirectErrorStream(true).start();
        started.add(p.toHandle());
        return p;
    }

    /** Every line the process prints goes to {@link #output}; the command answers also to the queue returned. */
    private LinkedBlockingQueue<String> answers(Process p) {
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (output) {
                        output.append(line).append('\n');
                    }
                    // Only lines starting "saved ", "net." or "com." are answers; every line still
                    // goes to output.
                    if (line.startsWith("saved ") || line.startsWith("net.") || line.startsWith("com.")) answers.add(line);
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // Daemon, so a reader blocked on a live process never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return answers;
    }

    private String answer(LinkedBlockingQueue<String> answers, String prefix) throws InterruptedException {
        // Lines with other prefixes are dropped while searching, and each poll waits up to
        // WAIT_MS, so a search can run longer than that in all.
        for (String a; (a = answers.poll(WAIT_MS, TimeUnit.MILLISECONDS)) != null; ) {
            if (a.startsWith(prefix)) return a;
        }
        throw new AssertionError("no answer " + prefix + "...\n" + output);
    }

    private BufferedImage shot(PrintStream in, LinkedBlockingQueue<String> answers, Path file) throws Exception {
        in.println("shot " + file);
        // Reads the image only after the game reports it saved.
        answer(answers, "saved " + file);
        return ImageIO.read(file.toFile());
    }

    private interface Check {
        boolean met() throws Exception;
    }

    /** Sends {@code command} (if any) and checks again, every 100 ms, until met or {@link #WAIT_MS}. */
    private void until(Check check, String what, PrintStream in, String command) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!check.met()) {
            // The failure quotes all output plus the updater's and the helper's logs where they
            // exist.
            if (System.currentTimeMillis() > end) throw new AssertionError(what + ": not in time\n" + output + log("updater.log") + log("helper-console.log"));
            // in is null when there is nothing to send, as for the helper's swap.
            if (in != null) in.println(command);
            Thread.sleep(100);
        }
    }

    private String log(String name) throws Exception {
        Path file = logs.resolve(name);
        // A missing log adds nothing.
        return Files.isRegularFile(file) ? name + ":\n" + Files.readString(file) : "";
    }

    /** Waits for the game to end, keeping the helper it started so that it is cleaned up too. */
    private Process waitFor(Process p) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Every 10 ms while the game lives its descendants are recorded, so a helper started just
        // before exit is still caught.
        while (p.isAlive() && System.currentTimeMillis() < end) {
            p.descendants().forEach(started::add);
            Thread.sleep(10);
        }
        // One more second for the exit itself; the assert fails if the game is still running.
        assertTrue(p.waitFor(1, TimeUnit.SECONDS), "the game did not end\n" + output);
        return p;
    }

    /**
     * Whether {@code text} is painted somewhere in {@code shot} in one colour: the pixels its glyphs
     * fully cover (as the stand-in text renderer paints them) all have that colour, and the pixels
     * they leave empty nearly all have another.
     */
    private static boolean shows(BufferedImage shot, String text) {
        class_327 font = new class_327();
        // The mask is two pixels wider than the text and one font line high; method_51433 then
        // paints the text into it in opaque white.
        class_332 mask = new class_332(null, font.method_1727(text) + 2, font.field_2000);
        mask.method_51433(font, text, 0, 0, 0xFFFFFFFF, false);
        List<int[]> full = new ArrayList<>();
        List<int[]> empty = new ArrayList<>();
        for (int y = 0; y < mask.image().getHeight(); y++) {
            for (int x = 0; x < mask.image().getWidth(); x++) {
                int alpha = mask.image().getRGB(x, y) >>> 24;
                // Partly covered pixels, alpha between 1 and 254, fall in neither list and are
                // never compared.
                if (alpha == 255) full.add(new int[] {x, y});
                if (alpha == 0) empty.add(new int[] {x, y});
            }
        }
        for (int oy = 0; oy + mask.image().getHeight() <= shot.getHeight(); oy++) {
            for (int ox = 0; ox + mask.image().getWidth() <= shot.getWidth(); ox++) {
                // The first fully covered pixel sets the colour that every other covered pixel
                // must match.
                int colour = shot.getRGB(ox + full.getFirst()[0], oy + full.getFirst()[1]);
                boolean all = true;
                for (int[] p : full) {
                    if (shot.getRGB(ox + p[0], oy + p[1]) != colour) {
                        all = false;
                        break;
                    }
                }
                if (!all) continue;
                int same = 0;
                for (int[] p : empty) {
                    if (shot.getRGB(ox + p[0], oy + p[1]) == colour) same++;
                }
                // Fewer than 1 in 20 uncovered pixels may share the colour: with 400 of them, at
                // most 19.
                if (same * 20 < empty.size()) return true;
            }
        }
        return false;
    }

    private static String entry(Path jar, String name) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // The entry's bytes are decoded as UTF-8.
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), UTF_8);
        }
    }

    /** The jar again, with its fabric.mod.json version raised from {@code from} to {@code to}. */
    private static byte[] withVersion(Path jar, String from, String to) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar)); ZipOutputStream zout = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = zin.readAllBytes();
                if (e.getName().equals("fabric.mod.json")) {
                    // Only text written exactly as "version": "<from>", with one space after the
                    // colon, is changed; other entries pass through unchanged.
                    data = new String(data, UTF_8).replace("\"version\": \"" + from + "\"", "\"version\": \"" + to + "\"").getBytes(UTF_8);
                }
                // Every entry is written anew under its own name, in the original order.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
            }
        }
        return bytes.toByteArray();
    }
}
