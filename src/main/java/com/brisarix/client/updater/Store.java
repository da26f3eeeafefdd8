/*
 * Lays out the updater's files for one mod and provides the file operations the game and the
 * helper share. The constructor checks the mod id and fixes every folder, createDirs creates them,
 * and the …File methods name records inside them. read and write load and replace properties
 * files; write swaps a record whole through moveReplacing. sha256 hashes a file, inside checks
 * that a path stays within a folder, and log appends to a size-capped log.
 */
package com.brisarix.client.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The updater's files for one mod, all under {@code <gameDir>/brisarix-updater/<modId>/}:
 * {@code state/} (the installed, pending and memory records, the install id, kept reports),
 * {@code updates/} (staged downloads), {@code backups/} (replaced JARs), {@code helper/} (the
 * helper's own copy of the JAR) and {@code logs/}. The game and the helper derive the same layout
 * from the same two values. JDK only: the helper runs this with nothing but the mod jar.
 */
public final class Store {
    /** Fabric's rule for mod ids, which also keeps the id a single plain folder name. */
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_-]{1,63}");

    /** Past this size the log moves to {@code updater.log.old}, replacing the older one. */
    private static final long LOG_LIMIT = 1L << 20;

    final Path root;
    final Path state;
    final Path updates;
    final Path backups;
    final Path helperDir;
    final Path logs;

    public Store(Path gameDir, String modId) {
        // For example, "mymod" passes, while "a", "My-Mod" and "../x" fail. A null id throws the
        // same exception.
        if (modId == null || !MOD_ID.matcher(modId).matches()) {
            throw new IllegalArgumentException("bad mod id " + modId);
        }
        // Making the path absolute and normalising it first means a relative game directory, or
        // one containing "..", still yields the same root.
        root = gameDir.toAbsolutePath().normalize().resolve("brisarix-updater").resolve(modId);
        state = root.resolve("state");
        updates = root.resolve("updates");
        backups = root.resolve("backups");
        helperDir = root.resolve("helper");
        logs = root.resolve("logs");
    }

    public void createDirs() throws IOException {
        // createDirectories also creates root and its parents, and does nothing for folders that
        // already exist.
        for (Path dir : List.of(state, updates, backups, helperDir, logs)) {
            Files.createDirectories(dir);
        }
    }

    /** What is installed, and how far its confirmation got. */
    public Path installedFile() {
        return state.resolve("installed.properties");
    }

    /** The helper's next action; while it exists, closing the game starts the helper. */
    public Path pendingFile() {
        return state.resolve("pending.properties");
    }

    /** The last manifest sequence per channel and the versions that failed here. */
    public Path memoryFile() {
        return state.resolve("memory.properties");
    }

    /** Held by the running helper, so a second one exits. */
    public Path lockFile() {
        return root.resolve("helper.lock");
    }

    /**
     * Appends a timestamped line to {@code logs/updater.log}. Best effort: never throws, since it is
     * called from catch blocks and from the helper.
     */
    public void log(String source, String message) {
        // A lock on the class covers every Store in this JVM, so lines from different threads do
        // not interleave. It does not coordinate with another process.
        synchronized (Store.class) {
            try {
                Files.createDirectories(logs);
                Path log = logs.resolve("updater.log");
                // The size is checked before appending, so the log can pass 1 MiB by one line
                // before it moves. Only one older log is kept.
                if (Files.isRegularFile(log) && Files.size(log) > LOG_LIMIT) {
                    moveReplacing(log, logs.resolve("updater.log.old"));
                }
                // One entry, one line, whatever the message carries.
                String line = Instant.now() + " [" + source + "] "
                        + String.valueOf(message).replaceAll("[\\r\\n]+", " ") + System.lineSeparator();
                Files.writeString(log, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                // nowhere left to report it
            }
        }
    }

    /** The properties in {@code f}; empty when there is no such file. */
    public static Properties read(Path f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            p.load(in);
        } catch (NoSuchFileException e) {
            // no file: nothing recorded
        } catch (IllegalArgumentException e) {
            // Properties.load reports a malformed \\u escape this way.
            throw new IOException("malformed " + f + ": " + e.getMessage(), e);
        }
        return p;
    }

    /**
     * Replaces {@code f} with {@code p} as a whole: written to a temporary file beside it, flushed
     * to disk, then moved over it, so a reader sees the old or the new record and never half of one.
     */
    public static void write(Path f, Properties p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // store writes the ISO 8859-1 form that load reads, escaping other characters, plus a
        // timestamp comment line.
        p.store(bytes, null);
        // createTempFile picks a unique name in f's own folder. Concurrent writes therefore never
        // share a temp, and the move stays within one file system.
        Path tmp = Files.createTempFile(f.toAbsolutePath().getParent(), f.getFileName() + ".", ".tmp");
        try {
            try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                ByteBuffer buf = ByteBuffer.wrap(bytes.toByteArray());
                while (buf.hasRemaining()) {
                    // A channel write may take fewer bytes than remain, hence the loop.
                    out.write(buf);
                }
                out.force(true);
            }
            moveReplacing(tmp, f);
        } finally {
            // After a successful move the temp no longer exists and this does nothing. After a
            // failure it removes the leftover.
            Files.deleteIfExists(tmp);
        }
    }

    /** SHA-256 of the file's bytes, as 64 lowercase hex digits. */
    public static String sha256(Path f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java has SHA-256
        }
        try (InputStream in = Files.newInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            // Reads 64 KiB at a time, so a large JAR is never held in memory whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        // 32 digest bytes become 64 hex digits; HexFormat.of() writes them in lowercase.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Whether {@code p} lies below {@code dir} once both are made absolute and normalised, so a
     * path read from a file on disk cannot climb out with {@code ..}. The folder itself is not
     * inside itself.
     */
    public static boolean inside(Path dir, Path p) {
        if (dir == null || p == null) {
            return false;
        }
        Path d = dir.toAbsolutePath().normalize();
        Path q = p.toAbsolutePath().normalize();
        // startsWith compares whole name elements. With dir /g/updates, /g/updates/a.jar is
        // inside, but /g/updates/../x.jar (normalised to /g/x.jar) and /g/updates2/a.jar are not.
        return !q.equals(d) && q.startsWith(d);
    }

    /**
     * Renames {@code from} to {@code to}, replacing it, atomically where the file system can. Throws
     * while the target cannot be replaced, e.g. a JAR another process holds open on Windows.
     */
    public static void moveReplacing(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // This fallback still replaces the target, but without the atomic guarantee.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
