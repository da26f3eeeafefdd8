package com.brisarix.client.cosmetics.cape;

/**
 * The texcoord map for one cape layer: a <strong>sheet</strong> (sampled
 * from the source sheet, wrapped) or a <strong>face</strong> (sampled from
 * the face region, clamped). Each modifier below returns a copy with one
 * aspect changed: region, rotation, scroll, sway, alpha fade, bloom, view
 * depth, keyed path, and the spine, rig, smoke, flame, flipbook and
 * parallax layers. Attaching most of these also forces smoothed sampling,
 * and some of them force or clear repeat.
 *
 * <p>Immutable, so one instance can be shared by every player and frame.
 */
public record CapeLayerMapping(boolean sheet, float centerX, float centerY, float width, float height,
                               float degreesPerSecond, float scrollPerSecond,
                               float swayPixels, float swayPeriodSeconds,
                               float alphaTop, float alphaBottom,
                               boolean repeat, boolean smooth,
                               float alphaMiddle, float swayWavelength,
                               CapeBloomMotion bloom, CapeViewDepth view,
                               CapeLayerPath path, CapeSpineLayer spine,
                               CapeRigLayer rig, CapeSmokeLayer smoke,
                               CapeFlameLayer flame,
                               CapeFlipbookLayer flipbook,
                               CapeParallaxLayer parallax) {

    /** The cape face: 10 wide by 16 deep. */
    public static final float FACE_WIDTH = 10f;
    public static final float FACE_HEIGHT = 16f;

    /** The whole sheet, repeating, full alpha. */
    public static final CapeLayerMapping SHEET =
            new CapeLayerMapping(true, 5f, 8f, FACE_WIDTH, FACE_HEIGHT,
                    0f, 0f, 0f, 0f, 1f, 1f, true, false, Float.NaN, 0f,
                    null, null, null, null, null, null, null, null, null);

    /** The whole face, clamped to its edges, full alpha. */
    public static CapeLayerMapping face() {
        return new CapeLayerMapping(false, 5f, 8f, FACE_WIDTH, FACE_HEIGHT,
                0f, 0f, 0f, 0f, 1f, 1f, false, false, Float.NaN, 0f,
                null, null, null, null, null, null, null, null, null);
    }

    /** True when this layer samples from the source sheet. */
    public boolean isSheet() {
        return sheet;
    }

    /** A copy sampling the given region, centred at {@code (x, y)}. */
    public CapeLayerMapping region(float x, float y, float regionWidth, float regionHeight) {
        // Only the centre and size change; rates, fade, flags and every attached layer carry over.
        // region(5, 8, 10, 16) reproduces the full face.
        return new CapeLayerMapping(sheet, x, y, regionWidth, regionHeight, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat, smooth,
                alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Spin about the region centre once every {@code secondsPerTurn};
     *  forces smoothing. */
    public CapeLayerMapping rotating(float secondsPerTurn) {
        // The rate is 360 / secondsPerTurn, so rotating(4) turns at 90 degrees per second. Repeat
        // is left as it was.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, 360f / secondsPerTurn,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat, true,
                alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Drift `pixelsPerSecond` along the y-axis; forces repeat and smoothing. */
    public CapeLayerMapping scrolling(float pixelsPerSecond) {
        // Repeat is forced on because the scroll is added to v, which then runs past 1 and must
        // wrap.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                pixelsPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, true, true,
                alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Shift the sample horizontally by up to `pixels` over `periodSeconds`.
     *  `0` disables. */
    public CapeLayerMapping swaying(float pixels, float periodSeconds) {
        return swaying(pixels, periodSeconds, 0f);
    }

    /** As {@link #swaying(float, float)} plus a `wavelength`: the horizontal
     *  shift also oscillates along y with that wavelength. {@code 0} gives a
     *  uniform whole-face shift. */
    public CapeLayerMapping swaying(float pixels, float periodSeconds, float wavelength) {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, pixels, periodSeconds, alphaTop, alphaBottom, repeat, smooth,
                alphaMiddle, wavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Linear alpha fade from top to bottom. */
    public CapeLayerMapping fading(float top, float bottom) {
        // A NaN middle selects the linear two-stop fade in sample.
        return fading(top, Float.NaN, bottom);
    }

    /** Alpha fade from `top` to `middle` over the upper half and from
     *  `middle` to `bottom` over the lower half. NaN gives the plain
     *  two-stop line. */
    public CapeLayerMapping fading(float top, float middle, float bottom) {
        // Any middle other than NaN splits the fade at face y 8, half of FACE_HEIGHT.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, top, bottom, repeat, smooth,
                middle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Attach a bloom motion; forces smoothing. */
    public CapeLayerMapping blooming(CapeBloomMotion motion) {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat, true,
                alphaMiddle, swayWavelength, motion, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Attach view-depth shading (null detaches). An attached depth forces
     *  smoothing. */
    public CapeLayerMapping viewed(CapeViewDepth depth) {
        // Detaching keeps the current smoothing, so smoothing forced by an earlier attach
        // survives.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat,
                depth == null ? smooth : true, alphaMiddle, swayWavelength, bloom, depth, path,
                spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Attach a keyed motion path (null detaches). An attached path forces
     *  smoothing. */
    public CapeLayerMapping pathed(CapeLayerPath keyed) {
        // Same detach rule as viewed: null leaves smoothing as it was.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat,
                keyed == null ? smooth : true, alphaMiddle, swayWavelength, bloom, view, keyed,
                spine, rig, smoke, flame, flipbook, parallax);
    }

    /** Attach the spine quad strip (null detaches). An attached strip forces
     *  smoothing, and forces repeat when its {@code flow} is non-zero. */
    public CapeLayerMapping spined(CapeSpineLayer strip) {
        // && binds before ||, so repeat turns on only for an attached strip with non-zero flow.
        // Otherwise repeat is kept, and detaching never clears it.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                strip != null && strip.flow() != 0f || repeat, strip == null ? smooth : true,
                alphaMiddle, swayWavelength, bloom, view, path, strip, rig, smoke, flame, flipbook, parallax);
    }

    /** True with an attached spine strip. */
    public boolean isSpine() {
        return spine != null;
    }

    /** Attach the animated rig (null detaches). An attached rig forces
     *  smoothing and clears repeat. */
    public CapeLayerMapping rigged(CapeRigLayer anatomy) {
        // Attaching clears repeat and forces smoothing. Null leaves both flags as they were.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                anatomy == null && repeat, anatomy != null || smooth, alphaMiddle,
                swayWavelength, bloom, view, path, spine, anatomy, smoke, flame, flipbook, parallax);
    }

    /** True with an attached animated rig. */
    public boolean isRig() {
        return rig != null;
    }

    /** Attach the smoke-puff system (null detaches). An attached system
     *  forces smoothing and clears repeat. */
    public CapeLayerMapping smoked(CapeSmokeLayer particles) {
        // Same flag rule as rigged, and likewise for flamed and flipbooked.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                particles == null && repeat, particles != null || smooth, alphaMiddle,
                swayWavelength, bloom, view, path, spine, rig, particles, flame, flipbook, parallax);
    }

    /** True with an attached smoke-puff system. */
    public boolean isSmoke() {
        return smoke != null;
    }

    /** Attach the flame ribbons (null detaches). Attached ribbons force
     *  smoothing and clear repeat. */
    public CapeLayerMapping flamed(CapeFlameLayer ribbons) {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                ribbons == null && repeat, ribbons != null || smooth, alphaMiddle,
                swayWavelength, bloom, view, path, spine, rig, smoke, ribbons, flipbook, parallax);
    }

    /** True with an attached flame-ribbon layer. */
    public boolean isFlame() {
        return flame != null;
    }

    /** Attach the flipbook quad (null detaches). An attached flipbook forces
     *  smoothing and clears repeat. */
    public CapeLayerMapping flipbooked(CapeFlipbookLayer animation) {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                animation == null && repeat, animation != null || smooth, alphaMiddle,
                swayWavelength, bloom, view, path, spine, rig, smoke, flame, animation, parallax);
    }

    /** True with an attached flipbook quad. */
    public boolean isFlipbook() {
        return flipbook != null;
    }

    /** True with an additive-blended flipbook. */
    public boolean isAdditive() {
        return flipbook != null && flipbook.additive();
    }

    /** Attach the parallax window; clears repeat and smoothing. */
    public CapeLayerMapping parallaxed(CapeParallaxLayer window) {
        // Both flags are cleared even for a null window. Modifiers apply in call order, so a later
        // smoothed() or repeating() turns them back on.
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom,
                false, false, alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook,
                window);
    }

    /** True with an attached parallax window. */
    public boolean isParallax() {
        return parallax != null;
    }

    /** True when the layer is drawn as quads: a spine, rig, smoke, flame or
     *  flipbook layer is attached. */
    public boolean isQuads() {
        // A parallax window is not counted as quads.
        return spine != null || rig != null || smoke != null || flame != null || flipbook != null;

    }

    /** True with view-depth shading attached. */
    public boolean isViewed() {
        return view != null;
    }

    /** The view depth's head-on value, or 1 without view-depth shading. */
    public float headOn() {
        return view == null ? 1f : view.headOn();
    }

    /** The layer's overall alpha at the given time: bloom strength, spine
     *  alpha and path alpha multiplied together. */
    public float strength(double seconds) {
        float s = bloom == null ? 1f : bloom.strength(seconds);
        if (spine != null) s *= spine.alpha(seconds);
        // The factors multiply: bloom 0.5, spine 0.8 and path alpha 0.5 give 0.2. The path caches
        // its last instant, so a Frame at the same time reuses that state.
        return path == null ? s : s * path.state(seconds).alpha();
    }

    /** A copy with repeat forced on. */
    public CapeLayerMapping repeating() {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, true, smooth,
                alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /** A copy with smoothed sampling forced on. */
    public CapeLayerMapping smoothed() {
        return new CapeLayerMapping(sheet, centerX, centerY, width, height, degreesPerSecond,
                scrollPerSecond, swayPixels, swayPeriodSeconds, alphaTop, alphaBottom, repeat, true,
                alphaMiddle, swayWavelength, bloom, view, path, spine, rig, smoke, flame, flipbook, parallax);
    }

    /**
     * Maps a face point to a texcoord (u, v) and alpha, written to
     * {@code out[0..2]}, viewed head-on.
     */
    public void sample(float fx, float fv, double seconds, float[] out) {
        sample(fx, fv, seconds, CapeViewDepth.HEAD_ON[0], CapeViewDepth.HEAD_ON[1], CapeViewDepth.HEAD_ON[2], out);
    }

    /**
     * As the head-on overload, with an explicit view direction
     * {@code (vs, vt, vn)}. Builds a fresh frame for the given time.
     */
    public void sample(float fx, float fv, double seconds, float vs, float vt, float vn, float[] out) {
        // This builds a new Frame on every call. For many samples at one time, pass a shared Frame
        // to the overload below.
        sample(new Frame().at(this, seconds), fx, fv, vs, vt, vn, out);
    }

    /**
     * As the explicit-view overload, against a {@link Frame} already advanced
     * to the wanted time (see {@link Frame#at}). The view depth shifts the
     * point first, then the bloom offset, rotation, sway and scroll apply;
     * the alpha fade uses the unshifted face y.
     */
    public void sample(Frame frame, float fx, float fv, float vs, float vt, float vn, float[] out) {
        float viewStrength = 1f;
        // Taken before the view shift, so the alpha fade follows the face surface rather than the
        // shifted point.
        float surfaceY = fv;
        if (view != null) {
            // out serves as scratch for the shift; out[0] and out[1] are overwritten below.
            view.shift(vs, vt, vn, out);
            fx += out[0];
            fv += out[1];
            viewStrength = view.strength(vs, vt, vn);
        }
        double dx = fx - frame.centerX;
        double dy = fv - frame.centerY;
        // Subtracted only with bloom attached, because Frame refreshes bloomOffsetY only then and
        // may otherwise hold an earlier mapping's value.
        if (bloom != null) dy -= frame.bloomOffsetY;
        if (frame.rotates) {
            // Rotate with y scaled by the path's aspect, then scale back.
            double uy = dy * frame.aspect;
            double ru = dx * frame.cos - uy * frame.sin;
            double rv = (dx * frame.sin + uy * frame.cos) / frame.aspect;
            dx = ru;
            dy = rv;
        }
        if (frame.sways) {
            if (swayWavelength > 0f) {
                // A change of one wavelength in fv adds one full cycle. With wavelength 8, fv 0
                // and fv 8 move together and fv 4 is half a cycle out.
                double wave = frame.swayPhase + fv / swayWavelength;
                dx += swayPixels * Math.sin(2.0 * Math.PI * wave);
            } else {
                dx += frame.swayShift;
            }
        }
        // The region centre maps to 0.5 and its edges to 0 and 1. A 10-wide region centred at 5
        // maps fx 0 to u 0 and fx 10 to u 1. A scale of 2 doubles the span, so the face samples
        // half the region, enlarged.
        double u = dx / frame.spanX + 0.5;
        double v = dy / frame.spanY + 0.5;
        // Read only with scroll set, because Frame leaves scroll stale otherwise.
        if (scrollPerSecond != 0f) v += frame.scroll;
        out[0] = (float) u;
        out[1] = (float) v;
        // The fade position is clamped, so points above or below the face take the top or bottom
        // alpha.
        float t = Math.max(0f, Math.min(1f, surfaceY / FACE_HEIGHT));
        if (Float.isNaN(alphaMiddle)) {
            out[2] = alphaTop + (alphaBottom - alphaTop) * t;
        } else {
            // With top 1, middle 0 and bottom 1, face y 4 gives t 0.25 and alpha 0.5.
            out[2] = t < 0.5f
                    ? alphaTop + (alphaMiddle - alphaTop) * t * 2f
                    : alphaMiddle + (alphaBottom - alphaMiddle) * (t - 0.5f) * 2f;
        }
        out[2] *= viewStrength;
    }

    /**
     * Everything {@link #sample} derives from {@code (mapping, seconds)}
     * alone: centre, bloom offset, rotation, sway, span and scroll. One frame
     * can be shared across many samples at the same time.
     */
    public static final class Frame {
        // Last evaluated mapping and time; a repeat call reuses the fields.
        private CapeLayerMapping mapping;
        /**
         * NaN equals nothing, so a fresh frame always evaluates on its first at() call. A NaN time
         * is re-evaluated on every call.
         */
        private double seconds = Double.NaN;

        private float centerX, centerY, bloomOffsetY;
        private boolean rotates;
        private double cos, sin, aspect;
        private boolean sways;
        private double swayPhase, swayShift;
        private double spanX, spanY, scroll;

        /**
         * Advances the frame to {@code (mapping, seconds)}, reusing the last
         * evaluation when it already matches.
         */
        public Frame at(CapeLayerMapping mapping, double seconds) {
            // The cache key is mapping identity, not equality, so an equal but separate mapping
            // re-evaluates.
            if (mapping == this.mapping && seconds == this.seconds) return this;
            this.mapping = mapping;
            this.seconds = seconds;
            CapeLayerPath.State keyed = mapping.path == null ? null : mapping.path.state(seconds);
            centerX = keyed == null ? mapping.centerX : keyed.x();
            centerY = keyed == null ? mapping.centerY : keyed.y();
            // The spin is reduced modulo 360 before path and bloom turns are added, which keeps
            // the angle small over long run times.
            double degrees = mapping.degreesPerSecond == 0f
                    ? 0.0 : (mapping.degreesPerSecond * seconds) % 360.0;
            double scale = 1.0;
            if (keyed != null) {
                degrees += keyed.degrees();
                scale = keyed.scale();
            }
            if (mapping.bloom != null) {
                bloomOffsetY = mapping.bloom.offsetY(seconds);
                degrees += mapping.bloom.degrees(seconds);
                // Floored at 0.001 so the span never reaches zero and u, v stay finite.
                scale *= Math.max(mapping.bloom.scale(seconds), 0.001f);
            }
            rotates = degrees != 0.0;
            if (rotates) {
                // The path's cos and sin cover its own turn only, so they are reused just when
                // nothing else adds degrees. Both branches use the negated angle.
                if (keyed != null && mapping.degreesPerSecond == 0f
                        && mapping.bloom == null) {
                    // Only the path turns: reuse its precomputed cos/sin.
                    cos = keyed.cos();
                    sin = keyed.sin();
                } else {
                    double angle = -Math.toRadians(degrees);
                    cos = Math.cos(angle);
                    sin = Math.sin(angle);
                }
                // aspect is written only while rotating and read only then. Without a path it is
                // 1.
                aspect = keyed == null ? 1.0 : mapping.path.aspect();
            }
            // A zero or negative period disables sway even when pixels are set.
            sways = mapping.swayPixels != 0f && mapping.swayPeriodSeconds > 0f;
            if (sways) {
                // The phase lies in 0..1 for non-negative seconds: 5 s over a 2 s period gives
                // 0.5.
                swayPhase = (seconds % mapping.swayPeriodSeconds) / mapping.swayPeriodSeconds;
                // Uniform shift, used when no sway wavelength is set.
                swayShift = mapping.swayPixels * Math.sin(2.0 * Math.PI * (swayPhase + 0.0));
            }
            spanX = mapping.width * scale;
            spanY = mapping.height * scale;
            // The offset counts in region heights and keeps only its fractional part, and floor
            // wraps negatives too. 8 px/s after 3 s over height 16 gives 1.5, so scroll is 0.5; an
            // offset of -0.25 gives 0.75.
            if (mapping.scrollPerSecond != 0f) {
                double offset = mapping.scrollPerSecond * seconds / mapping.height;
                scroll = offset - Math.floor(offset);
            }
            return this;
        }
    }
}
