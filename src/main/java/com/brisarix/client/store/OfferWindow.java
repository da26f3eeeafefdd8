package com.brisarix.client.store;

/**
 * Whether a discounted offer's dated window is open, and when it next opens
 * or closes. A null product counts as not open.
 */
public final class OfferWindow {

    /**
     * Whether the offer is open at this instant: from its start, inclusive,
     * up to its end, exclusive.
     */
    public static boolean active(StoreProduct product, long nowMillis) {
        // A window whose end is not after its start is never open.
        return product != null
                && nowMillis >= product.startsAt().toEpochMilli()
                && nowMillis < product.endsAt().toEpochMilli();
    }

    /**
     * The next moment either end of the window is reached, or
     * {@link Long#MAX_VALUE} if neither is ahead.
     */
    public static long next(StoreProduct product, long nowMillis) {
        // product must not be null here; active is the null-tolerant check.
        long starts = product.startsAt().toEpochMilli();
        long ends = product.endsAt().toEpochMilli();
        if (nowMillis < starts) {
            return starts;
        }
        // Once the end has passed nothing lies ahead, so MAX_VALUE means no further change.
        return nowMillis < ends ? ends : Long.MAX_VALUE;
    }

    private OfferWindow() {
    }
}
