/*
 * Checks how StoreBadges.compute turns the products on sale, an ownership test and a Seen record
 * into a map from category to Badge.NEW, and how Seen remembers what was opened. Seen loads from a
 * config folder and saves there when open adds ids it had not seen. Its revision changes only
 * then, so a caller can tell when badges need computing again. Each test gets its own temporary
 * folder, so a second Seen made from it reads what the first one saved.
 */
package com.brisarix.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.brisarix.client.store.StoreBadges.Badge;
import com.brisarix.client.store.StoreCatalog.Category;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreBadgesTest {
    @TempDir
    Path config;

    /**
     * The id doubles as the display name, and the sale window runs from the epoch to 2100, so
     * every product counts as on sale whenever the test runs.
     */
    private static StoreProduct product(String id, StoreProduct.Kind kind) {
        return new StoreProduct(id, id, kind, "Store", "Brisarix", 500,
                Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"), StoreRarity.COMMON);
    }

    private final StoreProduct cape = product("ember_cape", StoreProduct.Kind.CAPE);
    private final StoreProduct shield = product("shield:oak", StoreProduct.Kind.SHIELD);
    private final StoreProduct hat = product("hat:top_hat", StoreProduct.Kind.HAT);
    private final List<StoreProduct> forSale = List.of(cape, shield, hat);
    /**
     * Only the hat is owned, so the hat's tab never appears in the expected maps.
     */
    private final Predicate<String> owned = id -> id.equals("hat:top_hat");

    @Test
    void aCategoryShowsABadgeUntilItsProductsHaveBeenSeen() {
        StoreBadges.Seen seen = StoreBadges.Seen.inConfigDir(config);
        // Owned products are never news; the all-kinds tab asks about the capes it shows.
        assertEquals(Map.of(Category.DISCOVER, Badge.NEW, Category.CAPES, Badge.NEW, Category.SHIELDS, Badge.NEW),
                StoreBadges.compute(forSale, owned, seen));

        int revision = seen.revision();
        seen.open(List.of(cape));
        assertNotEquals(revision, seen.revision());
        // Opening the cape clears both the capes tab and the discover tab, leaving only shields.
        assertEquals(Map.of(Category.SHIELDS, Badge.NEW), StoreBadges.compute(forSale, owned, seen));

        // A second Seen over the same folder reads the saved set, as after a restart.
        StoreBadges.Seen restarted = StoreBadges.Seen.inConfigDir(config);
        assertEquals(Map.of(Category.SHIELDS, Badge.NEW), StoreBadges.compute(forSale, owned, restarted));
        restarted.open(List.of(shield));
        // A category with nothing new is left out of the map, so the result is empty rather than
        // holding other badges.
        assertEquals(Map.of(), StoreBadges.compute(forSale, owned, restarted));
    }

    @Test
    void rules() throws IOException {
        StoreBadges.Seen seen = StoreBadges.Seen.inConfigDir(config);
        seen.open(List.of(cape));
        // Showing what was seen already changes nothing, so the badges are not recomputed.
        int revision = seen.revision();
        seen.open(List.of(cape));
        assertEquals(revision, seen.revision());

        // A damaged file is an empty set, never an error.
        Files.writeString(config.resolve("brisarix").resolve("store-seen.json"), "not json");
        assertEquals(Badge.NEW, StoreBadges.compute(forSale, owned, StoreBadges.Seen.inConfigDir(config))
                .get(Category.CAPES));

        // A config folder that cannot be written still keeps the seen set for the session.
        Path blocked = config.resolve("blocked");
        // A regular file sits where the config folder should be, so no save below it can succeed.
        Files.writeString(blocked, "a file where the folder should be");
        StoreBadges.Seen unsaved = StoreBadges.Seen.inConfigDir(blocked);
        unsaved.open(List.of(cape, shield));
        assertEquals(Map.of(), StoreBadges.compute(forSale, owned, unsaved));
    }
}
