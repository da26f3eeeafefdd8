package com.brisarix.client.store;

/** Locks a drag to one axis once it has moved far enough; a tap is a press that barely moved. */
public final class HubGesture {
  public enum Axis { NONE, HORIZONTAL, VERTICAL }
  private double x, y, lastX, lastY, distance;
  private Axis axis = Axis.NONE;

  public void begin(double x, double y) { this.lastX = this.x = x; this.lastY = this.y = y; distance = 0; axis = Axis.NONE; }
  public Axis update(double x, double y, boolean horizontalOwner) {
    // Distance is the total path length, not net displacement, so jitter in place still adds up.
    distance += Math.hypot(x - lastX, y - lastY); lastX = x; lastY = y;
    // The axis locks once, after 5 units of travel. It is horizontal only for a horizontal owner
    // whose net x movement exceeds net y; ties go vertical.
    if (axis == Axis.NONE && distance >= 5) axis = horizontalOwner && Math.abs(x - this.x) > Math.abs(y - this.y)
        ? Axis.HORIZONTAL : Axis.VERTICAL;
    return axis;
  }
  /**
   * Taps use the same path length, so a press that wandered 5 units is never a tap.
   */
  public boolean tap() { return distance < 5; }
}
