package com.brisarix.client.preset;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The one-level pre-preset backup: the full configuration as it was before a preset apply, in the
 * same {@code modules + hud + clientSettings} shape as a preset, plus an {@code id} of
 * {@code "backup"} so a snapshot can be fed straight through the preset applier.
 *
 * <p>The file's existence IS the slot's state: absent means "nothing to restore". Applying never
 * refuses just because a backup exists (see {@link PresetApplier#applyWithBackup}); the backup is
 * kept and the new preset is applied over it.</p>
 */
public final class PresetBackup {
    private final Path file;

    public PresetBackup(Path file) {
        this.file = file;
    }

    /**
     * The backup file for the given config directory.
     */
    public static PresetBackup inConfigDir(Path configDir) {
        return new PresetBackup(configDir.resolve("brisarix").resolve("preset-backup.json"));
    }

    public Path file() {
        return file;
    }

    public boolean exists() {
        // A directory or a missing file at this path both count as no backup.
        return Files.isRegularFile(file);
    }

    /**
     * Writes {@code snapshot} to the backup file atomically (same-directory temp file then
     * {@link StandardCopyOption#ATOMIC_MOVE}). Whether an existing backup may be replaced is the
     * caller's call ({@link PresetApplier#applyWithBackup} writes only when none exists).
     */
    public boolean write(JsonObject snapshot) {
        return writeAtomically(file, snapshot);
    }

    static boolean writeAtomically(Path file, JsonObject json) {
        // The temp file sits beside the target so the move stays on one file system, which
        // ATOMIC_MOVE needs. For example, preset-backup.json is staged as preset-backup.json.tmp.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
            // Readers see either the old file or the complete new one, never a half-written file.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.error("Failed to write {}", file, e);
            // This only cleans up the temp file. A failure here is ignored because the write has
            // already been reported as failed.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Reads the backup snapshot, or {@code null} when the file is absent, unreadable, or not a JSON
     * object.
     */
    public JsonObject read() {
        if (!exists()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A file that parses to something other than an object, such as an array, reads as
            // null. Restore then reports nothing to restore and leaves the file where it is.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.error("Failed to read the preset backup {}", file, e);
            return null;
        }
    }

    /**
     * Deletes the backup, so the slot is empty again. Used after a restore.
     */
    public void delete() {
        try {
            // A missing file is not an error, so deleting an empty slot does nothing.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            BrisarixClient.LOGGER.error("Failed to delete the preset backup {}", file, e);
        }
    }
}
