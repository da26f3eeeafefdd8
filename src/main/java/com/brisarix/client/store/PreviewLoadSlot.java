package com.brisarix.client.store;

/**
 * Owns decoded-preview handoff across threads. A replaced value that was never
 * taken is closed, and a closed slot closes late results instead of keeping them.
 */
final class PreviewLoadSlot<T extends AutoCloseable> implements AutoCloseable {
    private T value;
    private boolean closed;

    /**
     * An untaken value being replaced is closed. After close, offered values are closed
     * immediately.
     */
    synchronized void offer(T next) {
        if (closed) dispose(next);
        else {
            dispose(value);
            value = next;
        }
    }

    /**
     * The caller owns what is returned; an empty slot gives null.
     */
    synchronized T take() {
        T result = value;
        value = null;
        return result;
    }

    @Override
    public synchronized void close() {
        closed = true;
        dispose(value);
        value = null;
    }

    private void dispose(T item) {
        if (item == null) return;
        try {
            item.close();
        } catch (Exception ignored) {
        }
    }
}
