package com.brisarix.client.updater;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * Helper entry point ({@code Helper <gameDir> <modId> <gamePid>}). Waits for the game to exit,
 * holds an OS file lock so at most one helper runs, re-verifies that the mod JAR is still the
 * file the pending update was staged against, backs up the old version, swaps in the verified
 * staged JAR, and records the outcome in the installed file. Rollbacks swap the backup in the
 * same way. The JAR is replaced by a move, and the pending file keeps describing everything
 * needed to redo the swap.
 */
public final class Helper {
    /** A game that has not exited in half a day is considered permanent: keep the update pending. */
    static final long WAIT_FOR_GAME_HOURS = 12;

    /** Seconds to retry a busy JAR before leaving the update pending. */
    static long lockRetrySeconds = 120;

    private Helper() {}

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: Helper <gameDir> <modId> <gamePid>");
            System.exit(2);
            return;
        }
        Store store = new Store(Path.of(args[0]), args[1]);
        long gamePid = Long.parseLong(args[2]);

        try {
            store.createDirs();
            // The lock is held through the whole wait and install and is released when this block
            // closes. tryLock returns null instead of blocking, so a second helper exits at once.
            try (FileChannel channel = FileChannel.open(store.lockFile(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                if (lock == null) {
                    store.log("helper", "another helper holds the lock; exiting");
                    return;
                }
                store.log("helper", "waiting for game process " + gamePid + " to exit");
                // A timeout keeps the pending file, so the next helper run retries the swap.
                if (!waitForExit(gamePid)) {
                    store.log("helper", "game still running after " + WAIT_FOR_GAME_HOURS
                            + " h; leaving the update for next exit");
                    return;
                }
                String result = install(store, args[1]);
                store.log("helper", result);
            }
        } catch (Exception e) {
            store.log("helper", "failed: " + e);
            System.exit(1);
        }
    }

    static boolean waitForExit(long gamePid) throws Exception {
        Optional<ProcessHandle> handle = ProcessHandle.of(gamePid);
        // An unknown pid counts as exited, so a stale pid never blocks the install.
        if (handle.isEmpty()) {
            return true; // already gone
        }
        try {
            handle.get().onExit().get(WAIT_FOR_GAME_HOURS, TimeUnit.HOURS);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }

    /** @return outcome description for the log. */
    static String install(Store store, String modId) throws IOException, InterruptedException {
        Properties pending = Store.read(store.pendingFile());
        if (pending.isEmpty()) {
            return "nothing pending";
        }
        String action = pending.getProperty("action", "");
        String version = pending.getProperty("version", "");
        String previous = pending.getProperty("previousVersion", "");
        String sha = pending.getProperty("sha256", "");
        String target256 = pending.getProperty("targetSha256", "");
        Path source = Path.of(pending.getProperty("source", ""));
        Path target = Path.of(pending.getProperty("target", ""));
        boolean rollback = action.equals("rollback");

        if (!action.equals("install") && !rollback) return abandon(store, "unknown action " + action);
        if (!Version.valid(version) || !Version.valid(previous)) return abandon(store, "bad versions in pending file");
        // A rollback may only take its source from the backups folder, and an install only from
        // the updates folder.
        if (!Store.inside(rollback ? store.backups : store.updates, source)) {
            return abandon(store, "source outside the updater folders: " + source);
        }
        if (!target.isAbsolute() || !target.getFileName().toString().endsWith(".jar")) {
            return abandon(store, "bad target " + target);
        }
        // The checks above leave an absolute path with a file name, so the parent is non-null.
        Path dir = target.getParent();
        Path current = target;
        if (!Files.isRegularFile(current)) {
            return abandon(store, "the mod JAR is gone (" + target + "); restore it from "
                    + store.backups + " if needed");
        }
        String currentHash = Store.sha256(current);

        // Unless the swap already happened, the live JAR must still be the one the pending
        // file was written against.
        boolean alreadySwapped = currentHash.equals(sha);
        if (!alreadySwapped) {
            if (!currentHash.equals(target256)) {
                return abandon(store, "the mod JAR changed since the update was staged; not touching it");
            }
            if (!modId.equals(JarLocator.idOf(current))) {
                return abandon(store, current + " is not mod " + modId);
            }
            if (!Files.isRegularFile(source) || !Store.sha256(source).equals(sha)) {
                return abandon(store, "staged JAR missing or corrupt");
            }

            // Back up the live JAR first (install only); an existing backup is reused when it
            // matches the live JAR.
            Path backup = null;
            if (!rollback) {
                backup = store.backups.resolve(modId + "-" + previous + ".jar");
                if (!Files.isRegularFile(backup) || !Store.sha256(backup).equals(currentHash)) {
                    // Copying to a .tmp name first means the backup name only ever holds a copy
                    // whose hash was checked.
                    Path tmp = store.backups.resolve(backup.getFileName() + ".tmp");
                    Files.copy(current, tmp, StandardCopyOption.REPLACE_EXISTING);
                    if (!Store.sha256(tmp).equals(currentHash)) {
                        // Returning without abandon keeps the pending file, so the next run tries
                        // again. The two failures below that say nothing changed behave the same
                        // way.
                        return "backup copy did not verify; nothing changed";
                    }
                    Store.moveReplacing(tmp, backup);
                }
            }

            // Copy the staged JAR next to its destination, verify it, and move it over the live
            // one. The move can fail while another process still holds the JAR, so it is retried
            // before the update is left pending for the next exit.
            Path copy = dir.resolve(current.getFileName() + ".update-new");
            // The copy sits in the JAR's own folder, so the final move stays within that folder.
            Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
            if (!Store.sha256(copy).equals(sha)) {
                Files.deleteIfExists(copy);
                return "copied JAR did not verify; nothing changed";
            }
            if (!replaceWithRetry(copy, current, store)) {
                Files.deleteIfExists(copy);
                return "JAR stayed locked for " + lockRetrySeconds
                        + " s; the update stays pending for the next exit";
            }
            // Re-hashing after the move catches a live JAR that differs from the verified copy.
            // Only an install has a backup to put back.
            if (!Store.sha256(current).equals(sha)) {
                if (backup != null) {
                    restore(backup, current);
                }
                return abandon(store, "installed JAR did not verify; "
                        + (backup != null ? "restored the previous one" : "restore manually from " + store.backups));
            }
        }

        // Warn when the folder holds more than one copy of the mod.
        List<Path> copies = JarLocator.copies(dir, modId);
        // The swap is already done here, so extra copies are only logged.
        if (copies.size() != 1) {
            store.log("helper", "WARNING: " + copies.size() + " copies of " + modId
                    + " in " + dir + ": " + copies);
        }

        Properties standing = new Properties();
        standing.setProperty("status", rollback ? "rolledback" : "provisional");
        standing.setProperty("version", version);
        standing.setProperty("previousVersion", previous);
        standing.setProperty("path", current.toString());
        standing.setProperty("sha256", sha);
        if (!rollback) { // record the backup of the replaced version
            standing.setProperty("backup", store.backups.resolve(modId + "-" + previous + ".jar").toString());
            // targetSha256 is the hash the live JAR had to match before the swap, so it describes
            // the replaced version.
            standing.setProperty("backupSha256", target256);
        }
        standing.setProperty("bootAttempts", "0");
        standing.setProperty("at", Instant.now().toString());
        Store.write(store.installedFile(), standing);
        // The installed file is written before the pending file is removed. A crash between the
        // two leaves the pending file, and the rerun takes the already-swapped path.
        Files.deleteIfExists(store.pendingFile());
        if (!rollback) {
            // A rollback's source is a backup and is kept.
            Files.deleteIfExists(source); // the pending file no longer needs the staged copy
        }
        // Only names ending in .jar are counted, so leftover .jar.tmp files are never pruned.
        pruneBackups(store, 2);
        return (rollback ? "rolled back to " : "installed ") + version + " at " + current;
    }

    /** Moves {@code from} over {@code to}, retrying while the JAR stays busy. */
    private static boolean replaceWithRetry(Path from, Path to, Store store) throws InterruptedException {
        // At least one move is always tried, because the deadline is checked only after a failure.
        // Tries are a second apart, so 120 s allows about 121 of them, and only the first failure
        // is logged.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(lockRetrySeconds);
        for (int attempt = 0; ; attempt++) {
            try {
                Store.moveReplacing(from, to);
                return true;
            } catch (IOException e) {
                if (attempt == 0) {
                    store.log("helper", "JAR busy (" + e.getClass().getSimpleName() + "), retrying");
                }
                if (System.nanoTime() > deadline) {
                    return false;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static void restore(Path backup, Path target) throws IOException {
        // Going through a .restore sibling means the live name is only replaced after the whole
        // backup has been copied.
        Path tmp = target.resolveSibling(target.getFileName() + ".restore");
        Files.copy(backup, tmp, StandardCopyOption.REPLACE_EXISTING);
        Store.moveReplacing(tmp, target);
    }

    /**
     * Unlike a plain return, this drops the pending file, so the update is not retried on the next
     * exit.
     */
    private static String abandon(Store store, String why) throws IOException {
        Files.deleteIfExists(store.pendingFile());
        return "abandoned: " + why;
    }

    /** Keeps the {@code keep} most recently modified backup JARs and deletes the rest. */
    private static void pruneBackups(Store store, int keep) throws IOException {
        try (Stream<Path> files = Files.list(store.backups)) {
            List<Path> jars = files.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .sorted(Comparator.comparing((Path p) -> p.toFile().lastModified()).reversed())
                    .toList();
            for (int i = keep; i < jars.size(); i++) {
                Files.deleteIfExists(jars.get(i));
            }
        }
    }
}
