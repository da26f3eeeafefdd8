/*
 * Tracks one scroll offset and its motion, and advances it frame by frame. The input methods only
 * set state: wheel and glide set a target; begin, drag and end run a drag and leave a velocity;
 * reset clears everything. step, called once per frame with the frame time and the current
 * maximum, then eases toward the target or coasts on the velocity. Setting a target clears the
 * velocity and begin clears both, so a glide and a fling never run together. A drag moves the
 * position itself, so step only clamps while dragging.
 */
package com.brisarix.client.store;

/**
 * One scroll axis with momentum. The wheel and {@link #glide} ease toward a target, a drag follows
 * the pointer, and letting go keeps the drag's speed as a fling that slows to rest. {@link #step}
 * advances all of it and keeps the offset inside [0, max].
 */
public final class StoreMotion {
    /** Pixels one wheel notch moves. */
    private static final double NOTCH = 40;

    /** How quickly a glide closes on its target: the share left after t seconds is e^(-16t). */
    private static final double EASE = 16;

    /** How quickly a fling slows: its speed after t seconds is e^(-4t) of what it was. */
    private static final double FRICTION = 4;

    /** A fling slower than this, in pixels per second, has come to rest. */
    private static final double REST = 10;

    /** The fastest fling, in pixels per second. */
    private static final double MAX_SPEED = 4000;

    /** A release this long after the last move is a pointer that stopped first, so no fling. */
    private static final long STILL = 80_000_000L;

    private double position;
    private double velocity;
    /** NaN while there is no glide. */
    private double target = Double.NaN;
    private boolean dragging;
    /**
     * anchor and anchorPosition are the pointer and the offset when the drag began. lastPointer
     * and lastNanos are the latest sample used for the speed.
     */
    private double anchor, anchorPosition, lastPointer;
    private long lastNanos;

    /** The offset in pixels, never below 0. */
    public double position() {
        return position;
    }

    /** Advances the glide or fling by dtSeconds and clamps to [0, max]; a dt of 0 only clamps. */
    public void step(double dtSeconds, int max) {
        // As in DetailDrawer, one long frame counts as a tenth of a second at most.
        double dt = Math.clamp(dtSeconds, 0, 0.1);
        // A negative max, meaning the content is shorter than the view, counts as 0, so the offset
        // pins to 0.
        int top = Math.max(0, max);
        if (!dragging && !Double.isNaN(target)) {
            // The target is clamped every frame, so wheel notches past an end are not banked.
            target = Math.clamp(target, 0, top);
            // −expm1(−16 dt) is 1 − e^(−16 dt), kept precise for small dt. At 60 fps, with dt
            // about 0.0167, each frame closes about 23% of the gap.
            position += (target - position) * -Math.expm1(-EASE * dt);
            // Within half a pixel the glide lands exactly on its target.
            if (Math.abs(target - position) < 0.5) {
                position = target;
                target = Double.NaN;
            }
        } else if (!dragging && velocity != 0) {
            // Exact for exponential slowing, so the fling covers the same distance at any frame
            // rate: v / 4 pixels in all.
            double decay = Math.exp(-FRICTION * dt);
            // This is the integral of v·e^(−4t) over the frame: v(1 − e^(−4dt)) / 4.
            position += velocity * (1 - decay) / FRICTION;
            velocity *= decay;
            // With REST at 10, a 4000 px/s fling comes to rest after about ln(400) / 4, roughly
            // 1.5 s.
            if (Math.abs(velocity) < REST) velocity = 0;
        }
        double clamped = Math.clamp(position, 0, top);
        if (clamped != position) {
            // Running into an end stops a fling dead.
            position = clamped;
            velocity = 0;
        }
    }

    /** A wheel scroll, in notches; positive moves the offset forward (down or right). */
    public void wheel(double delta) {
        // While a drag holds the offset the pointer owns it, and the wheel is ignored.
        if (dragging) return;
        // Notches add up: one that comes before the last has landed carries on from its target.
        target = (Double.isNaN(target) ? position : target) + delta * NOTCH;
        // A notch during a fling stops the fling and eases instead. For example, at offset 100,
        // two notches where the second comes before the first lands aim at 180.
        velocity = 0;
    }

    /** Eases to the target offset, e.g. a lane's next page. */
    public void glide(int target) {
        if (dragging) return;
        // step clamps this target to [0, max] on every frame.
        this.target = target;
        velocity = 0;
    }

    /** Starts a drag at a pointer coordinate; any glide or fling stops where it is. */
    public void begin(double pointer, long nanos) {
        dragging = true;
        anchor = pointer;
        anchorPosition = position;
        lastPointer = pointer;
        lastNanos = nanos;
        target = Double.NaN;
        velocity = 0;
    }

    /** Follows the pointer: moving it forward by n pixels moves the content back by n. */
    public void drag(double pointer, long nanos, int max) {
        if (!dragging) return;
        // For example, a drag that starts at offset 200 with the pointer at 300 reaches offset 250
        // when the pointer moves back to 250.
        position = Math.clamp(anchorPosition - (pointer - anchor), 0, Math.max(0, max));
        long elapsed = nanos - lastNanos;
        // Two samples with the same timestamp skip the update and keep lastPointer, so the next
        // sample measures across both.
        if (elapsed > 0) {
            // The speed is mostly the latest move, smoothed a little so one uneven sample does not
            // decide the fling.
            double speed = -(pointer - lastPointer) * 1_000_000_000.0 / elapsed;
            // For example, a previous 1000 px/s and a new 2000 px/s sample give 250 + 1500 = 1750.
            velocity = velocity * 0.25 + speed * 0.75;
            lastPointer = pointer;
            lastNanos = nanos;
        }
    }

    /** Ends a drag, flinging at the drag's speed unless the pointer had stopped; otherwise nothing. */
    public void end(long nanos) {
        if (!dragging) return;
        dragging = false;
        // For example, a release 100 ms after the last move gives no fling. Any fling is capped at
        // ±4000 px/s.
        velocity = nanos - lastNanos > STILL ? 0 : Math.clamp(velocity, -MAX_SPEED, MAX_SPEED);
    }

    /** Back to offset 0, at rest. */
    public void reset() {
        position = 0;
        velocity = 0;
        target = Double.NaN;
        // A drag in progress is abandoned here; later drag and end calls do nothing until begin.
        dragging = false;
    }
}
