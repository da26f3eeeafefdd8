/*
 * Holds one immutable store listing, and its compact constructor normalises and validates every
 * field before the record exists. Names are defaulted, discount fields are dropped or completed,
 * and only then is the data checked, so a bad discount never throws but a bad id, price or time
 * window does. The nine-argument constructor makes a listing with no discount. The accessor
 * methods derive availability, discount state, colour and concept status from the stored fields.
 */
package com.brisarix.client.store;

import java.time.Instant;
import java.util.Objects;

public record StoreProduct(
        String id,
        String name,
        Kind kind,
        String collection,
        String creator,
        long coins,
        Instant startsAt,
        Instant endsAt,
        StoreRarity rarity,
        long compareAt,
        int discountPercent,
        boolean discountTag
) {
    public enum Kind {
        /**
         * Each kind carries a display label.
         */
        CAPE("Cape"), SHIELD("Shield"), HAT("Hat"), BACK("Back"), FACE("Face"), HANDS("Hands");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    public StoreProduct(
            String id,
            String name,
            Kind kind,
            String collection,
            String creator,
            long coins,
            Instant startsAt,
            Instant endsAt,
            StoreRarity rarity
    ) {
        // Passing compareAt 0 makes the compact constructor also clear discountTag.
        this(id, name, kind, collection, creator, coins, startsAt, endsAt, rarity, 0L, 0, false);
    }

    /**
     * {@code compareAt}/{@code discountPercent} are normalised here. A discount that is not a discount
     * ({@code compareAt <= coins}) or has an out-of-range percentage is dropped whole.
     */
    public StoreProduct {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(rarity);
        Objects.requireNonNull(collection);
        Objects.requireNonNull(creator);
        Objects.requireNonNull(startsAt);
        Objects.requireNonNull(endsAt);

        // Blank names and names equal to the id are replaced before validation, so a name can
        // never fail the blank check below.
        if (name.isBlank() || name.equals(id)) {
            name = "Unnamed Cosmetic";
        }

        // Drops the whole discount when it is not a real reduction or is out of range: coins 80
        // with compareAt 100 and percent 120 is dropped, and any coins of 0 or less drops it too.
        if (compareAt <= coins || coins <= 0L || discountPercent < 0 || discountPercent > 99) {
            compareAt = 0L;
            discountPercent = 0;
        }

        // With no given percentage it is derived by integer division: coins 75 and compareAt 100
        // give 25 * 100 / 100 = 25, while coins 1 and compareAt 1000 give 999 * 100 / 1000 = 99.
        if (compareAt == 0L) {
            discountTag = false;
        } else if (discountPercent == 0) {
            /*
             * No percentage given: derive it from the two prices.
             */
            discountPercent = Math.clamp((compareAt - coins) * 100L / compareAt, 0, 99);
        }

        // Runs after normalisation; a window where endsAt equals startsAt is rejected.
        if (id.isBlank() || name.isBlank() || coins < 0L || !endsAt.isAfter(startsAt)) {
            throw new IllegalArgumentException("Invalid store presentation data");
        }
    }

    public boolean availableAt(Instant now) {
        // The start is inclusive and the end exclusive.
        return !now.isBefore(startsAt) && now.isBefore(endsAt);
    }

    public boolean discounted() {
        // After normalisation, compareAt is positive only for a kept discount.
        return compareAt > 0;
    }

    public int color() {
        return rarity.color;
    }

    /**
     * Concept products are those whose id starts with {@code concept-}.
     */
    public boolean concept() {
        return id.startsWith("concept-");
    }
}
