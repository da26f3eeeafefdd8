/*
 * An in-memory storefront runs with a simulated wallet and no network. tick moves the wallet from
 * LOADING or REFRESHING to READY, or to UNAVAILABLE in the OFFLINE scenario, once 450 ms have
 * passed since loadStarted. refresh, scenario and reset restart that timer. purchase checks its
 * conditions in a fixed order, deducts coins and records the id, then emits an event that cannot
 * fail the call.
 */
package com.brisarix.client.store;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Endpoint-free, in-memory store model with a simulated wallet. */
public final class PreviewStore {
    public enum WalletState { LOADING, READY, REFRESHING, UNAVAILABLE }
    public enum Scenario { STANDARD, FUNDED, EMPTY, OFFLINE }
    public enum Result { SUCCESS, ALREADY_OWNED, INSUFFICIENT, UNAVAILABLE, EXPIRED, UNKNOWN_PRODUCT }
    public enum Filter { ALL, OWNED }

    /**
     * These are the ids of bought products, and only reset clears them.
     */
    private final Set<String> owned = new HashSet<>();
    private final StoreEvents events;
    private WalletState state = WalletState.LOADING;
    private Scenario scenario = Scenario.STANDARD;
    private long balance = 620;
    private long loadStarted;

    public PreviewStore(Instant now, long nanoTime, StoreEvents events) {
        this.events = events;
        this.loadStarted = nanoTime;
    }

    /**
     * With loadStarted at 0, a tick at 449,999,999 ns leaves the state unchanged, and a tick at
     * 450,000,000 ns completes the load.
     */
    public void tick(long nanoTime) {
        if ((state == WalletState.LOADING || state == WalletState.REFRESHING)
                && nanoTime - loadStarted >= 450_000_000L) {
            state = scenario == Scenario.OFFLINE ? WalletState.UNAVAILABLE : WalletState.READY;
        }
    }

    /**
     * READY becomes REFRESHING and UNAVAILABLE becomes LOADING, and the balance is kept.
     */
    public void refresh(long nanoTime) {
        if (state == WalletState.LOADING || state == WalletState.REFRESHING) return;
        state = state == WalletState.READY ? WalletState.REFRESHING : WalletState.LOADING;
        loadStarted = nanoTime;
    }

    /**
     * The balance is reset but owned products are kept, and purchases are refused until the next
     * load completes.
     */
    public void scenario(Scenario value, long nanoTime) {
        scenario = value;
        balance = switch (value) {
            case STANDARD, OFFLINE -> 620;
            case FUNDED -> 2500;
            case EMPTY -> 0;
        };
        state = WalletState.LOADING;
        loadStarted = nanoTime;
    }

    public void reset(long nanoTime) {
        owned.clear();
        scenario(Scenario.STANDARD, nanoTime);
    }

    /**
     * Because concept and wallet checks come before the ownership check, an owned product reports
     * UNAVAILABLE while the wallet is loading. With a balance of 620, a 500-coin product leaves
     * 120, and a second one returns INSUFFICIENT.
     */
    public Result purchase(String id, Instant now) {
        StoreProduct product = find(id);
        if (product == null) return Result.UNKNOWN_PRODUCT;
        if (product.concept()) return Result.UNAVAILABLE;
        if (state != WalletState.READY) return Result.UNAVAILABLE;
        if (owned.contains(id)) return Result.ALREADY_OWNED;
        if (!product.availableAt(now)) return Result.EXPIRED;
        if (balance < product.coins()) return Result.INSUFFICIENT;
        balance -= product.coins();
        owned.add(id);
        emit(StoreEvents.Action.PREVIEW_PURCHASE, id);
        return Result.SUCCESS;
    }

    /**
     * ALL returns the catalog list itself, and OWNED builds an unmodifiable list in catalog order.
     */
    public List<StoreProduct> products(Filter filter, Instant now) {
        return filter == Filter.ALL
                ? com.brisarix.client.store.LaunchCapeCatalog.PRODUCTS
                : com.brisarix.client.store.LaunchCapeCatalog.PRODUCTS.stream().filter(p -> owned.contains(p.id())).toList();
    }

    public StoreProduct find(String id) {
        return com.brisarix.client.store.StoreCatalog.PRODUCTS.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    public boolean owned(String id) { return owned.contains(id); }
    public WalletState state() { return state; }
    public Scenario scenario() { return scenario; }
    public long balance() { return balance; }

    /**
     * Listener exceptions are swallowed, so a purchase that has already been applied still returns
     * SUCCESS.
     */
    public void emit(StoreEvents.Action action, String id) {
        try { events.onPreviewEvent(action, id); } catch (RuntimeException ignored) {}
    }
}
