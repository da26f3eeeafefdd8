package com.brisarix.client.modules.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Keeps pending reach intent separate from the value eventually shown to the player.
 * Intent is always only a candidate; a matching confirmation promotes it.
 */
public final class ReachSnapshotTracker<K> {
    /**
     * ambiguous is set when a target is captured again while an earlier entry is still held, or
     * when it is discarded.
     */
    private record Snapshot(double distance, long capturedAt, boolean ambiguous) {
    }

    private final long ttlMillis;
    private final LongSupplier clock;
    private final Map<K, Snapshot> snapshots = new HashMap<>();

    public ReachSnapshotTracker(long ttlMillis) {
        // Monotonic milliseconds, so wall-clock changes do not affect expiry.
        this(ttlMillis, () -> System.nanoTime() / 1_000_000L);
    }

    ReachSnapshotTracker(long ttlMillis, LongSupplier clock) {
        // The TTL is at least 1 ms.
        this.ttlMillis = Math.max(1L, ttlMillis);
        this.clock = clock;
    }

    /** Stores a candidate without making it visible. */
    public void capture(K target, double distance) {
        pruneExpired();
        if (target == null) return;
        if (!Double.isFinite(distance) || distance < 0.0) {
            discard(target);
            return;
        }
        Snapshot previous = snapshots.get(target);
        // A second capture while an entry is still held blocks confirmation until that entry
        // expires. This includes a capture after a discard.
        snapshots.put(target, new Snapshot(distance, clock.getAsLong(), previous != null));
    }

    /** Consumes a current, unambiguous candidate. */
    public Double confirm(K target) {
        pruneExpired();
        Snapshot snapshot = snapshots.get(target);
        // Uses the same strict ">" as pruneExpired, so an entry exactly TTL old still confirms.
        if (snapshot == null || snapshot.ambiguous()
                || clock.getAsLong() - snapshot.capturedAt() > ttlMillis) {
            return null;
        }
        snapshots.remove(target);
        return snapshot.distance();
    }

    public void clear() {
        snapshots.clear();
    }

    public void discard(K target) {
        pruneExpired();
        if (target == null) return;
        // Marks the target ambiguous so confirmations are ignored until the entry expires.
        snapshots.put(target, new Snapshot(0.0, clock.getAsLong(), true));
    }

    public void pruneExpired() {
        long now = clock.getAsLong();
        // Strictly older than the TTL is removed. With a TTL of 1500 and capture at 1000, the
        // entry goes at 2501.
        snapshots.values().removeIf(snapshot -> now - snapshot.capturedAt() > ttlMillis);
    }

    public int size() {
        return snapshots.size();
    }
}
