/*
 * Loads the client's built-in presets from the jar once and hands every later caller the same
 * unmodifiable list. Each id in IDS names a JSON resource under FOLDER that is parsed with
 * Preset.parse. A failure on one file drops only that preset. The method is synchronized, so
 * concurrent first calls still read the files only once.
 */
package com.brisarix.client.preset;

import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The presets that ship with the client, as shareable preset files in the jar under
 * {@code /assets/brisarix-client/presets/}, listed in the order they are shown.
 */
public final class PresetLibrary {
    private static final String FOLDER = "/assets/brisarix-client/presets/";
    /** File stems, which are also the preset ids. */
    private static final String[] IDS = {"pvp", "minimal", "clear-view"};

    /** Read once, on first use. */
    private static List<Preset> bundled;

    private PresetLibrary() {
    }

    /** Never null; a file that is missing or unreadable is logged and left out. */
    public static synchronized List<Preset> bundled() {
        // The null check doubles as the loaded flag. A list that comes out empty is still
        // non-null, so files that failed are not tried again this session.
        if (bundled == null) {
            List<Preset> presets = new ArrayList<>();
            for (String id : IDS) {
                try (InputStream in = PresetLibrary.class.getResourceAsStream(FOLDER + id + ".json")) {
                    if (in == null) throw new IOException("not in the jar");
                    presets.add(Preset.parse(id, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                } catch (IOException | RuntimeException e) {
                    BrisarixClient.LOGGER.error("Failed to read bundled preset {}", id, e);
                }
            }
            bundled = List.copyOf(presets);
        }
        return bundled;
    }
}
