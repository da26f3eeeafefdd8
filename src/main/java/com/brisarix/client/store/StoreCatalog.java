/*
 * Defines the store's header tabs and a fixed product list for development. Each Category links a
 * tab to the product kind it filters on, where null means every kind, and supplies the tab's label
 * and icon sprite name. PRODUCTS puts LaunchCapeCatalog's capes first and adds one concept product
 * for each remaining kind. Stream.toList makes that list unmodifiable.
 */
package com.brisarix.client.store;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** The store's category tabs and the development catalogue. */
public final class StoreCatalog {

    /** The header's tabs, in header order: Discover, then one per product kind. */
    public enum Category {
        /**
         * Declaration order is the header order. values() and the EnumMap in StoreBadges.compute
         * follow it too.
         */
        DISCOVER(null, "Discover"),
        CAPES(StoreProduct.Kind.CAPE, "Capes"),
        SHIELDS(StoreProduct.Kind.SHIELD, "Shields"),
        HATS(StoreProduct.Kind.HAT, "Hats"),
        BACK(StoreProduct.Kind.BACK, "Back Cosmetics"),
        FACE(StoreProduct.Kind.FACE, "Face Cosmetics"),
        HANDS(StoreProduct.Kind.HANDS, "Hand Cosmetics");

        /** The kind the tab shows; null for the all-kinds tab. */
        public final StoreProduct.Kind kind;

        /** The plural the tab is named by, e.g. "Capes". */
        public final String label;

        Category(StoreProduct.Kind kind, String label) {
            this.kind = kind;
            this.label = label;
        }

        /** The sprite name under {@code store_icons/}: the constant's name in lower case. */
        public String icon() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The development fixtures: the three launch capes, then one concept product for each other
     * kind, so every tab has something to show. Concept products are never sold.
     */
    public static final List<StoreProduct> PRODUCTS = Stream.concat(
            LaunchCapeCatalog.PRODUCTS.stream(),
            Stream.of(
                    concept("concept-aegis_ward", "Aegis Ward", StoreProduct.Kind.SHIELD,
                            "KingdomSMP", "KingdomSMP", 800, StoreRarity.RARE),
                    concept("concept-ember_crown", "Ember Crown", StoreProduct.Kind.HAT,
                            "Creators", "Nimbrel", 900, StoreRarity.EPIC),
                    concept("concept-seraph_wings", "Seraph Wings", StoreProduct.Kind.BACK,
                            "Special", "Vexlor", 1200, StoreRarity.LEGENDARY),
                    concept("concept-frost_visor", "Frost Visor", StoreProduct.Kind.FACE,
                            "Creators", "Nimbrel", 500, StoreRarity.UNCOMMON),
                    concept("concept-gilded_gauntlets", "Gilded Gauntlets", StoreProduct.Kind.HANDS,
                            "KingdomSMP", "KingdomSMP", 600, StoreRarity.RARE))).toList();

    /**
     * Every concept starts at the epoch, so StoreBanner's one-week window never lists one as new.
     */
    private static StoreProduct concept(String id, String name, StoreProduct.Kind kind,
                                        String collection, String creator, long coins,
                                        StoreRarity rarity) {
        // The same open-ended window as the launch capes.
        return new StoreProduct(id, name, kind, collection, creator, coins,
                Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"), rarity);
    }

    private StoreCatalog() {
    }
}
