/*
 * Chooses the single banner item to show above the store lanes and records which items the player
 * has dismissed. inConfigDir loads the dismissal keys. current walks shop announcements and then
 * recent products in priority order and returns the first key not yet dismissed. dismiss adds a
 * key and saves. Keys carry an "announcement:" or "product:" prefix, so one set holds both kinds.
 * Saving goes through StoreIdFile, as it does for StoreBadges.Seen.
 */
package com.brisarix.client.store;

import com.brisarix.client.notify.Announcement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one-line banner above the store lanes. It shows one item at a time until the player
 * dismisses it: store announcements first, newest first as the feed orders them, then products
 * whose offer opened in the last week, newest first. Dismissals are kept in
 * {@code config/brisarix/store-banner.json}.
 */
public final class StoreBanner {
    private static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Store");
    private static final int VERSION = 1;

    /** A larger file is not read at all. */
    private static final long MAX_FILE_BYTES = 256 * 1024;

    /** The most dismissals kept; the earliest are forgotten first. */
    private static final int MAX_IDS = 500;

    /** How long after its offer opens a product is news. */
    private static final long NEW_FOR = 7L * 24 * 60 * 60 * 1000;

    private final Path file;
    /**
     * Insertion order lets trim drop the oldest dismissals first.
     */
    private final Set<String> dismissed = new LinkedHashSet<>();
    private boolean warned;

    private StoreBanner(Path file) {
        this.file = file;
    }

    /**
     * Loads the dismissals. A missing file is none, and a damaged one starts over; a file that
     * cannot be read at all throws, and the screen then shows no banner.
     */
    public static StoreBanner inConfigDir(Path configDir) {
        StoreBanner banner = new StoreBanner(configDir.resolve("brisarix").resolve("store-banner.json"));
        String text;
        try {
            // An oversized file is treated like having no file: the banner starts with no
            // dismissals.
            if (Files.size(banner.file) > MAX_FILE_BYTES) return banner;
            text = Files.readString(banner.file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException first) {
            // No file yet, as on a first run, so there are no dismissals.
            return banner;
        } catch (IOException unreadable) {
            // Unlike Seen, which starts empty on any failure, a read error other than a missing
            // file escapes here as an unchecked exception.
            throw new UncheckedIOException(unreadable);
        }
        try {
            // read throws on bad JSON, on a missing version or key, or on a version other than 1.
            // It may already have added some ids by then, which is why the set is cleared.
            StoreIdFile.read(text, VERSION, "dismissed", banner.dismissed, MAX_IDS);
        } catch (RuntimeException damaged) {
            // At worst a dismissed item shows once more; the next dismissal writes a sound file.
            banner.dismissed.clear();
        }
        return banner;
    }

    /** The first item not yet dismissed, or null when there is none. */
    public Item current(List<Announcement> visible, List<StoreProduct> forSale) {
        // Announcements are taken in the order of the given list. The first undismissed shop
        // notice wins before any product is even looked at.
        for (Announcement announcement : visible) {
            // News and updates belong to the bell; only store notices take the banner.
            if (announcement.kind() != Announcement.Kind.SHOP) continue;
            // A null product id is what marks this item as a notice.
            Item item = new Item("announcement:" + announcement.id(), announcement.title(), null);
            if (!dismissed.contains(item.key)) return item;
        }
        // Every product is judged against this one instant. For example, a product that opened 3
        // days ago (259,200,000 ms) passes the one-week filter, while one from 8 days ago does
        // not. Dismissed items are filtered out after the newest-first sort, so the next newest
        // item takes their place.
        long now = System.currentTimeMillis();
        // Products without a start date open at the epoch, so they are never news.
        return forSale.stream()
                .filter(product -> now - product.startsAt().toEpochMilli() < NEW_FOR)
                .sorted(Comparator.comparing(StoreProduct::startsAt).reversed())
                .map(product -> new Item("product:" + product.id(), "New in the Store: " + product.name(), product.id()))
                .filter(item -> !dismissed.contains(item.key))
                .findFirst()
                .orElse(null);
    }

    /** Dismisses the item for good; a failed save still dismisses it for this session. */
    public void dismiss(Item item) {
        // A key that is already dismissed returns here, so nothing is written.
        if (!dismissed.add(item.key)) return;
        // Caps the set at 500 before writing, forgetting the earliest dismissals.
        StoreIdFile.trim(dismissed, MAX_IDS);
        save();
    }

    private void save() {
        try {
            StoreIdFile.write(file, VERSION, "dismissed", dismissed);
        } catch (IOException | RuntimeException failure) {
            if (!warned) {
                warned = true;
                LOGGER.warn("Store: could not save the banner dismissals ({})", failure.getClass().getSimpleName());
            }
        }
    }

    /** One banner entry: its label, and the product it is about (null for a store notice). */
    public static final class Item {
        /** What a dismissal records: the announcement or product id, prefixed so the two never meet. */
        private final String key;
        private final String text;
        private final String productId;

        /**
         * Only current creates items, so every key carries one of its two prefixes.
         */
        private Item(String key, String text, String productId) {
            this.key = key;
            this.text = text;
            this.productId = productId;
        }

        public String text() {
            return text;
        }

        public String productId() {
            return productId;
        }
    }
}
