/*
 * Describes one sound Custom Sounds can play, with two helpers that derive values from the
 * record's fields.
 */
package com.brisarix.client.audio;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.class_2960;

/**
 * A sound Custom Sounds can play: built in (a sound event of the client) or a file in the user's
 * sound folder.
 *
 * @param format          shown to the player, e.g. "OGG"
 * @param durationSeconds null when unknown
 * @param playbackId      the sound id it plays under
 * @param file            the user's file, null for built-in sounds
 */
public record CustomSoundDefinition(String id, String displayName, String format, Double durationSeconds,
                                    boolean builtIn, class_2960 playbackId, Path file) {

    public boolean isUserSound() {
        // A sound is a user sound exactly when it is not built in. CustomSoundInstance.preview
        // uses this to choose between a sound event and a file-backed instance.
        return !builtIn;
    }

    /** For example "1.5s". */
    public String durationLabel() {
        // Locale.ROOT keeps the decimal point a dot, and the value is rounded to one decimal: 1.46
        // gives "1.5s". An unknown duration gives an empty string.
        return durationSeconds == null ? "" : String.format(Locale.ROOT, "%.1fs", durationSeconds);
    }
}
