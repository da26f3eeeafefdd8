package com.brisarix.client.gui.settings.pages;

/**
 * A one-item slot that keeps a removed item for a limited time so it can be restored,
 * together with the index it was removed from.
 */
final class UndoSlot<T> {
    /** How long a remembered item can still be taken back, in nanos. */
    private final long windowNanos;
    private T item;
    private int index;
    private long deadline;

    UndoSlot(long windowNanos) {
        this.windowNanos = windowNanos;
    }

    /** Hold {@code item} for the window, remembering where it came from. */
    void remember(T item, int index, long nowNanos) {
        this.item = item;
        this.index = index;
        // Remembering again replaces the held item, index and deadline.
        this.deadline = nowNanos + windowNanos;
    }

    boolean isActive(long nowNanos) {
        // Comparing by difference keeps this right across nanoTime wraparound. The item is active
        // only strictly before the deadline.
        return item != null && nowNanos - deadline < 0L;
    }

    /** Whether an item is held at all, expired or not. */
    boolean isHolding() {
        return item != null;
    }

    /** Surrender the held item if it is still inside its window, clearing the slot either way. */
    T take(long nowNanos) {
        final T taken = isActive(nowNanos) ? item : null;
        // The slot is emptied even when the window has passed.
        item = null;
        return taken;
    }

    /** Where the held item came from. */
    int index() {
        // After take or clear this still returns the last remembered index.
        return index;
    }

    void clear() {
        item = null;
    }
}
