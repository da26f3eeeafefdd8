/*
 * Formats Arkoin amounts for display and works out how far a balance falls short of a price. Both
 * are stateless static helpers. A negative amount formats with its sign, for example -1,500.
 */
package com.brisarix.client.store;

import java.util.Locale;

/** Arkoin amounts as the store shows them. */
public final class ArkCoins {

    /** The amount with its thousands grouped, e.g. {@code 12,500}. */
    public static String format(long coins) {
        // Locale.ROOT groups with a comma whatever the player's own locale would use.
        return String.format(Locale.ROOT, "%,d", coins);
    }

    /** How many Arkoins the balance lacks for the price; 0 once the balance covers it. */
    public static long missing(long price, long balance) {
        // For example, a price of 1,000 against a balance of 620 misses 380, and against 2,500
        // misses nothing.
        return Math.max(0L, price - balance);
    }

    /**
     * No instances; both members are static.
     */
    private ArkCoins() {
    }
}
