/*
 * Holds a hem particle emitter's settings, plus optional nested settings for smoke puffs and
 * sprite-sheet flames, along with range checks for all of them. The records do no checking when
 * built. validationError reports the first broken rule as a message, or null when all rules hold,
 * and it delegates to Smoke, Flame and the emission's own check. rateAt and detailAt turn movement
 * and squared viewer distance into an emission rate and a detail factor. The three shorter
 * constructors fill the missing trailing components with null.
 */
package com.brisarix.client.cosmetics.cape;

import net.minecraft.class_2960;

/**
 * Particles shed from the cape's hem: dust, embers and shards, each with its
 * own color. Emission grows with movement through {@link #rateAt(float)} and
 * thins out with distance through {@link #detailAt(double)}.
 *
 * <p>Optional {@link Smoke} and {@link Flame} take their share out of the same
 * pool as embers and shards.
 */
public record CapeHemParticles(float rate, float movingRate, int max, float lifeMin, float lifeMax, float sizeMin,
                               float sizeMax, float fall, float spread, int dustColor, int emberColor, int shardColor,
                               float ember, float shard, float maxDistance, Smoke smoke, Flame flame, CapeParticleEmission emission) {
    /**
     * Limits used by validationError: rates are per second, sizes, fall and spread are in cape
     * pixels, and the distance is in blocks.
     */
    public static final int MAX_PARTICLES = 32;
    public static final float MAX_RATE = 8f;
    public static final float MAX_MOVING_RATE = 12f;
    public static final float MIN_LIFE = 0.2f;
    public static final float MAX_LIFE = 3f;
    public static final float MIN_SIZE = 0.05f;
    public static final float MAX_SIZE = 1f;
    public static final float MAX_FALL = 12f;
    public static final float MAX_SPREAD = 6f;
    public static final float MAX_DISTANCE = 48f;

    /**
     * @param share  smoke's slice of the particle output, 0..1
     * @param sizeMin size range in cape pixels, at least 0.3
     * @param grow   growth factor of a puff, 1..4
     * @param rise   lift in cape pixels per second squared
     * @param color  puff tint
     */
    public record Smoke(float share, float sizeMin, float sizeMax, float grow, float rise, float alpha, int color) {
        public static final float MIN_SIZE = 0.3f;
        public static final float MAX_SIZE = 4f;
        public static final float MAX_GROW = 4f;
        public static final float MAX_RISE = 8f;

        /**
         * Each check is written as !(in range) so that a NaN component fails it; the first failing
         * rule wins.
         */
        public String validationError() {
            if (!(share >= 0 && share <= 1)) return "smoke.share must be 0..1";
            if (!(sizeMin >= MIN_SIZE && sizeMax <= MAX_SIZE && sizeMin <= sizeMax))
                return "smoke.size must be [min, max] cape pixels within "+MIN_SIZE+".."+MAX_SIZE;
            if (!(grow >= 1 && grow <= MAX_GROW)) return "smoke.grow must be 1..4.0";
            if (!(rise >= 0 && rise <= MAX_RISE)) return "smoke.rise must be 0.."+MAX_RISE+" cape pixels per second squared";
            if (!(alpha >= 0 && alpha <= 1)) return "smoke.alpha must be 0..1";
            return null;
        }
    }

    /** @param texture the cape folder's .png sprite sheet, laid out {@code cols} x {@code rows} */
    public record Flame(class_2960 texture, int cols, int rows, int frames, float share, float sizeMin, float sizeMax,
                        float grow, float rise, float alpha, int color, float bandTop, float bandBottom) {
        /**
         * MAX_GRID limits both sprite sheet columns and rows; MAX_BAND is the face-pixel limit of
         * the optional band.
         */
        public static final int MAX_GRID = 8;
        public static final float MIN_SIZE = 0.3f;
        public static final float MAX_SIZE = 6f;
        public static final float MIN_GROW = 0.5f;
        public static final float MAX_GROW = 4f;
        public static final float MAX_RISE = 8f;
        public static final float MAX_BAND = 16f;
        public static final float FADE_IN_SECONDS = 0.2f;
        public static final float FADE_OUT = 0.4f;

        /**
         * A NaN bandTop marks a flame without a band; validationError then requires bandBottom to
         * be NaN as well.
         */
        public boolean hasBand(){return !Float.isNaN(bandTop);}

        public String validationError() {
            if (texture == null) return "flame.texture is required: a .png sprite sheet in the cape folder";
            if (cols < 1 || cols > MAX_GRID || rows < 1 || rows > MAX_GRID)
                return "flame.grid must be [cols, rows], whole numbers 1..8 each";
            // frames counts the grid cells in use, so a 4 by 2 sheet allows 1..8. The message is
            // built only after cols and rows have passed their range check.
            if (frames < 1 || frames > cols * rows)
                return "flame.frames must be a whole number 1.."+(cols * rows)+" (the grid's cells)";
            if (!(share >= 0 && share <= 1)) return "flame.share must be 0..1";
            if (!(sizeMin >= MIN_SIZE && sizeMax <= MAX_SIZE && sizeMin <= sizeMax))
                return "flame.size must be [min, max] cape pixels within 0.3..6";
            if (!(grow >= MIN_GROW && grow <= MAX_GROW)) return "flame.grow must be 0.5..4";
            if (!(rise >= 0 && rise <= MAX_RISE)) return "flame.rise must be 0..8 cape pixels per second squared";
            if (!(alpha >= 0 && alpha <= 1)) return "flame.alpha must be 0..1";
            // Either both band ends are NaN, or both are numbers with 0 <= bandTop <= bandBottom
            // <= 16.
            if (Float.isNaN(bandTop) != Float.isNaN(bandBottom) || (hasBand()
                && (bandTop < 0 || bandBottom > MAX_BAND || bandTop > bandBottom)))
                return "flame.band must be [y0, y1] face pixels within 0..16, y0 <= y1";
            return null;
        }
    }

    /** An emitter without smoke, flame or emission. */
    public CapeHemParticles(float rate, float movingRate, int max, float lifeMin, float lifeMax, float sizeMin,
                            float sizeMax, float fall, float spread, int dustColor, int emberColor, int shardColor,
                            float ember, float shard, float maxDistance) {
        this(rate, movingRate, max, lifeMin, lifeMax, sizeMin, sizeMax, fall, spread, dustColor, emberColor, shardColor,
            ember, shard, maxDistance, null, null, null);
    }

    public CapeHemParticles(float rate, float movingRate, int max, float lifeMin, float lifeMax, float sizeMin,
                            float sizeMax, float fall, float spread, int dustColor, int emberColor, int shardColor,
                            float ember, float shard, float maxDistance,
                            Smoke smoke) {
        this(rate, movingRate, max, lifeMin, lifeMax, sizeMin, sizeMax, fall, spread, dustColor, emberColor, shardColor,
            ember, shard, maxDistance, smoke, null, null);
    }

    public CapeHemParticles(float rate, float movingRate, int max, float lifeMin, float lifeMax, float sizeMin,
                            float sizeMax, float fall, float spread, int dustColor, int emberColor, int shardColor,
                            float ember, float shard, float maxDistance,
                            Smoke smoke, Flame flame) {
        this(rate, movingRate, max, lifeMin, lifeMax, sizeMin, sizeMax, fall, spread, dustColor, emberColor, shardColor,
            ember, shard, maxDistance, smoke, flame, null);
    }

    /**
     * Zero when there is no smoke, so share sums can add it unconditionally.
     */
    public float smokeShare() {
        return smoke == null ? 0f : smoke.share;
    }

    /**
     * Zero when there is no flame.
     */
    public float flameShare() {
        return flame == null ? 0f : flame.share;
    }

    /**
     * The main fields are checked before the nested records, and maxDistance only at the end. So
     * an invalid smoke or flame is reported even when maxDistance is also out of range.
     */
    public String validationError() {
        if (!(rate >= 0 && rate <= MAX_RATE)) return "rate must be 0..8.0 per second";
        if (!(movingRate >= 0 && movingRate <= MAX_MOVING_RATE)) return "movingRate must be 0..12.0 per second";
        if (max < 1 || max > MAX_PARTICLES) return "max must be 1..32";
        if (!(lifeMin >= MIN_LIFE && lifeMax <= MAX_LIFE && lifeMin <= lifeMax)) return "life must be [min, max] seconds within 0.2..3.0";
        if (!(sizeMin >= MIN_SIZE && sizeMax <= MAX_SIZE && sizeMin <= sizeMax)) return "size must be [min, max] cape pixels within 0.05..1.0";
        if (!(fall >= 0 && fall <= MAX_FALL)) return "fall must be 0..12.0 cape pixels per second";
        if (!(spread >= 0 && spread <= MAX_SPREAD)) return "spread must be 0..6.0 cape pixels per second";
        // Example: ember 0.3 and shard 0.5 leave 0.2 of the pool for smoke and flame together.
        if (!(ember >= 0 && shard >= 0 && ember + shard <= 1)) return "ember and shard must be 0..1 and add up to at most 1";
        // Smoke and flame take their share out of the same pool as ember and shard.
        if (smoke != null) {
            String smokeError = smoke.validationError();
            if (smokeError != null) return smokeError;
            // The smoke-only sum is checked only when there is no flame, because the flame branch
            // below checks the sum of all four shares, which includes smoke.
            if (flame == null && ember + shard + smoke.share > 1)
                return "ember, shard and smoke.share must add up to at most 1";
        }
        if (flame != null) {
            String flameError = flame.validationError();
            if (flameError != null) return flameError;
            if (ember + shard + smokeShare() + flame.share > 1)
                return "ember, shard, smoke.share and flame.share must add up to at most 1";
        }
        if (emission != null) {
            String emissionError = emission.validationError();
            if (emissionError != null) return emissionError;
            // A valid emission cannot be paired with a flame that has a band; a flame without a
            // band is allowed.
            if (flame != null && flame.hasBand()) return "emission and flame.band cannot be combined";
        }
        if (!(maxDistance >= 0 && maxDistance <= MAX_DISTANCE)) return "maxDistance must be 0..48.0 blocks";
        return null;
    }

    /** Emission rate in particles per second at a given fraction of full movement (0..1). */
    public float rateAt(float speed) {
        // Speed is clamped to 0..1, so the rate ranges from rate to rate + movingRate. Example:
        // rate 2 and movingRate 6 give 5 at speed 0.5, and 8 at any speed of 1 or more.
        return rate + movingRate * Math.max(0, Math.min(1, speed));
    }

    /**
     * Distance falloff: full detail near the wearer, half beyond half the
     * cutoff, none beyond it.
     */
    public float detailAt(double squaredDistance) {
        // Works on squared distances, so no square root is needed; cut / 4 is the square of half
        // of maxDistance. Example: maxDistance 32 gives cut 1024, so 10 blocks (100) returns 1, 20
        // blocks (400) returns 0.5 and 33 blocks (1089) returns 0. Exactly at the cutoff it still
        // returns 0.5.
        double cut = (double) maxDistance * maxDistance;
        if (squaredDistance > cut) return 0;
        return squaredDistance > cut / 4 ? 0.5f : 1f;
    }

}
