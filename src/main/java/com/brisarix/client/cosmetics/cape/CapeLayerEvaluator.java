package com.brisarix.client.cosmetics.cape;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Evaluator for the cape layer kinds: spine, rig, smoke, flame and flipbook. It turns an authored layer plus a clock into
 * {@link CapeQuads} and reuses its buffers once they are allocated.
 *
 * <p>Results are memoised per layer in two retained slots, keyed by seconds and detail, so repeated requests for the same
 * seconds are lookups. Spine strips are cached per moment in an open-addressed table. Smoke particles are pure functions of
 * their emission number, derived from {@link CapeSmokeLayer#hash01}; each emitter keeps a ring of derived births so the draws
 * are made once per emission. Slots of layers that stopped being asked about are taken over by other layers.</p>
 *
 * <p>Not thread-safe.</p>
 *
 * @see CapeQuads
 */
public final class CapeLayerEvaluator {
    /** Corners of a unit patch. */
    private static final int[] PART_CORNERS = {0, 0, 0, 1, 1, 1, 1, 0};
    /** Moments a slot may go unasked before another layer may take it. */
    private static final int STALE_FRAMES = 120;
    /** Cap on the source speed a smoke particle inherits. */
    private static final double MAX_SOURCE_SPEED = 30;
    /** Samples of the swirl field along a particle's free path. */
    private static final int CURL_SAMPLES = 3;
    /** Flight speed at which smoke stretch saturates. */
    private static final double STRETCH_SPEED = 4.0;
    /** Bias toward a particle's own angle when picking its stretch axis, for particles at rest. */
    private static final double STRETCH_BIAS = 0.05;
    /** Alpha at or below which a rig part or ribbon is skipped. */
    private static final double MIN_ALPHA = 0.004;
    /** Smoke quad corners: sign along the axis, sign across it, then the cell u and v offsets. */
    private static final int[] SMOKE_CORNERS = {
        -1, -1, 0, 0,
        -1,  1, 0, 1,
         1,  1, 1, 1,
         1, -1, 1, 0
    };

    /** Time step of the finite difference that reads a source's velocity. */
    private static final double VELOCITY_STEP = 1.0 / 60.0;

    /** A source attitude: a point, two axes the offsets read, and a scale. */
    private static final class Frame {
        double ox, oy, fx, fy, ux, uy, scale;

        /** Unscaled axes for sources placed directly in layer space. */
        void flat() {
            // Forward is +x and up is -y, so flat sources treat -y as up.
            fx = 1; fy = 0; ux = 0; uy = -1; scale = 1;
        }
    }

    /** Retained results for one layer: two slots so successive seconds cannot evict each other, plus the smoke birth rings. */
    private static final class Slot {
        Object layer;
        long moment;
        final CapeQuads[] quads = {new CapeQuads(), new CapeQuads()};
        final double[] seconds = {Double.NaN, Double.NaN};
        final float[] detail = new float[2];
        int last;
        /** One birth ring per smoke emitter, created on demand. */
        final Births[] births = new Births[8];

        void assign(Object owner) {
            layer = owner;
            // NaN never compares equal, so both memo entries miss until new results are stored.
            seconds[0] = Double.NaN;
            seconds[1] = Double.NaN;
            for (Births ring : births) {
                // Forgetting drops the previous owner's draws; without it a new layer would reuse
                // another layer's births for matching emission numbers. The rings keep their
                // capacity and are regrown per emitter when too small.
                if (ring != null) ring.forget();
            }
        }
    }

    /** A ring of emission events for one smoke emitter, indexed by emission number modulo the capacity. */
    private static final class Births {
        final int mask;
        final long[] k;
        final double[] born, life;
        final boolean[] shown;
        /** The event's level-of-detail draw. */
        final double[] lod;
        /** Whether the launch fields below have been derived. */
        final boolean[] ready;
        final double[] bx, by, vx, vy, size, angle, spin;
        /** The origin's arclength and across offset, and the particle's brightness. */
        final double[] s, c, bright;
        /** The particle's sprite sheet cell. */
        final int[] cell;

        /** @param capacity power of two, at least the emitter's window */
        Births(int capacity) {
            // The mask indexes the ring only when capacity is a power of two; 32 gives 31.
            this.mask = capacity - 1;
            this.k = new long[capacity];
            // Long.MIN_VALUE marks an empty ring index, so the first visit to any emission number
            // runs appear.
            Arrays.fill(k, Long.MIN_VALUE);
            born = new double[capacity];
            life = new double[capacity];
            shown = new boolean[capacity];
            lod = new double[capacity];
            ready = new boolean[capacity];
            bx = new double[capacity];
            by = new double[capacity];
            vx = new double[capacity];
            vy = new double[capacity];
            size = new double[capacity];
            angle = new double[capacity];
            spin = new double[capacity];
            s = new double[capacity];
            c = new double[capacity];
            bright = new double[capacity];
            cell = new int[capacity];
        }

        int capacity() { return k.length; }

        void forget() {
            Arrays.fill(k, Long.MIN_VALUE);
        }
    }

    /** The current moment, advanced whenever the requested seconds change. */
    private long moment;
    /** The seconds of the current moment; {@code Double.NaN} until the first request. */
    private double momentSeconds = Double.NaN;
    private final IdentityHashMap<Object, Slot> slots = new IdentityHashMap<>();
    /** Every slot made so far. */
    private Slot[] made = new Slot[16];
    private int madeCount;

    /** Per-moment open-addressed strip table keyed by (spine, seconds); validity is a moment stamp, so the table is never cleared. */
    private CapeSpine[] stripSpine = new CapeSpine[64];
    private double[] stripTime = new double[64];
    private int[] stripEntry = new int[64];
    /**
     * Stamps start at 0 and moment is at least 1 once slot has run, so unused entries read as
     * empty.
     */
    private long[] stripFrame = new long[64];
    private double[][] stripPool = new double[16][];
    private int stripCount;

    /** Per-call result scratch. */
    private final double[] joints = new double[32];
    /**
     * Scratch sizes cap the inputs: strips at 61 points (244 = 61 * 4 corners), ribbons at 16
     * points, flame ribbons at 24 segments (125 = 25 * 5) with four noise channels of three
     * values.
     */
    private final double[] onceStrip = new double[305];
    private final double[] ribbonStrip = new double[305];
    private final double[] points = new double[32];
    private final double[] normals = new double[32];
    private final double[] kappa = new double[61], rawKappa = new double[61];
    private final double[] corners = new double[244];
    private final double[] located = new double[4];
    private final double[] head = new double[2];
    private final double[] quad = new double[16];

    private final Frame frame = new Frame();
    private final Frame probe = new Frame();

    private final double[] flow = new double[2];
    /** A smoke source position. */
    private final double[] source = new double[2];
    private final double[] drift = new double[4];
    /** Flame ribbon scratch: noise phases, per-segment angles and cross-section corners. */
    private final double[] flamePhases = new double[12];
    private final double[] flameAngles = new double[24];
    private final double[] flameCorners = new double[125];

    /** Evaluates a mapping's active kind, or null for the inert kind. */
    public CapeQuads quads(CapeLayerMapping mapping, double seconds, float detail) {
        // Kinds are tested in this order, so a mapping reporting more than one kind is evaluated
        // as the first match; only smoke uses detail.
        if (mapping.isSpine()) return strip(mapping.spine(), seconds);
        if (mapping.isRig()) return rig(mapping.rig(), seconds);
        if (mapping.isFlame()) return flame(mapping.flame(), seconds);
        if (mapping.isFlipbook()) return flipbook(mapping.flipbook(), seconds);
        return mapping.isSmoke() ? smoke(mapping.smoke(), seconds, detail) : null;
    }

    /** Most births of one smoke emitter that can be alive at once, plus a margin. */
    private static int window(CapeSmokeLayer.Emitter e) {
        // Zero for a non-positive rate, matching emitter, which emits nothing then.
        return e.rate() <= 0 ? 0 : (int) Math.ceil(e.rate() * e.life1()) + 4;
    }

    /** The slot for a layer at this second, starting a fresh moment when the clock moved. */
    private Slot slot(Object layer, double seconds) {
        // The moment is shared by all layers, so asking two layers at different seconds in turn
        // starts a moment on each call, empties the strip table and ages every other slot. NaN
        // seconds start a new moment on every call, since NaN != NaN.
        if (seconds != momentSeconds) {
            momentSeconds = seconds;
            moment++;
            // Resetting the count hands every pooled strip array back for reuse; entries of the
            // old moment are then invalid by their stamp.
            stripCount = 0;
        }
        Slot slot = slots.get(layer);
        if (slot == null) {
            slot = vacant();
            slot.assign(layer);
            slots.put(layer, slot);
        }
        // Stamped on every request, hits included, so a slot that is still being asked about never
        // goes stale.
        slot.moment = moment;
        return slot;
    }

    /** Returns a stale slot, unmapped from its old layer, or a new one if none is stale; the caller reassigns it. */
    private Slot vacant() {
        for (int i = 0; i < madeCount; i++) {
            Slot slot = made[i];
            // A slot is taken after more than 120 moments without a request; it is unmapped here,
            // assign clears its memo and rings, and the CapeQuads it handed out are overwritten by
            // the new owner's requests.
            if (moment - slot.moment > STALE_FRAMES) {
                slots.remove(slot.layer);
                return slot;
            }
        }
        // Slots are never freed: the array doubles when full, 16 to 32, and stale slots are
        // recycled instead.
        if (madeCount == made.length) made = Arrays.copyOf(made, madeCount * 2);
        Slot slot = new Slot();
        made[madeCount++] = slot;
        return slot;
    }

    /**
     * Returns a retained index computed at this second with at least the requested detail, and
     * marks it most recent; a result made at detail 1 serves any lower detail. NaN seconds never
     * match.
     */
    private static int find(Slot slot, double seconds, float detail) {
        for (int i = 0; i < 2; i++) {
            if (slot.seconds[i] == seconds && slot.detail[i] >= detail) {
                slot.last = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Reuses the index already at this second (a request for more detail than it holds), otherwise
     * the one not used last, so two alternating seconds keep both results.
     */
    private static int target(Slot slot, double seconds) {
        if (slot.seconds[0] == seconds) return 0;
        return slot.seconds[1] == seconds ? 1 : 1 - slot.last;
    }

    /**
     * Results are owned by the slot: a returned CapeQuads stays valid until its index is
     * retargeted or the slot passes to another layer.
     */
    private static void store(Slot slot, int i, double seconds, float detail) {
        slot.seconds[i] = seconds;
        slot.detail[i] = detail;
        slot.last = i;
    }

    /** The strip of a spine at a second, from a moment-stamped open-addressed table shared by every caller in the moment. */
    private double[] stripAt(CapeSpine spine, double seconds) {
        int mask = stripSpine.length - 1, h = slotOf(spine, seconds) & mask;
        while (stripFrame[h] == moment) {
            // The returned array belongs to the pool and is valid only within the current moment.
            if (stripSpine[h] == spine && stripTime[h] == seconds) return stripPool[stripEntry[h]];
            h = (h + 1) & mask;
        }
        // Grows before inserting so the load stays at most half; the empty index is found again in
        // the larger table, since the key is known to be absent.
        if ((stripCount + 1) * 2 > stripSpine.length) {
            growStrips();
            mask = stripSpine.length - 1;
            h = slotOf(spine, seconds) & mask;
            while (stripFrame[h] == moment) h = (h + 1) & mask;
        }
        if (stripCount == stripPool.length) stripPool = Arrays.copyOf(stripPool, stripCount * 2);
        // Pool arrays outlive moments and are reused from index 0 after each reset; each holds 305
        // doubles, 61 points of five, the fifth being the strip coordinate.
        if (stripPool[stripCount] == null) stripPool[stripCount] = new double[305];
        double[] strip = stripPool[stripCount];
        stripInto(spine, seconds, strip);
        stripSpine[h] = spine;
        stripTime[h] = seconds;
        stripEntry[h] = stripCount++;
        stripFrame[h] = moment;
        return strip;
    }

    /** Probe start for a (spine, seconds) pair: both hashes are mixed and the high bits folded down. The table doubles at half load, so probes stay short. */
    private static int slotOf(CapeSpine spine, double seconds) {
        int h = System.identityHashCode(spine) * 0x9E3779B1 + Double.hashCode(seconds) * 0x85EBCA77;
        return h ^ (h >>> 15);
    }

    /** Doubles the strip table, rehashing this moment's entries only: older moments are invalid by stamp, so they are not carried over. */
    private void growStrips() {
        CapeSpine[] spines = stripSpine;
        double[] times = stripTime;
        int[] entries = stripEntry;
        long[] frames = stripFrame;
        int size = spines.length * 2;
        stripSpine = new CapeSpine[size];
        stripTime = new double[size];
        stripEntry = new int[size];
        stripFrame = new long[size];
        for (int i = 0; i < spines.length; i++) {
            // Entries of older moments are dropped; their pool arrays are already free after the
            // reset.
            if (frames[i] != moment) continue;
            int h = slotOf(spines[i], times[i]) & (size - 1);
            while (stripFrame[h] == moment) h = (h + 1) & (size - 1);
            stripSpine[h] = spines[i];
            stripTime[h] = times[i];
            stripEntry[h] = entries[i];
            stripFrame[h] = moment;
        }
    }

    /** Strips a spine at a second into a caller array, through the joint scratch. */
    private void stripInto(CapeSpine spine, double seconds, double[] out) {
        spine.worldJointsAt(seconds, joints);
        CapeSpine.strip(joints, spine.joints(), out);
    }

    /** Writes the frame at an arclength of a spine's strip into {@code out}; the axes follow the strip at {@code axes}. */
    private void spineFrame(CapeSpine spine, double seconds, double s, double axes, boolean memo, Frame out) {
        int m = spine.stripPoints();
        // With memo false the strip lives in onceStrip, so the position is located before a second
        // once call overwrites it.
        double[] strip = memo ? stripAt(spine, seconds) : once(spine, seconds);
        CapeSpine.locate(strip, m, s, located);
        out.ox = located[0];
        out.oy = located[1];
        // The forward axis is the located normal turned a quarter turn; the lateral axis is
        // the normal with the facing folded in.
        double nx = located[2], ny = located[3];
        // Position, facing and scale come from seconds; only the axes may come from another
        // second, as for a lagging part.
        if (axes != seconds) {
            strip = memo ? stripAt(spine, axes) : once(spine, axes);
            CapeSpine.locate(strip, m, s, located);
            nx = located[2];
            ny = located[3];
        }
        int afacing = spine.facingAt(seconds);
        out.fx = -ny;
        out.fy = nx;
        out.ux = nx * afacing;
        out.uy = ny * afacing;
        out.scale = spine.scaleAt(seconds);
    }

    /** A transient strip in shared scratch, valid only until the next {@code once} call. */
    private double[] once(CapeSpine spine, double seconds) {
        // Used for a birth time and the velocity probe before it, which are not the current
        // second, so the moment's table is left alone.
        stripInto(spine, seconds, onceStrip);
        return onceStrip;
    }

    /** Places a frame at the head, its axes turned by the head track at {@code axes}. */
    private void headFrame(CapeSpine spine, double seconds, double axes, Frame out) {
        spine.headAt(seconds, head);
        out.ox = head[0];
        out.oy = head[1];
        double theta = Math.toRadians(spine.track(spine.headTrack(), axes));
        out.fx = Math.cos(theta);
        out.fy = Math.sin(theta);
        int afacing = spine.facingAt(seconds);
        // Up is forward turned a quarter turn with its sign set by the facing: at 0 degrees
        // forward is (1, 0) and up is (0, -facing).
        out.ux = out.fy * afacing;
        out.uy = -out.fx * afacing;
        out.scale = spine.scaleAt(seconds);
    }

    /** Emits one quad per strip segment between the outer and inner corners, mapped into the sprite (the whole texture when null). */
    private void stripQuads(double[] strip, int m, int face, float[] sprite, double flowOffset, double alpha, double aspect, CapeQuads out) {
        double u0 = sprite == null ? 0 : sprite[0], v0 = sprite == null ? 0 : sprite[1];
        double u1 = sprite == null ? 1 : sprite[2], v1 = sprite == null ? 1 : sprite[3];
        stripQuads(strip, m, face, u0, v0, u1, v1, flowOffset, alpha, aspect, out);
    }
    private void stripQuads(double[] strip, int m, int face, double u0, double v0, double u1, double v1, double flowOffset, double alpha, double aspect, CapeQuads out) {
        // Segment k yields outer at k, outer at k + 1, inner at k + 1, inner at k; m points give m
        // - 1 quads, matching the reserve in strip.
        for (int k = 0; k < m - 1; k++) {
            stripCorner(0, strip, k, 0, 1, face, u0, v0, u1, v1, flowOffset, aspect);
            stripCorner(1, strip, k + 1, 0, 1, face, u0, v0, u1, v1, flowOffset, aspect);
            stripCorner(2, strip, k + 1, 2, 0, face, u0, v0, u1, v1, flowOffset, aspect);
            stripCorner(3, strip, k, 2, 0, face, u0, v0, u1, v1, flowOffset, aspect);
            out.add(quad, 1, 1, 1, alpha, Double.NEGATIVE_INFINITY);
        }
    }

    /** One strip corner: outer (side 0, u 1) or inner (side 2, u 0) edge at a point, u flipped for the other facing and v
     *  taken from the point's strip coordinate minus the flow offset. */
    private void stripCorner(int vertex, double[] strip, int point, int side, double u, int face, double u0, double v0, double u1, double v1, double flowOffset, double aspect) {
        int o = vertex * 4;
        // For a non-positive facing u runs from inner to outer, mirroring the sprite across the
        // strip.
        double ut = face > 0 ? u : 1 - u;
        quad[o] = corners[point * 4 + side];
        quad[o + 1] = corners[point * 4 + side + 1] / aspect;
        quad[o + 2] = u0 + ut * (u1 - u0);
        // A flow offset of 0.25 shifts v by a quarter of the sprite height.
        quad[o + 3] = v0 + (strip[point * 5 + 4] - flowOffset) * (v1 - v0);
    }

    /** Writes one strip point's outer and inner corners, offset along the point's normal. */
    private void cornersAt(double[] strip, int k, double outer, double inner) {
        int i = k * 5;
        corners[4 * k]     = strip[i] + strip[i + 2] * outer;
        corners[4 * k + 1] = strip[i + 1] + strip[i + 3] * outer;
        corners[4 * k + 2] = strip[i] + strip[i + 2] * inner;
        corners[4 * k + 3] = strip[i + 1] + strip[i + 3] * inner;
    }

    /** Canonicalizes the staged quad's winding: swaps vertices 1 and 3 when its signed area is positive. */
    private void wind() {
        int s = 4;
        // Twice the signed area, summed over triangles (0, 1, 2) and (0, 2, 3); a positive sum is
        // mirrored by swapping vertices 1 and 3 in all four components, so every wound quad ends
        // with area at most zero. Strip quads skip this and keep their corner order.
        double x0 = quad[0], y0 = quad[1], area = 0;
        for (int i = 1; i < 3; i++) {
            area += (quad[i * s] - x0) * (quad[(i + 1) * s + 1] - y0)
                  - (quad[(i + 1) * s] - x0) * (quad[i * s + 1] - y0);
        }
        if (area > 0) {
            for (int c = 0; c < s; c++) {
                double swap = quad[s + c];
                quad[s + c] = quad[3 * s + c];
                quad[3 * s + c] = swap;
            }
        }
    }


    public CapeQuads strip(CapeSpineLayer layer, double seconds) {
        Slot slot = slot(layer, seconds);
        int i = find(slot, seconds, 1);
        if (i >= 0) return slot.quads[i];
        i = target(slot, seconds);
        CapeQuads out = slot.quads[i];
        out.clear();
        out.reserve(layer.spine().stripPoints() - 1);
        // Non-finite seconds give an empty result that is still stored, so a repeated infinite
        // second is a lookup.
        if (Double.isFinite(seconds)) evaluateStrip(layer, seconds, out);
        store(slot, i, seconds, 1);
        return out;
    }

    private void evaluateStrip(CapeSpineLayer layer, double seconds, CapeQuads out) {
        CapeSpine spine = layer.spine();
        // The layer samples the spine the layer's lag earlier.
        double at = seconds - layer.lag();
        double[] strip = stripAt(spine, at);
        int m = spine.stripPoints();
        CapeSpine.curvature(strip, m, rawKappa, kappa);
        double sigma = spine.scaleAt(at);
        int face = spine.facingAt(at);
        double half = layer.width() * 0.5 * sigma;
        for (int k = 0; k < m; k++) {
            double v = strip[k * 5 + 4];
            double w = half * layer.profileAt(v);
            // The offset flips with the facing so the layer mirrors with the body; the width does
            // not.
            double o = layer.offsetAt(v) * sigma * face;
            cornersAt(strip, k, CapeSpine.bend(o + w, kappa[k]), CapeSpine.bend(o - w, kappa[k]));
        }
        stripQuads(strip, m, face, layer.sprite(), layer.flowOffset(seconds), 1, spine.aspect(), out);
    }

    /** Emits one flame ribbon into {@code out}: noisy segment angles, a centerline walked along them, then width stamped across it. */
    private void flameRibbon(CapeFlameLayer layer, int index, CapeFlameLayer.Ribbon ribbon, double tau, CapeQuads out) {
        layer.phases(index, flamePhases);
        double[] h = flamePhases;
        double phase = ribbon.phase();
        int speed = layer.speed();
        double period = layer.period();
        int n = layer.segments();
        double aspect = layer.aspect();
        // Points further along the ribbon read the noise lag * s earlier.
        double lag = ribbon.lag();
        // Noise channels: 0 sway, 1 curl, 2 length, 3 breathe.
        double length = ribbon.length() * (1 + ribbon.stretch() * flameNoise(h, 2, phase, speed, period, tau));
        double ds = length / n;
        // Angles are taken at segment midpoints: with 4 segments s is 0.125, 0.375, 0.625 and
        // 0.875. Sway grows as s^1.5 and curl as s^3, so the root stays near the authored angle.
        for (int k = 0; k < n; k++) {
            double s = (k + 0.5) / n;
            double tk = tau - lag * s;
            flameAngles[k] = Math.toRadians(ribbon.angle()
                + ribbon.sway() * Math.pow(s, 1.5) * flameNoise(h, 0, phase, speed, period, tk)
                + ribbon.curl() * Math.pow(s, 3) * flameNoise(h, 1, phase, speed, period, tk));
        }
        double[] sprite = ribbon.sprite();
        double u0 = sprite[0], v0 = sprite[1], u1 = sprite[2], v1 = sprite[3];
        // The walk runs with y scaled by the aspect, so steps and widths are even in both
        // directions; y is divided back on output.
        double x = ribbon.rootX(), y = ribbon.rootY() * aspect;
        for (int k = 0; k <= n; k++) {
            if (k > 0) {
                // An angle of 0 points along +y and 90 degrees along +x.
                x += ds * Math.sin(flameAngles[k - 1]);
                y += ds * Math.cos(flameAngles[k - 1]);
            }
            // Each cross-section takes the bisector of its adjacent segments, so the
            // ribbon never kinks at a segment joint.
            final double a = k == 0 ? flameAngles[0] : k == n ? flameAngles[n - 1]
                : Math.atan2(Math.sin(flameAngles[k - 1]) + Math.sin(flameAngles[k]),
                             Math.cos(flameAngles[k - 1]) + Math.cos(flameAngles[k]));
            final double s = k / (double) n;
            final double w = ribbon.width() / 2 * ribbon.profileAt(s)
                * (1 + ribbon.breathe() * flameNoise(h, 3, phase, speed, period, tau - lag * s));
            // The normal is the direction turned a quarter turn; opposite adjacent angles sum to
            // zero and atan2(0, 0) gives a = 0.
            double nx = Math.cos(a), ny = -Math.sin(a);
            int o = 5 * k;
            flameCorners[o] = x + nx * w;
            flameCorners[o + 1] = (y + ny * w) / aspect;
            flameCorners[o + 2] = x - nx * w;
            flameCorners[o + 3] = (y - ny * w) / aspect;
            // v runs from v0 at the root to v1 at the tip; the + side later takes u1 and the -
            // side u0.
            flameCorners[o + 4] = v0 + s * (v1 - v0);
        }
        for (int k = 0; k < n; k++) {
            flameCorner(0, 5 * k, 0, u1);
            flameCorner(1, 5 * (k + 1), 0, u1);
            flameCorner(2, 5 * (k + 1), 2, u0);
            flameCorner(3, 5 * k, 2, u0);
            wind();
            out.add(quad, ribbon.red(), ribbon.green(), ribbon.blue(), ribbon.alpha(), Double.NEGATIVE_INFINITY);
        }
    }

    private void flameCorner(int vertex, int point, int side, double u) {
        int o = vertex * 4;
        quad[o] = flameCorners[point + side];
        quad[o + 1] = flameCorners[point + side + 1];
        quad[o + 2] = u;
        quad[o + 3] = flameCorners[point + 4];
    }

    /** One noise channel of a ribbon; each channel reads three consecutive values of {@code h} from {@link CapeFlameLayer#phases}. */
    private static double flameNoise(double[] h, int channel, double phase, int speed, double period, double tau) {
        // Channel 3 reads h[9] to h[11], the last of the twelve phases.
        int c = 3 * channel;
        return CapeFlameLayer.noise(h[c], h[c + 1], h[c + 2], phase, speed, period, tau);
    }

    public CapeQuads flame(CapeFlameLayer layer, double seconds) {
        Slot slot = slot(layer, seconds);
        int i = find(slot, seconds, 1);
        if (i >= 0) return slot.quads[i];
        i = target(slot, seconds);
        CapeQuads out = slot.quads[i];
        out.clear();
        out.reserve(layer.quadCount());
        if (Double.isFinite(seconds)) {
            List<CapeFlameLayer.Ribbon> ribbons = layer.ribbons();
            double tau = layer.tau(seconds);
            for (int r = 0; r < ribbons.size(); r++) flameRibbon(layer, r, ribbons.get(r), tau, out);
        }
        store(slot, i, seconds, 1);
        return out;
    }

    public CapeQuads flipbook(CapeFlipbookLayer layer, double seconds) {
        Slot slot = slot(layer, seconds);
        int i = find(slot, seconds, 1);
        if (i >= 0) return slot.quads[i];
        i = target(slot, seconds);
        CapeQuads out = slot.quads[i];
        out.clear();
        out.reserve(layer.quadCount());
        if (Double.isFinite(seconds)) {
            List<CapeFlipbookLayer.Patch> patches = layer.patches();
            for (int p = 0; p < patches.size(); p++) flipbookPatch(layer, patches.get(p), seconds, out);
        }
        store(slot, i, seconds, 1);
        return out;
    }

    private void flipbookPatch(CapeFlipbookLayer layer, CapeFlipbookLayer.Patch patch, double seconds, CapeQuads out) {
        // The playhead is computed directly from the clock; k0 is the current frame, k1 the next, f the fraction between them.
        int n = layer.frames();
        // Phase is a fraction of the cycle: phase 0.5 with 8 frames starts four frames in.
        double pos = seconds * layer.fps() * patch.speed() + patch.phase() * n;
        double base = Math.floor(pos), f = pos - base;
        double m = base % n;
        // % on a double keeps the sign, so negative playheads are moved into range: n 8 and pos
        // -2.25 give base -3, f 0.75, k0 5, k1 6.
        int k0 = (int) (m < 0 ? m + n : m);
        // Falls back to frame 0 if the sum lands on n.
        if (k0 >= n) k0 = 0;
        // The last frame fades into frame 0.
        int k1 = (k0 + 1) % n;
        double alpha = patch.alpha();
        if (!layer.crossfade()) {
            flipbookQuad(layer, patch, k0, alpha, out);
        } else if (layer.additive()) {
            // Additive crossfade: the two frames' weights sum to the patch alpha.
            flipbookQuad(layer, patch, k0, alpha * (1 - f), out);
            flipbookQuad(layer, patch, k1, alpha * f, out);
        } else {
            // Blended crossfade: the next frame fades in over the full current one.
            flipbookQuad(layer, patch, k0, alpha, out);
            flipbookQuad(layer, patch, k1, alpha * f, out);
        }
    }

    /** Emits one patch showing one cell of the sheet, carrying the patch depth and anchor. */
    private void flipbookQuad(CapeFlipbookLayer layer, CapeFlipbookLayer.Patch patch, int cell, double alpha, CapeQuads out) {
        double[] sprite = layer.sprite();
        int cols = layer.cols();
        double cw = (sprite[2] - sprite[0]) / cols, ch = (sprite[3] - sprite[1]) / layer.rows();
        // Cells run row by row: with 4 columns, cell 6 is column 2, row 1.
        double cu = sprite[0] + (cell % cols) * cw, cv = sprite[1] + (cell / cols) * ch;
        double aspect = layer.aspect(), ax = patch.atX(), ay = patch.atY() * aspect;
        double d = Math.toRadians(patch.degrees());
        double cos = Math.cos(d), sin = Math.sin(d);
        int s = 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            int ix = PART_CORNERS[2 * vertex], iy = PART_CORNERS[2 * vertex + 1];
            // Sheet y grows downward, so b is measured upward from the pivot.
            double a = (ix - patch.pivotX()) * patch.width(), b = (patch.pivotY() - iy) * patch.height();
            double ra = a * cos - b * sin, rb = a * sin + b * cos;
            // Positions are image units (y down); the baked mesh is world units (y up).
            quad[vertex * s] = ax + ra;
            quad[vertex * s + 1] = (ay - rb) / aspect;
            // Mirroring flips u within the cell, not the position.
            quad[vertex * s + 2] = cu + (patch.mirror() ? 1 - ix : ix) * cw;
            quad[vertex * s + 3] = cv + iy * ch;
        }
        wind();
        // The anchor carries y already multiplied by the aspect.
        out.add(quad, patch.red(), patch.green(), patch.blue(), alpha, Double.NEGATIVE_INFINITY, patch.depth(), ax, ay);
    }

    public CapeQuads rig(CapeRigLayer layer, double seconds) {
        Slot slot = slot(layer, seconds);
        int i = find(slot, seconds, 1);
        if (i >= 0) return slot.quads[i];
        i = target(slot, seconds);
        CapeQuads out = slot.quads[i];
        out.clear();
        List<CapeRigLayer.Part> parts = layer.parts();
        List<CapeRigLayer.Ribbon> ribbons = layer.ribbons();
        out.reserve(layer.quadCount());
        if (Double.isFinite(seconds)) {
            for (int p = 0; p < parts.size(); p++) part(layer.spine(), parts.get(p), seconds, out);
            for (int r = 0; r < ribbons.size(); r++) ribbon(layer.spine(), ribbons.get(r), seconds, out);
        }
        store(slot, i, seconds, 1);
        return out;
    }

    private void part(CapeSpine spine, CapeRigLayer.Part part, double t, CapeQuads out) {
        double alpha = part.alpha() == null ? 1 : part.alpha().at(spine, t);
        // Parts at or below the alpha floor are skipped before any frame lookup.
        if (alpha <= MIN_ALPHA) return;
        // With a lag, the part's axes are read from the spine that many seconds earlier.
        double axes = part.lag() != 0 ? t - part.lag() : t;
        if (part.head()) {
            headFrame(spine, t, axes, frame);
        } else {
            spineFrame(spine, t, part.at(), axes, true, frame);
        }
        double sigma = frame.scale;
        // Rotation about the pivot: authored degrees, plus an optional track and a sine sway.
        double delta = part.degrees();
        // A negative track index means no track.
        if (part.rotTrack() >= 0) {
            delta += part.rotGain() * spine.track(part.rotTrack(), t);
        }
        if (part.swayDegrees() != 0) {
            // swayPeriod divides t, so a swaying part needs a nonzero period.
            delta += part.swayDegrees() * Math.sin(2 * Math.PI * (t / part.swayPeriod() + part.swayPhase()));
        }
        double cd = Math.cos(Math.toRadians(delta)), sd = Math.sin(Math.toRadians(delta));
        double turnC = 1, turnS = 0, depth = 0;
        if (part.head()) {
            double phi = Math.toRadians(spine.track(spine.turnTrack(), t));
            turnC = Math.cos(phi);
            turnS = Math.sin(phi);
            depth = part.depth() * sigma;
        }
        double[] sprite = part.sprite();
        double aspect = spine.aspect();
        for (int c = 0; c < 4; c++) {
            int ix = PART_CORNERS[2 * c], iy = PART_CORNERS[2 * c + 1];
            double a = (ix - part.pivotX()) * part.width() * sigma;
            double b = (part.pivotY() - iy) * part.height() * sigma;
            double ra = a * cd - b * sd;
            double rb = a * sd + b * cd;
            // Offsets are added after the rotation, so they move the part without turning with
            // delta.
            ra += part.offsetA() * sigma;
            rb += part.offsetB() * sigma;
            // The head turn foreshortens the forward offset by cos phi and shifts it by depth
            // times sin phi; the up offset is kept. At 90 degrees a part lands at -depth along
            // forward.
            ra = ra * turnC - depth * turnS;
            int o = c * 4;
            quad[o]     = frame.ox + frame.fx * ra + frame.ux * rb;
            quad[o + 1] = (frame.oy + frame.fy * ra + frame.uy * rb) / aspect;
            quad[o + 2] = sprite[0] + ix * (sprite[2] - sprite[0]);
            quad[o + 3] = sprite[1] + iy * (sprite[3] - sprite[1]);
        }
        wind();
        out.add(quad, 1, 1, 1, alpha, Double.NEGATIVE_INFINITY);
    }

    /** Places the ribbon's points along the body, each delayed further in time, optionally pushes them along their normals in a
     *  travelling wave that grows toward the free end, and strips the result. */
    private void ribbon(CapeSpine spine, CapeRigLayer.Ribbon ribbon, double t, CapeQuads out) {
        double alpha = ribbon.alpha() == null ? 1 : ribbon.alpha().at(spine, t);
        if (alpha <= MIN_ALPHA) return;
        double[] rest = ribbon.rest();
        // n is at most 16, the size of points.
        int n = ribbon.points();
        // Point i reads its frame i * delay seconds earlier, so later points trail the body.
        for (int i = 0; i < n; i++) {
            double tau = t - i * ribbon.delay();
            if (ribbon.head()) {
                headFrame(spine, tau, tau, frame);
            } else {
                spineFrame(spine, tau, ribbon.at(), tau, true, frame);
            }
            double sigma = frame.scale;
            double a = (ribbon.offsetA() + rest[2 * i]) * sigma;
            double b = (ribbon.offsetB() + rest[2 * i + 1]) * sigma;
            // Head ribbons turn with the head exactly as head parts do.
            if (ribbon.head()) {
                double phi = Math.toRadians(spine.track(spine.turnTrack(), tau));
                a = a * Math.cos(phi) - ribbon.depth() * sigma * Math.sin(phi);
            }
            points[2 * i] = frame.ox + frame.fx * a + frame.ux * b;
            points[2 * i + 1] = frame.oy + frame.fy * a + frame.uy * b;
        }
        // Width and wave use the scale at t, while each point's offsets use the scale at its own
        // delayed time.
        double sigmaNow = spine.scaleAt(t);
        if (ribbon.waveAmplitude() != 0) {
            // Unit normals from the chord between each point's neighbours.
            for (int i = 0; i < n; i++) {
                // End points use their single neighbour: at i = 0 the chord runs from point 0 to
                // point 1.
                int q = 2 * Math.min(n - 1, i + 1), r = 2 * Math.max(0, i - 1);
                double tx = points[q] - points[r];
                double ty = points[q + 1] - points[r + 1];
                double length = Math.sqrt(tx * tx + ty * ty);
                // A degenerate chord gets a zero normal, leaving that point unpushed.
                normals[2 * i] = length > 1e-6 ? -ty / length : 0;
                normals[2 * i + 1] = length > 1e-6 ? tx / length : 0;
            }
            for (int i = 0; i < n; i++) {
                // Amplitude grows linearly from the root to the tip.
                double push = ribbon.waveAmplitude() * sigmaNow * (i / (double) (n - 1))
                    * Math.sin(2 * Math.PI * (t / ribbon.wavePeriod() - i / ribbon.waveLength()));
                // i / (n - 1) runs from 0 at the root to 1 at the tip, so a waved ribbon needs at
                // least two points.
                points[2 * i] += normals[2 * i] * push;
                points[2 * i + 1] += normals[2 * i + 1] * push;
            }
        }
        // The strip may hold a different point count than n, so m drives the width pass.
        int m = CapeSpine.strip(points, n, ribbonStrip);
        CapeSpine.curvature(ribbonStrip, m, rawKappa, kappa);
        for (int k = 0; k < m; k++) {
            // Width runs linearly from width0 at strip coordinate 0 to width1 at 1: 2 and 4 give 3
            // at the middle.
            double w = 0.5 * (ribbon.width0() + (ribbon.width1() - ribbon.width0()) * ribbonStrip[k * 5 + 4]) * sigmaNow;
            cornersAt(ribbonStrip, k, CapeSpine.bend(w, kappa[k]), CapeSpine.bend(-w, kappa[k]));
        }
        double[] sprite = ribbon.sprite();
        stripQuads(ribbonStrip, m, spine.facingAt(t), sprite[0], sprite[1], sprite[2], sprite[3], 0, alpha, spine.aspect(), out);
    }

    /* ---------------------------------------------------------------------------------------
     * Smoke. Emission k of an emitter is born around k / rate, jittered by its own hash draws
     * (seed, emitter, k, *), so every particle is a pure function of its emission number and
     * its age; nothing is simulated from frame to frame.
     * --------------------------------------------------------------------------------------- */


    public CapeQuads smoke(CapeSmokeLayer layer, double seconds, float detail) {
        Slot slot = slot(layer, seconds);
        int i = find(slot, seconds, detail);
        if (i >= 0) return slot.quads[i];
        i = target(slot, seconds);
        CapeQuads out = slot.quads[i];
        out.clear();
        List<CapeSmokeLayer.Emitter> emitters = layer.emitters();
        // Capacity for every particle that can be alive at once.
        int most = 0;
        for (int e = 0; e < emitters.size(); e++) most += window(emitters.get(e));
        out.reserve(most);
        if (Double.isFinite(seconds)) {
            for (int e = 0; e < emitters.size(); e++) emitter(layer, e, slot.births, seconds, detail, out);
        }
        store(slot, i, seconds, detail);
        return out;
    }

    /** Emits every live, shown particle of one emitter: all emissions whose lifetime can cover {@code t}, filtered by age,
     *  shown bit and level of detail. */
    private void emitter(CapeSmokeLayer layer, int index, Births[] rings, double t, float detail, CapeQuads out) {
        CapeSmokeLayer.Emitter e = layer.emitters().get(index);
        double rate = e.rate();
        if (rate <= 0) return;
        // rings has eight entries, one per emitter position in the list, so a layer may have at
        // most eight emitters.
        Births births = rings[index];
        if (births == null || births.capacity() < window(e)) {
            int capacity = 1;
            while (capacity < window(e)) capacity <<= 1;
            births = new Births(capacity);
            rings[index] = births;
        }
        // An event is kept while its level-of-detail draw is below detail * 1.08; lowering detail
        // drops a subset of events and raising it brings the same events back.
        double edge = detail * 1.08;
        // For draws in [0, 1), emission k is born between (k + 0.1) / rate and (k + 0.9) / rate,
        // so one number of margin on each side covers every emission born in (t - life1, t]; this
        // relies on life0 not exceeding life1.
        final long kMin = (long) Math.floor((t - e.life1()) * rate) - 1;
        final long kMax = (long) Math.floor(t * rate) + 1;
        // The loop covers at most ceil(rate * life1) + 3 emission numbers, one fewer than window,
        // so no two emissions of one call share a ring index and a later one cannot overwrite
        // draws still in use.
        for (long k = kMin; k <= kMax; k++) {
            // The cast keeps the low bits of k and the mask folds them into the ring, so negative
            // emission numbers land too: with capacity 16, k = -1 goes to index 15 and k = 17 to
            // index 1.
            final int i = (int) k & births.mask;
            // Derive the event's draws only when its ring slot holds another emission.
            if (births.k[i] != k) appear(layer, index, e, k, births, i);
            double tau = t - births.born[i];
            // Age, shown bit and detail are tested before birth, so the launch draws and source
            // lookups are made only for particles that are drawn; a filtered event keeps ready
            // false.
            if (tau < 0 || tau >= births.life[i] || !births.shown[i] || births.lod[i] >= edge) continue;
            // ready holds across calls until the ring index is taken by another emission, so each
            // launch is derived once; appear clears it.
            if (!births.ready[i]) birth(layer, index, e, k, births, i);
            particle(layer, e, births, i, t, tau, out);
        }
    }

    /** Draws an emission's birth time, lifetime, shown bit and level-of-detail value; the launch is left for {@link #birth}. */
    private static void appear(CapeSmokeLayer layer, int index, CapeSmokeLayer.Emitter e, long k, Births b, int i) {
        int seed = layer.seed();
        double h0 = CapeSmokeLayer.hash01(seed, index, k, 0);
        double h1 = CapeSmokeLayer.hash01(seed, index, k, 1);
        double h2 = CapeSmokeLayer.hash01(seed, index, k, 2);
        b.k[i] = k;
        // Birth at (k + 0.5) / rate jittered by up to 0.4 / rate either way: rate 10, k 3 and h0
        // 0.5 give 0.35 s.
        b.born[i] = (k + 0.5 + 0.8 * (h0 - 0.5)) / e.rate();
        b.life[i] = e.life0() + (e.life1() - e.life0()) * h1;
        // An event is shown only when its draw falls below the envelope at its birth time, so the
        // envelope thins emission without moving other events.
        b.shown[i] = h2 < CapeSmokeLayer.loop(e.envelope(), layer.period(), b.born[i]);
        // Each draw has its own index, 0 to 3 here and 4 to 12 in birth; a new draw needs a fresh
        // index, since reusing one ties two values together.
        b.lod[i] = CapeSmokeLayer.hash01(seed, index, k, 3);
        b.ready[i] = false;
    }

    /** Derives a shown emission's launch: its source at birth, velocity (inherited from the source plus the emitter's
     *  direction and speed), size, angle, spin, cell and brightness. */
    private void birth(CapeSmokeLayer layer, int index, CapeSmokeLayer.Emitter e, long k, Births b, int i) {
        int seed = layer.seed();
        double tk = b.born[i];
        double s = e.range0() + (e.range1() - e.range0()) * CapeSmokeLayer.hash01(seed, index, k, 4);
        double c = e.across0() + (e.across1() - e.across0()) * CapeSmokeLayer.hash01(seed, index, k, 5);
        // The birth attitude is written into frame and read again for the direction and scale
        // below.
        source(layer, e, s, c, tk, false, frame, source);
        double bx = source[0], by = source[1];
        final double sigma = frame.scale;
        // Source velocity by a backward finite difference, capped.
        double vsx = 0, vsy = 0;
        if (e.onSpine() && e.inherit() > 0) {
            // The earlier sample goes into probe so frame keeps the birth attitude; bx and by were
            // copied before source is overwritten.
            source(layer, e, s, c, tk - VELOCITY_STEP, false, probe, source);
            vsx = (bx - source[0]) / VELOCITY_STEP;
            vsy = (by - source[1]) / VELOCITY_STEP;
            final double vm = Math.sqrt(vsx * vsx + vsy * vsy);
            // Capped at 30 units a second: a source that moved 1 unit in 1/60 s reads 60 and is
            // scaled to 30.
            if (vm > MAX_SOURCE_SPEED) { vsx *= MAX_SOURCE_SPEED / vm; vsy *= MAX_SOURCE_SPEED / vm; }
        }
        double direction = Math.toRadians(e.direction()
            + e.spread() * (2 * CapeSmokeLayer.hash01(seed, index, k, 6) - 1));
        // Direction is measured from forward toward up: 0 degrees launches along forward, 90 along
        // up.
        final double dx = frame.fx * Math.cos(direction) + frame.ux * Math.sin(direction);
        final double dy = frame.fy * Math.cos(direction) + frame.uy * Math.sin(direction);
        double speed = e.speed0() + (e.speed1() - e.speed0()) * CapeSmokeLayer.hash01(seed, index, k, 7);
        b.bx[i] = bx;
        b.by[i] = by;
        b.vx[i] = e.inherit() * vsx + dx * (speed * sigma);
        b.vy[i] = e.inherit() * vsy + dy * (speed * sigma);
        b.size[i] = (e.size0() + (e.size1() - e.size0()) * CapeSmokeLayer.hash01(seed, index, k, 8)) * sigma;
        b.angle[i] = 2 * Math.PI * CapeSmokeLayer.hash01(seed, index, k, 9);
        b.spin[i] = e.spin() * (2 * CapeSmokeLayer.hash01(seed, index, k, 10) - 1);
        // The min keeps a draw at the top of the range inside the cells: 4 cells and draw 0.99
        // give firstCell + 3.
        b.cell[i] = e.firstCell() + Math.min(e.cells() - 1, (int) (CapeSmokeLayer.hash01(seed, index, k, 11) * e.cells()));
        b.bright[i] = 0.8 + 0.2 * CapeSmokeLayer.hash01(seed, index, k, 12);
        b.s[i] = s;
        b.c[i] = c;
        b.ready[i] = true;
    }

    /** Writes an emitter's source position at {@code time} into {@code out} and its attitude into {@code fr}. */
    private void source(CapeSmokeLayer layer, CapeSmokeLayer.Emitter e, double s, double c, double time, boolean memo, Frame fr, double[] out) {
        switch (e.from()) {
            case SPINE -> {
                spineFrame(layer.spine(), time, s, time, memo, fr);
                // For a spine source c is an offset along the up axis, scaled with the body.
                out[0] = fr.ox + fr.ux * (c * fr.scale);
                out[1] = fr.oy + fr.uy * (c * fr.scale);
            }
            case HEAD -> {
                headFrame(layer.spine(), time, time, fr);
                out[0] = fr.ox + fr.fx * (e.offsetX() * fr.scale) + fr.ux * (e.offsetY() * fr.scale);
                out[1] = fr.oy + fr.fy * (e.offsetX() * fr.scale) + fr.uy * (e.offsetY() * fr.scale);
            }
            case HEM -> {
                fr.flat();
                out[0] = s;
                out[1] = hemAt(layer.hem(), s) * layer.aspect();
            }
            case POINT -> {
                fr.flat();
                out[0] = e.offsetX();
                out[1] = e.offsetY() * layer.aspect();
            }
        }
    }

    private void particle(CapeSmokeLayer layer, CapeSmokeLayer.Emitter e, Births b, int i, double t, double tau, CapeQuads out) {
        // Positive buoyancy accelerates toward -y.
        double gy = -e.buoyancy();
        double drag = e.drag();
        // Closed-form free motion to the particle's age.
        drift(b.bx[i], b.by[i], b.vx[i], b.vy[i], gy, drag, tau, drift);
        // Position and velocity are copied out before the swirl loop reuses drift.
        double px = drift[0], py = drift[1];
        double vx = drift[2], vy = drift[3];
        final double swirl = e.swirl() * layer.fieldStrength();
        if (swirl > 0) {
            // Integrate the flow field along the free path with a midpoint rule.
            double cx = 0, cy = 0;
            for (int m = 0; m < CURL_SAMPLES; m++) {
                // Midpoint samples: at tau 0.9 they fall at 0.15, 0.45 and 0.75, weighted 0.3
                // each; the field is read at the absolute time born + sm.
                double sm = tau * (m + 0.5) / CURL_SAMPLES;
                drift(b.bx[i], b.by[i], b.vx[i], b.vy[i], gy, drag, sm, drift);
                CapeSmokeLayer.field(drift[0], drift[1], b.born[i] + sm, layer.fieldScale(), layer.fieldSpeed(), flow);
                cx += flow[0] * (tau / CURL_SAMPLES);
                cy += flow[1] * (tau / CURL_SAMPLES);
            }
            px += cx * swirl;
            py += cy * swirl;
        }
        // Attached particles follow the source's movement since birth, releasing exponentially with age.
        double attach = e.attach() > 0 && e.onSpine() ? e.attach() * Math.exp(-tau / e.release()) : 0;
        if (attach > 0) {
            source(layer, e, b.s[i], b.c[i], t, true, probe, source);
            px += attach * (source[0] - b.bx[i]);
            py += attach * (source[1] - b.by[i]);
        }
        double x = tau / b.life[i];
        // x is the age as a fraction of life: fadeIn 0.2 ramps alpha up over the first fifth,
        // fadeOut 0.3 down over the last 0.3.
        double fadeIn = e.fadeIn() > 0 ? smoothstep(0, e.fadeIn(), x) : 1;
        double fadeOut = e.fadeOut() > 0 ? 1 - smoothstep(1 - e.fadeOut(), 1, x) : 1;
        double alpha = e.alpha() * fadeIn * fadeOut;
        // Size runs linearly to grow times the launch size at the end of life; grow 2 doubles it.
        double size = b.size[i] * (1 + (e.grow() - 1) * x);
        double theta = b.angle[i];
        final double elong;
        final double axisX, axisY;
        // Stretched particles align with their motion; others spin from their launch angle.
        if (e.stretch() > 0) {
            double wx = vx, wy = vy;
            if (swirl > 0) {
                CapeSmokeLayer.field(px, py, t, layer.fieldScale(), layer.fieldSpeed(), flow);
                wx = vx + swirl * flow[0];
                wy = vy + swirl * flow[1];
            }
            // Stretch saturates at speed 4: stretch 1 at speed 2 gives elong 1.5.
            elong = 1 + e.stretch() * Math.min(1, Math.sqrt(wx * wx + wy * wy) / STRETCH_SPEED);
            // The small bias toward the launch angle picks the axis for particles at rest; the
            // fallback (1, 0) covers a zero sum.
            double ax = wx + STRETCH_BIAS * Math.cos(theta), ay = wy + STRETCH_BIAS * Math.sin(theta);
            double m = Math.sqrt(ax * ax + ay * ay);
            axisX = m > 1e-9 ? ax / m : 1;
            axisY = m > 1e-9 ? ay / m : 0;
        } else {
            elong = 1;
            double angle = theta + b.spin[i] * tau;
            axisX = Math.cos(angle);
            axisY = Math.sin(angle);
        }
        // along * across stays size * size / 4: at elong 1.5 they are about 0.61 and 0.41 times
        // size.
        double along = size * 0.5 * Math.sqrt(elong);
        double across = size * 0.5 / Math.sqrt(elong); // area-preserving ellipse
        // Cells are laid out in a 4 x 4 grid.
        int cell = b.cell[i];
        double grid = 0.25;
        // Cell 6 maps to u 0.5, v 0.25; cells 0 to 15 stay inside the texture.
        double cu = cell % 4 / 4.0;
        double cv = cell / 4 / 4.0;
        double aspect = layer.aspect();
        for (int c = 0; c < 4; c++) {
            int sx = SMOKE_CORNERS[4 * c], sy = SMOKE_CORNERS[4 * c + 1];
            int o = c * 4;
            quad[o] = px + axisX * along * sx + -axisY * across * sy;
            quad[o + 1] = (py + axisY * along * sx + axisX * across * sy) / aspect;
            quad[o + 2] = cu + SMOKE_CORNERS[4 * c + 2] * grid;
            quad[o + 3] = cv + SMOKE_CORNERS[4 * c + 3] * grid;
        }
        wind();
        double bright = b.bright[i];
        // Smoke passes its level-of-detail draw where other quads pass negative infinity.
        out.add(quad, e.red() * bright, e.green() * bright, e.blue() * bright, alpha, b.lod[i]);
    }

    /** Closed-form motion under constant acceleration (0, gy) with linear drag {@code d}: exponential relaxation when the drag
     *  is noticeable, plain ballistic motion otherwise. Writes position then velocity into {@code out}. */
    private static void drift(double bx, double by, double vx, double vy, double gy, double d, double tau, double[] out) {
        double gx = 0;
        // Below the threshold the ballistic form avoids dividing by a near-zero drag.
        if (d > 1.0e-4) {
            // Velocity relaxes toward gy / d: drag 2 and gy -1 give a terminal vy of -0.5.
            double decay = Math.exp(-d * tau);
            double e = (1 - decay) / d;
            double tx = gx / d, ty = gy / d;
            out[0] = bx + tx * tau + (vx - tx) * e;
            out[1] = by + ty * tau + (vy - ty) * e;
            out[2] = tx + (vx - tx) * decay;
            out[3] = ty + (vy - ty) * decay;
        } else {
            out[0] = bx + vx * tau + 0.5 * gx * tau * tau;
            out[1] = by + vy * tau + 0.5 * gy * tau * tau;
            out[2] = vx + gx * tau;
            out[3] = vy + gy * tau;
        }
    }

    private static double smoothstep(double e0, double e1, double x) {
        // Equal edges give a step at e1 instead of dividing by zero.
        double t = e1 != e0 ? Math.max(0, Math.min(1, (x - e0) / (e1 - e0))) : x >= e1 ? 1 : 0;
        return t * t * (3 - 2 * t);
    }

    private static double hemAt(CapeOutline hem, double x) {
        if (hem == null) return 16;
        // Outside the hem the end heights hold; inside, heights are interpolated between
        // neighbouring points, taken in ascending x.
        if (x <= hem.hemPointX(0)) return hem.hemPointY(0);
        for (int i = 1; i < hem.hemPoints(); i++) {
            double x1 = hem.hemPointX(i);
            if (x <= x1) {
                double x0 = hem.hemPointX(i - 1), y0 = hem.hemPointY(i - 1);
                // Here x lies above x0, since the previous point failed the test, so x1 > x0 and
                // the division is defined.
                return y0 + (hem.hemPointY(i) - y0) * (x - x0) / (x1 - x0);
            }
        }
        return hem.hemPointY(hem.hemPoints() - 1);
    }
}
