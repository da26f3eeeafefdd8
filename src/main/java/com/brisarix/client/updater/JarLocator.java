package com.brisarix.client.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Refuses automatic updates unless exactly one {@code .jar} in the mods folder carries our mod
 * id — that JAR is the one swap target. {@link #idOf(Path)} is a conservative scan of a small
 * {@code fabric.mod.json}. A duplicate is never deleted automatically.
 */
public final class JarLocator {
    /**
     * The first "id" key in the text wins, at any nesting depth. Only lowercase letters, digits,
     * '_' and '-', 1 to 64 characters, match.
     */
    private static final Pattern ID = Pattern.compile(
            "\"id\"\\s*:\\s*\"([a-z0-9_-]{1,64})\"");

    private JarLocator() {}

    /** Why {@code origin} cannot be updated, or {@code null} when the helper may swap it. */
    public static String refusal(Path origin, String modId) {
        if (origin == null) {
            return "mod origin unknown";
        }
        if (!Files.isRegularFile(origin) || !origin.getFileName().toString().endsWith(".jar")) {
            return "not running from a JAR (" + origin + "), e.g. a development environment";
        }
        if (!Files.isWritable(origin) || !Files.isWritable(origin.getParent())) {
            return "mods folder is not writable";
        }
        List<Path> copies = copies(origin.getParent(), modId);
        // Zero copies also refuses: the running JAR itself must be found by its id.
        if (copies.size() != 1) {
            return "found " + copies.size() + " copies of mod " + modId
                    + " in " + origin.getParent() + ": " + copies;
        }
        return null;
    }

    public static List<Path> copies(Path dir, String modId) {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.jar")) {
            for (Path p : stream) {
                if (modId.equals(idOf(p))) {
                    // Absolute, normalized paths keep the listed copies comparable and readable in
                    // messages.
                    out.add(p.toAbsolutePath().normalize());
                }
            }
        } catch (IOException e) {
            // an unreadable folder yields the copies found so far
        }
        return out;
    }

    /** The {@code "id"} of the bundled Fabric mod metadata, if the JAR carries one. */
    public static String idOf(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            // The declared size is capped at 256 KiB. An unknown size (-1) passes, so the read
            // below is capped too.
            if (entry == null || entry.getSize() > (256 << 10)) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                String text = new String(in.readNBytes(256 << 10), StandardCharsets.UTF_8);
                Matcher m = ID.matcher(text);
                return m.find() ? m.group(1) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
