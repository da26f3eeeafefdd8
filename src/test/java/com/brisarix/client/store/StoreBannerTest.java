/*
 * Checks StoreBanner, which picks one item to show above the store from the visible announcements
 * and the products on sale, skipping anything dismissed. Shop notices come first, then products
 * that started within the last week. Each dismissal is written to a file under the config folder,
 * so a new StoreBanner built on that folder skips it too. A damaged file reads as no dismissals,
 * while a path that cannot be read as a file makes construction throw.
 */
package com.brisarix.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brisarix.client.notify.Announcement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreBannerTest {
    /**
     * Taken once when the class loads, so all start times below are measured from the same moment.
     */
    private static final Instant NOW = Instant.now();

    @TempDir
    Path config;

    private static Announcement notice(Announcement.Kind kind, String id, String title) {
        return new Announcement(id, kind, title, "", Announcement.Action.STORE, "Open Store", null, null, null,
                0, Announcement.NEVER, 0);
    }

    private static StoreProduct product(String id, String name, Instant startsAt) {
        return new StoreProduct(id, name, StoreProduct.Kind.CAPE, "Store", "Brisarix", 500,
                startsAt, Instant.parse("2100-01-01T00:00:00Z"), StoreRarity.RARE);
    }

    private final List<Announcement> visible = List.of(
            notice(Announcement.Kind.NEWS, "00000000-0000-0000-0000-000000000001", "Patch notes"),
            notice(Announcement.Kind.SHOP, "00000000-0000-0000-0000-000000000002", "Spring sale"),
            notice(Announcement.Kind.SHOP, "00000000-0000-0000-0000-000000000003", "Creator week"));
    /**
     * Start times are the epoch, one day ago, one hour ago and thirty days ago; only the one-day
     * and one-hour products fall inside the week the banner treats as new.
     */
    private final List<StoreProduct> forSale = List.of(
            product("old", "Old Cape", Instant.EPOCH),
            product("fresh", "Fresh Cape", NOW.minus(Duration.ofDays(1))),
            product("fresher", "Fresher Cape", NOW.minus(Duration.ofHours(1))),
            product("last_month", "Last Month Cape", NOW.minus(Duration.ofDays(30))));

    @Test
    void showsTheNextUndismissedItemAndADismissalSurvivesARestart() {
        StoreBanner banner = StoreBanner.inConfigDir(config);
        // Store notices come first, in feed order; news stays in the bell.
        StoreBanner.Item item = banner.current(visible, forSale);
        assertEquals("Spring sale", item.text());
        // A notice carries no product id; a product item carries its id, and its text is built
        // from the product name.
        assertNull(item.productId());
        banner.dismiss(item);
        assertEquals("Creator week", banner.current(visible, forSale).text());
        banner.dismiss(banner.current(visible, forSale));
        // Then the products that opened this week, newest first.
        item = banner.current(visible, forSale);
        assertEquals("fresher", item.productId());
        assertEquals("New in the Store: Fresher Cape", item.text());
        banner.dismiss(item);

        StoreBanner restarted = StoreBanner.inConfigDir(config);
        assertEquals("fresh", restarted.current(visible, forSale).productId());
        restarted.dismiss(restarted.current(visible, forSale));
        // Older offers are not news, so nothing is left.
        assertNull(StoreBanner.inConfigDir(config).current(visible, forSale));
    }

    @Test
    void aDamagedFileStartsOverAndAnUnreadableOneHidesTheBanner() throws IOException {
        Path file = config.resolve("brisarix").resolve("store-banner.json");
        Files.createDirectories(file.getParent());
        // JSON cut off inside the dismissed array.
        Files.writeString(file, "{\"version\":1,\"dismissed\":[");
        StoreBanner banner = StoreBanner.inConfigDir(config);
        assertEquals("Spring sale", banner.current(visible, forSale).text());
        // The next dismissal writes a sound file again.
        banner.dismiss(banner.current(visible, forSale));
        // A third StoreBanner reading the rewritten file skips Spring sale, so the save replaced
        // the damaged content.
        assertEquals("Creator week", StoreBanner.inConfigDir(config).current(visible, forSale).text());

        Files.delete(file);
        // With a folder at the file's path, inConfigDir throws rather than returning a banner.
        Files.createDirectory(file);
        assertThrows(RuntimeException.class, () -> StoreBanner.inConfigDir(config));
    }
}
