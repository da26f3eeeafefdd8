/*
 * Shared reading, trimming and writing for the seen-product and banner-dismissal files. Each file
 * is a single JSON object holding "version" and an array under the caller's key. read fills the
 * caller's ordered set, trim drops the oldest entries past a cap, and write replaces the file
 * through one rename. Both callers pass a LinkedHashSet, whose insertion order is what trim relies
 * on.
 */
package com.brisarix.client.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Set;

/**
 * The store's small config files that keep a capped, ordered set of ids under one key, beside a
 * format version: the seen products and the banner dismissals.
 */
final class StoreIdFile {
    private StoreIdFile() {
    }

    /** Reads the ids under {@code key} into {@code into}; a damaged text or another version throws. */
    static void read(String text, int version, String key, Set<String> into, int max) {
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        // A missing "version" or key makes Gson's lookup return null, so this line or the loop
        // throws a RuntimeException, which both callers catch.
        if (root.get("version").getAsInt() != version) throw new IllegalArgumentException("unknown version");
        for (JsonElement id : root.getAsJsonArray(key)) {
            // Only strings, within the cap, so a padded file cannot grow the set.
            if (into.size() < max && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                into.add(id.getAsString());
            }
        }
    }

    /** Forgets the earliest ids past the cap. */
    static void trim(Set<String> ids, int max) {
        Iterator<String> earliest = ids.iterator();
        while (ids.size() > max) {
            // The iterator is taken once and removes from the front. With max 500 and 503 ids, the
            // first three inserted go.
            earliest.next();
            earliest.remove();
        }
    }

    /** Written to a sibling first, then renamed over, so an interrupted save leaves no torn file. */
    static void write(Path file, int version, String key, Set<String> ids) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        root.add(key, array);
        // The temp name is fixed, for example store-seen.json.tmp, so each save overwrites any
        // leftover.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.createDirectories(file.getParent());
        Files.writeString(temp, root.toString(), StandardCharsets.UTF_8);
        // ATOMIC_MOVE throws where the file system cannot move atomically. Both callers catch
        // IOException and warn once.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
