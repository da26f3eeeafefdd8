/*
 * Holds a fixed list of three launch capes built by a private factory, and checks whether an id
 * belongs to that list by a linear scan over it.
 */
package com.brisarix.client.store;

import java.time.Instant;
import java.util.List;

/** The built-in launch cape offers. */
public final class LaunchCapeCatalog {
    private LaunchCapeCatalog() {}

    public static final List<StoreProduct> PRODUCTS = List.of(
            cape("vexlors_dynasty", "Vexlor's Dynasty", "Vexlor", 1000, StoreRarity.EPIC),
            cape("glory_to_hanuman", "Glory to Hanuman", "KingdomSMP", 1000, StoreRarity.EPIC),
            cape("thorned_seraph", "Thorned Seraph", "Nimbrel", 700, StoreRarity.RARE));

    private static StoreProduct cape(String id, String name, String creator, long coins,
                                     StoreRarity rarity) {
        // Collection is picked by id alone, so "thorned_seraph" falls through to "Special".
        String collection = id.equals("vexlors_dynasty") ? "Creators"
                : id.equals("glory_to_hanuman") ? "KingdomSMP" : "Special";
        // Every cape gets the epoch as its start and a fixed far-future instant as its end.
        return new StoreProduct(id, name, StoreProduct.Kind.CAPE, collection, creator,
                coins, Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"), rarity);
    }

    public static boolean contains(String id) {
        return PRODUCTS.stream().anyMatch(product -> product.id().equals(id));
    }
}
