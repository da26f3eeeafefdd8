package com.brisarix.client.gui;

/// Short-lived memory for the All tab view state and scroll position.
///
/// A saved snapshot is only returned within one minute of being saved;
/// after that it is cleared.
public final class AllTabScrollMemory {
  /**
   * One minute in nanoseconds.
   */
  public static final long EXPIRY_NANOS = 60_000_000_000L;

  public record Snapshot(String category, String query, double offset, String moduleName,
      boolean favouritesOnly) {
    /**
     * A null query becomes "" and a negative offset becomes 0; category and moduleName may stay
     * null.
     */
    public Snapshot {
      query = query == null ? "" : query;
      offset = Math.max(0.0, offset);
    }

    /**
     * A negative maximum counts as 0; for example, offset 500 with maximum 320 gives 320.
     */
    public double clampedOffset(double maximum) {
      return Math.max(0.0, Math.min(Math.max(0.0, maximum), this.offset));
    }
  }

  private Snapshot snapshot;
  /**
   * Long.MIN_VALUE marks "never saved", so a save stamped with that exact time reads as absent.
   */
  private long savedAtNanos = Long.MIN_VALUE;

  public void save(String category, String query, double offset, String moduleName, long nowNanos) {
    save(category, query, offset, moduleName, false, nowNanos);
  }

  public void save(String category, String query, double offset, String moduleName,
      boolean favouritesOnly, long nowNanos) {
    this.snapshot = new Snapshot(category, query, offset, moduleName, favouritesOnly);
    this.savedAtNanos = nowNanos;
  }

  /// Saves only a scroll offset, with no category, query or module.
  public void save(double offset, long nowNanos) {
    save(null, "", offset, null, nowNanos);
  }

  /**
   * Gives 0.0 when no fresh snapshot exists.
   */
  public double restore(long nowNanos, double maximum) {
    Snapshot restored = restore(nowNanos);
    return restored == null ? 0.0 : restored.clampedOffset(maximum);
  }

  public Snapshot restore(long nowNanos) {
    // Exactly 60 s counts as expired. A time earlier than the save gives a negative difference and
    // still counts as fresh.
    if (this.snapshot == null || this.savedAtNanos == Long.MIN_VALUE
        || nowNanos - this.savedAtNanos >= EXPIRY_NANOS) {
      clear();
      return null;
    }
    return this.snapshot;
  }

  public void clear() {
    this.snapshot = null;
    this.savedAtNanos = Long.MIN_VALUE;
  }
}
