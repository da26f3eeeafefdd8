package com.brisarix.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The player's own presets: one JSON file per preset in {@code config/brisarix/presets/}.
 *
 * <p>The interface is name-based. Underneath, each file is named by a safe filename stem
 * derived from the title, and saves are delegated to {@link PresetBackup#writeAtomically}.
 */
public final class UserPresetStore {
    /** The most presets the player can save. */
    public static final int MAX_PRESETS = 30;
    /** What a title is trimmed to. */
    public static final int MAX_NAME_LENGTH = 32;
    /** The title used when the requested name is empty. */
    public static final String DEFAULT_NAME = "My Preset";

    /**
     * Every preset made by create carries this description.
     */
    static final String DESCRIPTION = "Your own setup";
    /** The longest filename stem. */
    private static final int MAX_STEM_LENGTH = 40;
    /**
     * These are matched against the whole lowercased stem; fileStem prefixes a match with preset-.
     */
    private static final Set<String> RESERVED_STEMS = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private final Path folder;
    /**
     * Each failing path is logged once per store instance.
     */
    private final Set<Path> reported = new HashSet<>();

    public UserPresetStore(Path folder) {
        this.folder = folder;
    }

    /** The real location: the program's own folder under the game's config directory. */
    public static UserPresetStore inConfigDir(Path configDir) {
        return new UserPresetStore(configDir.resolve("brisarix").resolve("presets"));
    }

    public Path folder() {
        return folder;
    }

    /**
     * The presets on disk, sorted by title for display (case-insensitive; id as the tiebreak so
     * the order never depends on the file system). A folder that does not exist yet is simply
     * empty.
     */
    public List<Preset> list() {
        if (!Files.isDirectory(folder)) return List.of();
        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            files = stream.filter(UserPresetStore::isPresetFile).toList();
        } catch (IOException e) {
            report(folder, e);
            return List.of();
        }
        List<Preset> presets = new ArrayList<>();
        for (Path file : files) {
            try {
                // The stem keeps the file name's case, because the five-character suffix is cut
                // off by length.
                Preset parsed = Preset.parse(stem(file), Files.readString(file, StandardCharsets.UTF_8));
                // The title a file declares wins; the stem is the id even when a hand-edit
                // renamed the declared id out from under it.
                presets.add(new Preset(stem(file), parsed.title(), parsed.description(),
                        parsed.modules(), parsed.hud(), parsed.clientSettings()));
            } catch (IOException | RuntimeException e) {
                // An unreadable file is logged and skipped, and the other presets are still
                // listed.
                report(file, e);
            }
        }
        presets.sort(Comparator.comparing((Preset preset) -> preset.title().toLowerCase(Locale.ROOT))
                .thenComparing(Preset::id));
        return List.copyOf(presets);
    }

    /** Whether the cap on saved presets has been reached. */
    public boolean isFull() {
        if (!Files.isDirectory(folder)) return false;
        try (Stream<Path> stream = Files.list(folder)) {
            // This counts files, not parsed presets, so a broken file still uses one of the slots.
            return stream.filter(UserPresetStore::isPresetFile).count() >= MAX_PRESETS;
        } catch (IOException e) {
            report(folder, e);
            // If the folder cannot be listed, the store is not treated as full.
            return false;
        }
    }

    /**
     * Writes {@code snapshot} as a new preset named after {@code requestedName}, made unique
     * among the existing titles, or returns {@code null} at the cap or on a write failure. The
     * filename stem is fixed here; a rename only rewrites the title.
     */
    public Preset create(String requestedName, JsonObject snapshot) {
        if (isFull()) return null;
        // Titles only compare against presets that parsed, because unreadable files are not in
        // list().
        String name = uniqueName(requestedName, titles(list(), null));
        // Stems are checked on disk as well: "My Preset" becomes my-preset, and a second one,
        // titled "My Preset (2)", becomes my-preset-2.
        String id = freeStem(fileStem(name));
        JsonObject json = PresetCodec.shareable(id, name, DESCRIPTION, snapshot);
        return PresetBackup.writeAtomically(folder.resolve(id + ".json"), json) ? Preset.of(id, json) : null;
    }

    /**
     * Retitles a preset in place, keeping the rest of its file. Renaming to the name it already
     * carries succeeds without suffixing. Returns the renamed preset, or {@code null} when the
     * file cannot be read or written.
     */
    public Preset rename(Preset preset, String requestedName) {
        Path file = folder.resolve(preset.id() + ".json");
        JsonObject json = readObject(file);
        if (json == null) return null;
        // The preset's own title is excluded, so renaming to the same title adds no suffix.
        String name = uniqueName(requestedName, titles(list(), preset.id()));
        // Only the title changes; the id and file name stay the same.
        json.addProperty("title", name);
        return PresetBackup.writeAtomically(file, json) ? Preset.of(preset.id(), json) : null;
    }

    /** Deletes a preset file. Returns whether a file was actually removed. */
    public boolean delete(Preset preset) {
        try {
            return Files.deleteIfExists(folder.resolve(preset.id() + ".json"));
        } catch (IOException e) {
            BrisarixClient.LOGGER.error("Failed to delete preset {}", preset.id(), e);
            return false;
        }
    }

    /**
     * The title to store: the request without control characters, trimmed to
     * {@link #MAX_NAME_LENGTH}. An empty result becomes {@link #DEFAULT_NAME}; case-insensitive
     * collisions get {@code (2)}, {@code (3)}, … so two presets never share one title.
     */
    static String uniqueName(String requested, Collection<String> taken) {
        String base = clean(requested == null ? "" : requested);
        if (base.isEmpty()) base = DEFAULT_NAME;
        Set<String> lower = new HashSet<>();
        for (String title : taken) lower.add(title.toLowerCase(Locale.ROOT));
        String name = base;
        // The base is cut so the name plus its suffix fits the limit: a 32-character base with "
        // (2)" keeps 28 characters, trimmed so no space comes before the suffix.
        for (int n = 2; lower.contains(name.toLowerCase(Locale.ROOT)); n++) {
            String suffix = " (" + n + ")";
            name = base.substring(0, Math.min(base.length(), MAX_NAME_LENGTH - suffix.length())).trim() + suffix;
        }
        return name;
    }

    /**
     * The filename stem for a title: lowercase letters and digits, other runs collapsed to one
     * dash, trimmed to {@link #MAX_STEM_LENGTH}. A title that slugifies to nothing becomes
     * {@code preset}; a Windows device name such as {@code con} gets a {@code preset-} prefix.
     */
    static String fileStem(String name) {
        StringBuilder builder = new StringBuilder();
        boolean dash = false;
        // Non-ASCII letters count as separators: "Café Mode!" becomes caf-mode.
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                builder.append(c);
                dash = false;
            } else if (!dash && builder.length() > 0) {
                builder.append('-');
                dash = true;
            }
        }
        String stem = builder.toString();
        // Cutting happens before the trailing-dash loop, so a cut that ends on a dash is cleaned
        // up too.
        if (stem.length() > MAX_STEM_LENGTH) stem = stem.substring(0, MAX_STEM_LENGTH);
        while (stem.endsWith("-")) stem = stem.substring(0, stem.length() - 1);
        // A title with no letters or digits, such as "!!!", gets the stem preset.
        if (stem.isEmpty()) return "preset";
        return RESERVED_STEMS.contains(stem) ? "preset-" + stem : stem;
    }

    /** {@code stem}, or {@code stem-2}, {@code stem-3}, … — whichever file is free. */
    private String freeStem(String stem) {
        String candidate = stem;
        for (int n = 2; Files.exists(folder.resolve(candidate + ".json")); n++) candidate = stem + "-" + n;
        return candidate;
    }

    private static String clean(String name) {
        StringBuilder builder = new StringBuilder();
        for (char c : name.toCharArray()) {
            // ISO control characters, U+0000–U+001F and U+007F–U+009F, are removed.
            if (!Character.isISOControl(c)) builder.append(c);
        }
        String trimmed = builder.toString().trim();
        // The text is trimmed again after the cut so the title never ends in a space.
        return trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH).trim() : trimmed;
    }

    private static List<String> titles(List<Preset> presets, String exceptId) {
        List<String> titles = new ArrayList<>();
        for (Preset preset : presets) {
            // A null exceptId matches no id, so every title is kept.
            if (!preset.id().equals(exceptId)) titles.add(preset.title());
        }
        return titles;
    }

    private JsonObject readObject(Path file) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A file whose root is not an object is handled like one that cannot be read.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            report(file, e);
            return null;
        }
    }

    private void report(Path path, Exception e) {
        if (reported.add(path)) {
            BrisarixClient.LOGGER.warn("Skipping unreadable preset {}: {}", path, e.toString());
        }
    }

    private static boolean isPresetFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")
                && Files.isRegularFile(path);
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        // Only called on names that pass isPresetFile, so the five-character suffix is always
        // present.
        return name.substring(0, name.length() - ".json".length());
    }
}
