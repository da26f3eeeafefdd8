/*
 * Tracks whether a detail drawer is open and eases its reveal fraction toward 1 or 0. Callers open
 * or touch it on input and call step each frame, which keeps it open while interacting and closes
 * it after 30 seconds untouched.
 */
package com.brisarix.client.store;

/** Pure reveal and keepalive policy. */
public final class DetailDrawer {
  public static final long IDLE_NANOS = 30_000_000_000L;
  private boolean open; private long touched; private double fraction;
  public void open(long nowNanos) { open = true; touch(nowNanos); }
  public void touch(long nowNanos) { touched = nowNanos; }
  public void hide() { open = false; }
  public boolean open() { return open; }
  public double fraction() { return fraction; }
  public void step(long nowNanos, double seconds, boolean interacting) {
    if (interacting && open) touch(nowNanos);
    if (open && nowNanos - touched >= IDLE_NANOS) open = false;
    double target = open ? 1 : 0;
    // Frame-rate-independent easing, with seconds capped at 0.1 so a stall cannot overshoot; at
    // 1/60 s the step is 1 - e^-0.3 ≈ 0.26 of the remaining gap.
    double amount = -Math.expm1(-18 * Math.clamp(seconds, 0, .1));
    fraction += (target - fraction) * amount;
    if (Math.abs(target - fraction) < .001) fraction = target;
  }
  public static int width(int screen) { return Math.max(1, Math.min(280, screen * 42 / 100)); }
  public static int artWidth(int stageWidth, int height) {
    return Math.max(1, Math.min(stageWidth, height * 10 / 16));
  }
}
