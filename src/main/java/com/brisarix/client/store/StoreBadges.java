/*
 * Decides which store category icons carry a "NEW" mark, draws that mark, and keeps on disk the
 * ids of products already shown in a storefront. compute checks each category against the products
 * for sale, the owned test and a Seen instance, and draw renders the result. Seen is loaded once
 * with inConfigDir and grows through open. Each change bumps revision, so callers can tell when to
 * compute again. Loading and saving go through StoreIdFile.
 */
package com.brisarix.client.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_327;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "New" marks on the category icons. A category is marked while it offers a product that is
 * neither owned nor yet seen in an opened storefront.
 */
public final class StoreBadges {
    private static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Store");

    public enum Badge { NONE, NEW }

    /** The marked categories; a category left out has {@link Badge#NONE}. */
    public static Map<StoreCatalog.Category, Badge> compute(List<StoreProduct> forSale,
                                                            Predicate<String> owned, Seen seen) {
        // EnumMap keeps the categories in declaration order. Only NEW entries are ever put, so an
        // empty map means no marks; with nothing for sale it always stays empty.
        Map<StoreCatalog.Category, Badge> badges = new EnumMap<>(StoreCatalog.Category.class);
        for (StoreCatalog.Category category : StoreCatalog.Category.values()) {
            // The all-kinds tab shows capes, as HubSections fills it, so it is asked about capes.
            StoreProduct.Kind kind = category.kind == null ? StoreProduct.Kind.CAPE : category.kind;
            // One unowned, unseen product is enough. For example, a single new shield marks
            // SHIELDS; once open has recorded it, the next compute leaves SHIELDS out.
            if (forSale.stream().anyMatch(p -> p.kind() == kind && !owned.test(p.id()) && !seen.seen(p.id()))) {
                badges.put(category, Badge.NEW);
            }
        }
        return badges;
    }

    /** Draws the badge over the top-right corner of an icon of the given size. */
    public static void draw(class_332 g, class_327 font, Badge b, int x, int y, int size) {
        // NONE draws nothing.
        if (b == Badge.NONE) return;
        String text = "NEW";
        // Overhangs the icon's corner by 3 px, like the notification bell's count.
        int width = font.method_1727(text) + 4;
        // The label's right edge lands at x + size + 3. For example, size 22 and a 20 px label
        // span x + 5 to x + 25, and y − 3 to y + 6.
        int left = x + size - width + 3, top = y - 3;
        // A fill given by corners, then a call over the same 9 px box given by width and height,
        // then the text 2 px in and 1 px down.
        g.method_25294(left, top, left + width, top + 9, StoreStyle.GOLD);
        g.method_73198(left, top, width, 9, 0xFF846533);
        g.method_51433(font, text, left + 2, top + 1, 0xFF2B2419, false);
    }

    /** The ids of the products shown so far, kept in {@code config/brisarix/store-seen.json}. */
    public static final class Seen {
        private static final int VERSION = 1;

        /** A larger file is not read at all. */
        private static final long MAX_FILE_BYTES = 256 * 1024;

        /** The most ids kept; the earliest seen are forgotten first. */
        private static final int MAX_IDS = 4096;

        private final Path file;
        /**
         * Insertion order is what lets StoreIdFile.trim forget the earliest seen ids first.
         */
        private final Set<String> ids = new LinkedHashSet<>();
        /**
         * Starts at 0 on every load and is never saved; it only counts changes made this session.
         */
        private int revision;
        /**
         * Keeps a save that keeps failing to one log line per Seen instance.
         */
        private boolean warned;

        private Seen(Path file) {
            this.file = file;
        }

        /** Loads the seen ids; a missing, unreadable or damaged file is an empty set, never an error. */
        public static Seen inConfigDir(Path configDir) {
            Seen seen = new Seen(configDir.resolve("brisarix").resolve("store-seen.json"));
            try {
                // A file over MAX_FILE_BYTES is skipped without an error, so the set starts empty.
                if (Files.size(seen.file) <= MAX_FILE_BYTES) {
                    // read applies MAX_IDS itself, so a file with more ids keeps only its first
                    // 4096.
                    StoreIdFile.read(Files.readString(seen.file, StandardCharsets.UTF_8), VERSION, "seen", seen.ids, MAX_IDS);
                }
            } catch (IOException | RuntimeException unreadable) {
                // The first launch has no file. Anything else starts over too: at worst a badge
                // shows again.
                seen.ids.clear();
            }
            return seen;
        }

        /** Marks the products shown in the opened storefront as seen, and saves when that is news. */
        public void open(Collection<StoreProduct> shown) {
            boolean changed = false;
            for (StoreProduct product : shown) {
                // The compound assignment, rather than a short-circuiting test, makes sure every
                // shown product is added even after the first new one.
                changed |= ids.add(product.id());
            }
            if (!changed) return;
            // Trimming after adding means that with 4096 ids and 3 new ones, the 3 earliest are
            // dropped.
            StoreIdFile.trim(ids, MAX_IDS);
            revision++;
            // By the time save runs, the set and revision have already changed, so a failed save
            // leaves both as they are.
            save();
        }

        /** Changes whenever the seen set does. */
        public int revision() {
            return revision;
        }

        /**
         * Private, but compute reaches it because it belongs to the enclosing class.
         */
        private boolean seen(String id) {
            return ids.contains(id);
        }

        private void save() {
            try {
                StoreIdFile.write(file, VERSION, "seen", ids);
            } catch (IOException | RuntimeException failure) {
                // The set still holds in memory for this session. Warned once, not on every open.
                if (!warned) {
                    warned = true;
                    LOGGER.warn("Store: could not save the seen products ({})", failure.getClass().getSimpleName());
                }
            }
        }
    }

    private StoreBadges() {
    }
}
