package com.brisarix.client.updater;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * The updater facade. An entrypoint builds a {@link Settings}, hands it here, and
 * calls {@link #startup} early and {@link #started} once the game is up.
 *
 * <p>The game's own JAR is never written while the game runs. Updates are staged
 * under the state directory and installed by {@link Helper}, which is started when
 * the game is closing.</p>
 */
public final class Updater {

    /** Everything one adopter must say about itself. Pure data; no loader types. */
    public record Settings(
            String modId,
            String name,
            String channel,
            BooleanSupplier enabled,
            String baseUrl,
            Map<String, String> trustedKeys,
            Path gameDir,
            Path jar,
            String refusal,
            Version current,
            String minecraftVersion,
            Version loaderVersion,
            int javaVersion,
            long sequenceFloor) {}

    /** Where user-facing messages go (a chat line, a toast, or just the log). */
    public interface Notifier {
        /** kind: update, warn, rollback, info. */
        void notify(String kind, String title, String message);
    }

    /** A rollback whose report still waits: the version that failed and the one restored. */
    public record RollbackReport(String failedVersion, String restoredVersion) {}

    // ===== Configuration not part of Settings =====

    static final int MAX_FAILED_STARTS = 3;
    static final int FETCH_ATTEMPTS = 3;
    /**
     * Not final, and both retry waits scale with it.
     */
    static long retryBaseMs = 2000L;
    /** Whether a copy of the helper jar is written and started. Tests turn this off. */
    boolean spawnHelper = true;
    /**
     * Whether health reports go out on a background thread (production) or inline
     * (tests, which assert on the recorded request afterwards and stop the JVM
     * before a delivery thread could finish).
     */
    boolean asyncReports = true;
    static final int MAX_REASON = 500;
    static final int MAX_CRASH_LOG = 65_536;
    static final long CHECK_EVERY_MINUTES = 30;
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    static final long MIN_GAP_MS = 5L * 60L * 1000L;

    // ===== State =====

    private final Settings cfg;
    private final Store store;
    private final Notifier ui;
    private final Http http;

    /**
     * Read and written from the game thread, the check thread and report threads.
     */
    private volatile boolean helperStarted;
    private volatile long lastCheckAt;
    private ScheduledExecutorService pool;

    public Updater(Settings cfg, Notifier ui) {
        this.cfg = cfg;
        this.store = new Store(cfg.gameDir(), cfg.modId());
        this.ui = ui;
        // Only letters, digits, dots and dashes are kept. For example, "My Mod!" with version
        // 1.2.0 gives "MyMod-updater/1.2.0".
        this.http = new Http(cfg.name().replaceAll("[^A-Za-z0-9.-]", "") + "-updater/"
                + cfg.current());
    }

    public Store store() {
        return store;
    }

    boolean helperStarted() {
        return helperStarted;
    }

    // ===== Call at the top of the mod's initializer =====

    // Cached answer of updateReady(); reset to null whenever the pending entry
    // is written or deleted.
    private volatile Boolean ready;

    /**
     * Confirms what the helper installed last run, and accounts for failed starts
     * under the new version.
     */
    public void startup() {
        try {
            store.createDirs();
            // A new running version proves the helper already replaced the
            // file whether or not the journal caught up: the pending entry is
            // the journal, so finish the job before reading it.
            recordUnrecordedSwap();
            Properties inst = Store.read(store.installedFile());
            // Only a provisional install is checked. A confirmed, failed, mismatch or rolledback
            // status, or no file, leaves startup with nothing to do.
            if (!"provisional".equals(inst.getProperty("status"))) return;

            if (!cfg.current().toString().equals(inst.getProperty("version"))) {
                log("installed " + inst.getProperty("version") + " but running "
                        + cfg.current() + "; the swap did not take effect");
                // The mismatch status takes this record out of start counting, so it can never
                // lead to a rollback.
                inst.setProperty("status", "mismatch");
                Store.write(store.installedFile(), inst);
                return;
            }
            // A value that is not a number throws here, and the outer catch logs it. The first
            // start after an install counts 1. A third start with no started() in between reaches
            // MAX_FAILED_STARTS, and the rollback is scheduled during that start.
            int attempts = Integer.parseInt(inst.getProperty("bootAttempts", "0")) + 1;
            inst.setProperty("bootAttempts", String.valueOf(attempts));
            // The count is written before anything is reported, so a start that dies right after
            // still counts.
            Store.write(store.installedFile(), inst);

            if (attempts > 1) {
                // The previous start died before confirming.
                report("start_failed", cfg.current().toString(),
                        "start " + (attempts - 1) + " of " + cfg.current()
                                + " did not reach the main menu", null);
            }
            if (attempts >= MAX_FAILED_STARTS) scheduleRollback(inst, attempts);
        } catch (Exception e) {
            log("startup check failed: " + e);
        }
    }

    /** Is an update waiting to be installed when the game quits? */
    public boolean updateReady() {
        Boolean r = ready;
        if (r == null) {
            try {
                // Only an install staging counts; a pending rollback does not.
                r = "install".equals(Store.read(store.pendingFile()).getProperty("action"));
            } catch (IOException e) {
                // An unreadable pending file counts as not ready, and that answer is cached until
                // the entry is next written or deleted.
                r = false;
            }
            ready = r;
        }
        // Re-checked every time: the opt-out can be flipped in a config
        // screen without restarting, and an entry that should have vanished
        // from the menu must.
        return r && cfg.enabled().getAsBoolean();
    }

    /**
     * The helper renames the JAR into place and only then records it. If the
     * game runs the staged version while the pending install entry is still
     * here, the record never came: write it, delete the pending entry and the
     * staged file.
     */
    private void recordUnrecordedSwap() throws IOException {
        Properties p = Store.read(store.pendingFile());
        if (!"install".equals(p.getProperty("action"))) return;
        // If some other version runs, the pending entry is left for the helper.
        if (!cfg.current().toString().equals(p.getProperty("version"))) return;

        Properties inst = new Properties();
        inst.setProperty("status", "provisional");
        inst.setProperty("version", p.getProperty("version"));
        inst.setProperty("previousVersion", p.getProperty("previousVersion", ""));
        inst.setProperty("path", cfg.jar() == null ? "" : cfg.jar().toString());
        inst.setProperty("sha256", p.getProperty("sha256", ""));
        // scheduleRollback restores only from this path, and only when the file there hashes to
        // backupSha256.
        inst.setProperty("backup", store.backups.resolve(cfg.modId() + "-"
                + p.getProperty("previousVersion", "") + ".jar").toString());
        // In stage, targetSha256 is the hash of the jar that was about to be replaced, which is
        // the previous version.
        inst.setProperty("backupSha256", p.getProperty("targetSha256", ""));
        inst.setProperty("bootAttempts", "0");
        inst.setProperty("at", Instant.now().toString());
        Store.write(store.installedFile(), inst);
        Files.deleteIfExists(store.pendingFile());
        ready = null;
        String src = p.getProperty("source");
        // The source path is read from a file on disk, so only a file inside the updates directory
        // is deleted.
        if (src != null && Store.inside(store.updates, java.nio.file.Path.of(src))) {
            Files.deleteIfExists(java.nio.file.Path.of(src));
        }
        log("recorded the install of " + cfg.current() + " that the helper finished"
                + " but did not record");
    }

    // ===== Call from the title screen, once the game is up =====

    /**
     * Confirms a healthy start, reports it, announces results and starts
     * periodic checks.
     */
    public void started() {
        try {
            Properties inst = Store.read(store.installedFile());
            String status = inst.getProperty("status");
            // This is the only place an install becomes confirmed. Until started() runs, every
            // launch adds to bootAttempts.
            if ("provisional".equals(status)
                    && cfg.current().toString().equals(inst.getProperty("version"))) {
                inst.setProperty("status", "confirmed");
                Store.write(store.installedFile(), inst);
                log("confirmed " + cfg.current() + " after a healthy start");
                report("confirmed", cfg.current().toString(), null, null);
                ui.notify("info", cfg.name() + " updated", "Now on " + cfg.current() + ".");
            } else if ("rolledback".equals(status)
                    && !"true".equals(inst.getProperty("announced"))) {
                String bad = inst.getProperty("previousVersion", "?");
                String good = inst.getProperty("version", "?");
                // The flag is saved before the notice, so the notice shows once even if a later
                // step fails.
                inst.setProperty("announced", "true");
                Store.write(store.installedFile(), inst);
                ui.notify("rollback", "Update rolled back",
                        bad + " failed to start, so you're back on " + good + "; a fix is coming.");
                // Without a kept crash log there is nothing to ask consent for,
                // so the report goes out now.
                if (!Files.isRegularFile(crashFile())) sendRollbackReport(false);
            }
        } catch (Exception e) {
            log("could not confirm the install: " + e);
        }

        pool = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, cfg.name() + "-updater");
            // Being a daemon thread, it never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        // The launch check counts as a check, so requestCheck waits MIN_GAP_MS
        // after it.
        lastCheckAt = System.currentTimeMillis();
        pool.submit(this::checkQuietly);
        // With a fixed delay, the next check starts 30 minutes after the previous one ends, not
        // after it starts.
        pool.scheduleWithFixedDelay(this::checkQuietly,
                CHECK_EVERY_MINUTES, CHECK_EVERY_MINUTES, TimeUnit.MINUTES);
    }

    public void requestCheck() {
        long now = System.currentTimeMillis();
        // Before started() there is no pool, so this does nothing. MIN_GAP_MS is 300,000 ms, and
        // check() resets lastCheckAt too, so a periodic check also holds off a requested one.
        if (pool == null || now - lastCheckAt < MIN_GAP_MS) return;
        lastCheckAt = now;
        pool.submit(this::checkQuietly);
    }

    /** Stops the background checks and waits up to ten seconds for them to end. */
    void stopBackground() throws InterruptedException {
        if (pool == null) return;
        pool.shutdownNow();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** The game is closing: stop checking and hand off to the helper. */
    public void stopping() {
        // This interrupts a running check but does not wait for it, unlike stopBackground.
        if (pool != null) pool.shutdownNow();
        try {
            // The opt-out holds for an update staged a moment ago as well.
            if (!cfg.enabled().getAsBoolean()) cancelPending("automatic updates are turned off");
        } catch (Exception e) {
            log("could not cancel the staged update: " + e);
        }
        // Any pending entry, install or rollback, starts the helper.
        if (Files.exists(store.pendingFile())) launchHelper();
    }

    /**
     * A rollback whose report has not been sent yet and whose crash log is kept:
     * {@code previousVersion} is the release that failed, {@code version} the one
     * restored. Empty when there is nothing to ask about.
     */
    public Optional<RollbackReport> rollbackAwaitingConsent() {
        try {
            Properties inst = Store.read(store.installedFile());
            if (!"rolledback".equals(inst.getProperty("status"))
                    || "true".equals(inst.getProperty("reported"))
                    || !Files.isRegularFile(crashFile())) return Optional.empty();
            return Optional.of(new RollbackReport(inst.getProperty("previousVersion", "?"),
                    inst.getProperty("version", "?")));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Sends the rollback report once, with the crash log only when
     * {@code withCrashLog} is set, marks the rollback reported and deletes the
     * kept crash log either way.
     */
    public void sendRollbackReport(boolean withCrashLog) {
        try {
            Properties inst = Store.read(store.installedFile());
            if (!"rolledback".equals(inst.getProperty("status"))
                    || "true".equals(inst.getProperty("reported"))) return;
            // The log is read before the file is deleted below.
            String crash = withCrashLog && Files.isRegularFile(crashFile())
                    ? Files.readString(crashFile(), StandardCharsets.UTF_8) : null;
            // The flag is saved before the post, so the report is tried once at most. A retryable
            // failure is kept in the unsent file.
            inst.setProperty("reported", "true");
            Store.write(store.installedFile(), inst);
            Files.deleteIfExists(crashFile());
            report("rolled_back", inst.getProperty("previousVersion", ""),
                    "failed to start " + MAX_FAILED_STARTS + " times; rolled back to "
                            + inst.getProperty("version", ""), crash);
        } catch (IOException e) {
            log("could not send the rollback report: " + e);
        }
    }

    private void checkQuietly() {
        try {
            sendUnsent();
            check();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log("update check failed: " + e);
        }
    }

    // ===== The update cycle =====

    /**
     * One cycle: fetch, verify, decide, act. Re-entrancy is excluded because a
     * conditional download plus an atomic rename is not safely concurrent.
     */
    public synchronized Policy.Decision check() throws Exception {
        // Every check, requested or periodic, pushes back the next requested one.
        lastCheckAt = System.currentTimeMillis();
        // No check runs without a jar. If updates are turned off, any staged install is also
        // cancelled.
        if (cfg.jar() == null) return skip("updater inactive: " + cfg.refusal());
        if (!Policy.secureBase(cfg.baseUrl())) return skip("no secure update server configured");
        if (!cfg.enabled().getAsBoolean()) {
            cancelPending("automatic updates are turned off");
            return skip("automatic updates are turned off");
        }
        store.createDirs();

        // The URL has the form <baseUrl>/<channel>/manifest.json.
        byte[] raw = fetchWithRetry(cfg.baseUrl() + "/" + cfg.channel() + "/manifest.json");
        Manifest m;
        try {
            m = Manifest.verify(raw, cfg.trustedKeys());
        } catch (Manifest.Invalid e) {
            return skip("manifest rejected: " + e.getMessage());
        }

        Properties mem = Store.read(store.memoryFile());
        // The last seen sequence is kept per channel.
        String seqKey = "lastSequence." + cfg.channel();
        Policy.Decision d = Policy.decide(m, new Policy.Context(cfg.modId(), cfg.channel(),
                cfg.current(), cfg.minecraftVersion(), cfg.loaderVersion(), cfg.javaVersion(),
                cfg.baseUrl(), Math.max(cfg.sequenceFloor(),
                        Long.parseLong(mem.getProperty(seqKey, "0"))),
                badVersions(mem), Instant.now(), installId()));
        log("manifest " + m.channel() + " #" + m.sequence() + " v" + m.version()
                + " " + m.rolloutPercent() + "%: " + d.action() + " (" + d.reason() + ")");

        // A rejected manifest leaves the stored sequence and any staged entry as they are.
        if (d.action() == Policy.Action.REJECT) return d;

        // The signed sequence of every manifest that is not rejected becomes
        // the new floor, whatever the decision.
        mem.setProperty(seqKey, String.valueOf(m.sequence()));
        Store.write(store.memoryFile(), mem);
        switch (d.action()) {
            case PAUSE -> cancelPending("updates paused");
            // cancelPending only removes install entries, so a pending rollback survives NONE and
            // PAUSE.
            case NONE -> cancelPending(
                    "the server no longer offers the staged release to this install");
            case INSTALL -> stage(m);
            default -> { }
        }
        return d;
    }

    private void stage(Manifest m) throws IOException, InterruptedException {
        // Never stack a forward install on top of a pending rollback.
        Properties pend = Store.read(store.pendingFile());
        if ("rollback".equals(pend.getProperty("action"))) {
            log("a rollback is pending; " + m.version() + " waits for a later launch");
            return;
        }
        Path staged = store.updates.resolve(cfg.modId() + "-" + m.version() + ".jar");
        // A staged file whose hash already matches is not downloaded again.
        boolean reuse = Files.isRegularFile(staged) && Store.sha256(staged).equals(m.sha256());
        // If the pending entry already names this version and hash, nothing is rewritten and
        // stagedAt keeps its first value.
        if (reuse && m.version().equals(pend.getProperty("version"))
                && m.sha256().equals(pend.getProperty("sha256"))) return; // staged already

        if (!reuse) {
            log("downloading " + m.version() + " (" + m.size() + " bytes)");
            http.download(m.downloadUrl(), staged, m.size(), m.sha256());
        }
        Properties p = new Properties();
        p.setProperty("action", "install");
        p.setProperty("version", m.version());
        p.setProperty("previousVersion", cfg.current().toString());
        p.setProperty("source", staged.toString());
        p.setProperty("sha256", m.sha256());
        p.setProperty("target", cfg.jar().toString());
        // This is the hash of the jar now in use. It becomes backupSha256 once the install is
        // recorded.
        p.setProperty("targetSha256", Store.sha256(cfg.jar()));
        p.setProperty("stagedAt", Instant.now().toString());
        // The pending entry is written only once the staged file is in place.
        Store.write(store.pendingFile(), p);
        ready = null;
        log("staged " + m.version() + "; installs after the game closes");
        ui.notify("update", "Update ready — installs when you quit",
                cfg.name() + " " + m.version());
    }

    private void cancelPending(String why) throws IOException {
        Properties p = Store.read(store.pendingFile());
        // A pending rollback is never cancelled here.
        if (!"install".equals(p.getProperty("action"))) return;
        Files.deleteIfExists(store.pendingFile());
        ready = null;
        String src = p.getProperty("source");
        if (src != null && Store.inside(store.updates, Path.of(src))) Files.deleteIfExists(Path.of(src));
        log("cancelled staged " + p.getProperty("version") + ": " + why);
    }

    private byte[] fetchWithRetry(String url) throws IOException, InterruptedException {
        IOException last = null;
        for (int i = 0; i < FETCH_ATTEMPTS; i++) {
            try {
                return http.fetch(url, 64 * 1024);
            } catch (IOException e) {
                last = e;
                // A 404 is not retried, since the channel has no manifest yet. It ends the check
                // at once with its own message, and the earlier exception is dropped.
                if (String.valueOf(e.getMessage()).startsWith("HTTP 404")) {
                    throw new IOException("no release published on " + cfg.channel() + " yet");
                }
                if (i + 1 < FETCH_ATTEMPTS) {
                    // The wait grows fourfold per retry: with retryBaseMs at 2000 it is 2000 << 0
                    // = 2000 ms, then 2000 << 2 = 8000 ms. With three attempts there are at most
                    // two waits, about 10 s in all, and none after the last attempt.
                    Thread.sleep(retryBaseMs << (2 * i)); // 2 s, 8 s
                }
            }
        }
        throw last;
    }

    // ===== Health reporting =====

    void report(String event, String version, String reason, String crashLog) {
        if (!Policy.secureBase(cfg.baseUrl())) return;
        JsonObject o = new JsonObject();
        o.addProperty("installId", installId());
        o.addProperty("channel", cfg.channel());
        o.addProperty("version", version);
        o.addProperty("minecraftVersion", cfg.minecraftVersion());
        o.addProperty("event", event);
        if (reason != null) {
            // The reason keeps its first 500 chars. The crash log keeps its last 65,536 chars,
            // counted in chars, not bytes.
            o.addProperty("reason", reason.length() > MAX_REASON
                    ? reason.substring(0, MAX_REASON) : reason);
        }
        if (crashLog != null) {
            // Tail only: the end names the exception.
            o.addProperty("crashLog", crashLog.length() > MAX_CRASH_LOG
                    ? crashLog.substring(crashLog.length() - MAX_CRASH_LOG) : crashLog);
        }
        Runnable send = () -> {
            try {
                http.postJson(cfg.baseUrl() + "/health", o.toString());
                log("health report sent: " + event + " " + version);
            } catch (Exception e) {
                boolean retry = worthRetrying(e);
                log("health report " + event + (retry ? " not sent (kept for the next one): "
                        : " not sent: ") + e);
                if (retry) keepUnsent(o.toString());
                return;
            }
            // The server is reachable, so send what was kept earlier too.
            sendUnsent();
        };
        if (!asyncReports) {
            send.run();
            return;
        }
        Thread t = new Thread(send, cfg.name() + "-health");
        t.setDaemon(true);
        t.start();
    }

    private static final int UNSENT_MAX = 5;

    /**
     * A 5xx, a 429 or no response at all is the server's problem and may go
     * away; any other 4xx is the request's, and sending the same bytes again
     * will answer the same way.
     */
    static boolean worthRetrying(Exception e) {
        String m = String.valueOf(e.getMessage());
        // This goes by the message text. "HTTP 503" and "HTTP 429" give true and "HTTP 400" gives
        // false. A failure with no message becomes "null" through String.valueOf, so it counts as
        // worth retrying.
        return !m.startsWith("HTTP 4") || m.startsWith("HTTP 429");
    }

    private synchronized void keepUnsent(String json) {
        try {
            Path f = store.state.resolve("unsent-health.jsonl");
            List<String> lines = Files.isRegularFile(f)
                    ? new ArrayList<>(
                            Files.readAllLines(f, StandardCharsets.UTF_8)) : new ArrayList<>();
            lines.add(json);
            while (lines.size() > UNSENT_MAX) lines.remove(0);   // most recent win
            Files.createDirectories(f.getParent());
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("could not keep an unsent health report: " + e);
        }
    }

    void sendUnsent() {
        // Taken under the same lock keepUnsent writes under: a failure being
        // kept at the same moment must not slip between the read and the
        // delete and take its only copy with it.
        Path f = store.state.resolve("unsent-health.jsonl");
        List<String> lines;
        synchronized (this) {
            try {
                if (!Files.isRegularFile(f)) return;
                lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                // The file is deleted before the posts go out. From here a report that fails again
                // with a retryable error is kept anew, one line at a time.
                Files.delete(f);
            } catch (IOException e) {
                return;
            }
        }
        for (String line : lines) {
            if (line.isBlank()) continue;
            try {
                http.postJson(cfg.baseUrl() + "/health", line);
                log("kept health report sent");
            } catch (Exception e) {
                // A report the server refused outright is dropped, not kept.
                if (worthRetrying(e)) keepUnsent(line);
            }
        }
    }

    synchronized String installId() {
        Path f = store.state.resolve("install-id");
        try {
            if (Files.isRegularFile(f)) {
                String id = Files.readString(f, StandardCharsets.UTF_8).trim();
                // UUID.toString() always gives 36 lower-case hex digits and dashes. A file holding
                // anything else, blank included, gets a new id written over it.
                if (id.matches("[0-9a-f-]{36}")) return id;
            }
            String id = UUID.randomUUID().toString();
            // Written as UUID.toString() prints it: one canonical form, ever.
            Files.createDirectories(f.getParent());
            Files.writeString(f, id, StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            // If the id can't be saved, every call makes a fresh id, so reports from one run may
            // carry different ids.
            return "unsaved-" + UUID.randomUUID();
        }
    }

    // ===== Rollback =====

    Path crashFile() {
        return store.state.resolve("crash.txt");
    }

    /**
     * The failed version joins badVersions before the backup is checked, so it is marked even when
     * no rollback follows.
     */
    private void scheduleRollback(Properties inst, int attempts) throws IOException {
        String bad = inst.getProperty("version");
        String good = inst.getProperty("previousVersion", "");
        Path backup = Path.of(inst.getProperty("backup", ""));

        // The bad version is marked unsafe whether or not rollback can proceed.
        Properties mem = Store.read(store.memoryFile());
        Set<String> bads = badVersions(mem);
        bads.add(bad);
        mem.setProperty("badVersions", String.join(",", bads));
        Store.write(store.memoryFile(), mem);

        if (cfg.jar() == null || !Files.isRegularFile(backup)
                || !Store.sha256(backup).equals(inst.getProperty("backupSha256"))) {
            // A failed status stops start counting, so the next launch neither reports nor tries
            // again.
            inst.setProperty("status", "failed");
            Store.write(store.installedFile(), inst);
            log(bad + " failed to start " + attempts
                    + " times and no verified backup exists; see recovery steps");
            report("start_failed", bad, "failed to start " + attempts
                    + " times and no verified backup exists", null);
            ui.notify("warn", cfg.name() + " " + bad + " keeps failing to start",
                    "Restore the previous JAR from " + store.backups + ".");
            return;
        }

        // The crash log is captured from files written since the install time.
        captureCrashLog(inst.getProperty("at", ""));
        Properties p = new Properties();
        p.setProperty("action", "rollback");
        p.setProperty("version", good);
        p.setProperty("previousVersion", bad);
        p.setProperty("source", backup.toString());
        p.setProperty("sha256", inst.getProperty("backupSha256"));
        p.setProperty("target", cfg.jar().toString());
        // This is the hash of the failing jar that is now in place.
        p.setProperty("targetSha256", Store.sha256(cfg.jar()));
        Store.write(store.pendingFile(), p);
        ready = null;
        inst.setProperty("status", "failed"); // resolved: the helper owns it now
        Store.write(store.installedFile(), inst);
        log(bad + " failed to start " + attempts + " times; rolling back to " + good
                + " when the game exits");
        ui.notify("warn", cfg.name() + " " + bad + " did not start cleanly",
                good + " is restored when you quit.");
        // The helper starts now, during this start, not from stopping(). The helperStarted guard
        // keeps stopping() from starting it again.
        launchHelper();
    }

    /**
     * Keeps the newest crash report (or, failing that, the newest compressed log)
     * written since the install, redacted and cut to its tail, as the crash file.
     * Best effort: every failure here is only logged.
     */
    void captureCrashLog(String installedAt) {
        try {
            long since;
            try {
                since = Instant.parse(installedAt).toEpochMilli();
            } catch (RuntimeException e) {
                // With 0 as the cutoff, every file qualifies.
                since = 0; // no usable install time, so every file qualifies
            }
            Optional<Path> report = newest(cfg.gameDir().resolve("crash-reports"), ".txt", since);
            String text;
            if (report.isPresent()) {
                text = Files.readString(report.get(), StandardCharsets.UTF_8);
            } else {
                Optional<Path> log = newest(cfg.gameDir().resolve("logs"), ".log.gz", since);
                if (log.isEmpty()) return;
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(new GZIPInputStream(
                                Files.newInputStream(log.get())), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        sb.append(line).append('\n');
                        // The buffer keeps at most about 4 × 65,536 chars plus one line. Past
                        // 262,144 chars it is cut back to the last 65,536.
                        if (sb.length() > MAX_CRASH_LOG * 4) {
                            // Keep only what could survive the final cut, so a
                            // long log is never held in full.
                            sb.delete(0, sb.length() - MAX_CRASH_LOG);
                        }
                    }
                    text = sb.toString();
                }
            }
            // Redaction comes before the final cut, so the stored tail is measured after the
            // replacements change its length.
            text = redact(text);
            if (text.length() > MAX_CRASH_LOG) {
                text = text.substring(text.length() - MAX_CRASH_LOG);
            }
            // Writing a temporary file and then moving it means the crash file is never seen
            // half-written.
            Path tmp = crashFile().resolveSibling("crash.txt.tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Store.moveReplacing(tmp, crashFile());
        } catch (Exception e) {
            log("could not keep the crash log: " + e);
        }
    }

    /**
     * Strips the credentials a crash log can carry: launchers pass the access
     * token on the command line, which makes the launch command in a crash
     * report a credential dump. User names in home directory paths go too.
     */
    private static final String[][] REDACTIONS = {
            {"(?i)(--(?:accessToken|session|xuid|clientId)[\\s=]+)\\S+", "$1<redacted>"},
            {"(?i)((?:access_?token|session_?id|refresh_?token)[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"',;]+",
                    "$1<redacted>"},
            {"(?i)(token:)[^:\\s]+", "$1<redacted>"},            // token:<value>
            {"(?i)(Bearer\\s+)\\S+", "$1<redacted>"},
            {"eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]*", "<redacted>"},
            // Windows user directories, with either slash.
            {"(?i)([A-Z]:[\\\\/]+(?:Users|Documents and Settings)[\\\\/]+)[^\\\\/\\r\\n\"':;]+", "$1<user>"},
            {"(/(?:home|Users)/)[^/\\s\"':;]+", "$1<user>"},     // Unix-style
    };

    static String redact(String log) {
        // Each pattern runs over the whole text, in array order.
        for (String[] r : REDACTIONS) log = log.replaceAll(r[0], r[1]);
        return log;
    }

    private static Optional<Path> newest(Path dir, String suffix, long sinceMillis)
            throws IOException {
        if (!Files.isDirectory(dir)) return Optional.empty();
        try (Stream<Path> st = Files.list(dir)) {
            return st
                    .filter(p -> p.getFileName().toString().endsWith(suffix)
                            && p.toFile().lastModified() >= sinceMillis)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        }
    }

    // ===== The helper =====

    /** Gives the helper its own copy of this exact version and starts it. Once. */
    synchronized void launchHelper() {
        if (helperStarted || cfg.jar() == null) return; // inert runs have no pending action
        if (!spawnHelper) {
            // With spawning off, the helper counts as started, so later calls stay no-ops.
            helperStarted = true;
            return;
        }
        try {
            // The helper runs from its own copy, never from the JAR it replaces.
            Path helperJar = store.helperDir.resolve("helper.jar");
            Path tmp = store.helperDir.resolve("helper.jar.tmp");
            // Copying to a temporary file and then renaming means helper.jar is never
            // half-written.
            Files.copy(cfg.jar(), tmp, StandardCopyOption.REPLACE_EXISTING);
            Store.moveReplacing(tmp, helperJar);

            // The helper runs on the same java executable as the game, or on java.home/bin/java if
            // that is unknown.
            String javaCommand = ProcessHandle.current()
                    .info()
                    .command()
                    .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            new ProcessBuilder(javaCommand,
                    "-cp", helperJar.toString(),
                    Helper.class.getName(),
                    cfg.gameDir().toAbsolutePath().toString(),
                    cfg.modId(),
                    String.valueOf(ProcessHandle.current().pid()))
                    .directory(store.root.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect
                            .appendTo(store.logs.resolve("helper-console.log").toFile()))
                    .start();
            // This is set only after a successful start, so a failed launch can be tried again by
            // a later call.
            helperStarted = true;
            log("helper started");
        } catch (IOException e) {
            log("could not start the helper (the update stays pending): " + e);
        }
    }

    // ===== Small helpers =====

    private static Set<String> badVersions(Properties mem) {
        Set<String> s = new LinkedHashSet<>();
        // Values are trimmed and blanks dropped. The set drops duplicates and keeps first-seen
        // order.
        for (String v : mem.getProperty("badVersions", "").split(",")) if (!v.isBlank()) s.add(v.trim());
        return s;
    }

    private Policy.Decision skip(String why) {
        log(why);
        return new Policy.Decision(Policy.Action.NONE, why);
    }

    private void log(String msg) {
        store.log("game", msg);
    }
}
