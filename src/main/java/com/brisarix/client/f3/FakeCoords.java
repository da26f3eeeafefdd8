package com.brisarix.client.f3;

import java.util.random.RandomGenerator;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_5321;

/**
 * A horizontal offset applied to displayed coordinates.
 *
 * <p>The overworld and the end each carry their own offset; the nether uses the overworld offset
 * divided by 8. The end applies its offset unscaled.
 *
 * <p>Values are clamped and snapped to multiples of 128. Random magnitudes are nudged off every
 * multiple of 1000.
 */
public final class FakeCoords {

    /**
     * Offsets snap to this step. 128 divides evenly by 8, so the nether offset (overworld / 8) is
     * exact: 128 becomes 16 and nothing is lost.
     */
    public static final int SNAP = 128;
    /** Largest offset magnitude, a multiple of {@link #SNAP}. */
    public static final int MAX_OFFSET = 28_999_936;
    /**
     * Lower bound for randomOffset magnitudes only; normalize and the constructor allow any
     * smaller value, including 0.
     */
    public static final int MIN_RANDOM_OFFSET = 1_000_000;

    /**
     * All four offsets are 0, so every shown value equals the real one.
     */
    public static final FakeCoords NONE = new FakeCoords(0, 0, 0, 0);

    public enum Dimension {
        OVERWORLD,
        NETHER,
        END,
        OTHER; // modded dimensions show the spoofed overworld position

        public static Dimension of(class_5321<class_1937> key) {
            if (key == class_1937.field_25179) {
                return OVERWORLD;
            }
            if (key == class_1937.field_25180) {
                return NETHER;
            }
            if (key == class_1937.field_25181) {
                return END;
            }
            return OTHER;
        }
    }

    private final int overworldX, overworldZ, endX, endZ;

    /**
     * Each component goes through normalize, so stored offsets are always within ±MAX_OFFSET and
     * multiples of SNAP. NaN or infinite input becomes 0.
     */
    public FakeCoords(double overworldX, double overworldZ, double endX, double endZ) {
        this.overworldX = normalize(overworldX);
        this.overworldZ = normalize(overworldZ);
        this.endX = normalize(endX);
        this.endZ = normalize(endZ);
    }

    public int deltaX(Dimension dimension) {
        return switch (dimension) {
            case NETHER -> overworldX / 8; // same divisor vanilla uses; keeps snapped offsets aligned
            case END -> endX;
            default -> overworldX;
        };
    }

    public int deltaZ(Dimension dimension) {
        return switch (dimension) {
            case NETHER -> overworldZ / 8;
            case END -> endZ;
            default -> overworldZ;
        };
    }

    public boolean isIdentity() {
        return overworldX == 0 && overworldZ == 0 && endX == 0 && endZ == 0;
    }

    public double shownX(double realX, Dimension dimension) {
        return realX + deltaX(dimension);
    }

    public double shownZ(double realZ, Dimension dimension) {
        return realZ + deltaZ(dimension);
    }

    public int shownBlockX(int realX, Dimension dimension) {
        return realX + deltaX(dimension);
    }

    public int shownBlockZ(int realZ, Dimension dimension) {
        return realZ + deltaZ(dimension);
    }

    /** Translates a horizontal block position; the Y component passes through unchanged. */
    public class_2338 shown(class_2338 real, Dimension dimension) {
        int dx = deltaX(dimension), dz = deltaZ(dimension);
        // Returns the same instance when there is no offset, so nothing is allocated.
        return (dx == 0 && dz == 0) ? real : real.method_10069(dx, 0, dz);
    }

    public class_243 shown(class_243 real, Dimension dimension) {
        int dx = deltaX(dimension), dz = deltaZ(dimension);
        return (dx == 0 && dz == 0) ? real : real.method_1031(dx, 0.0, dz);
    }

    public int overworldX() {
        return overworldX;
    }

    public int overworldZ() {
        return overworldZ;
    }

    public int endX() {
        return endX;
    }

    public int endZ() {
        return endZ;
    }

    /**
     * Clamps before rounding. MAX_OFFSET is a multiple of SNAP, so the result never exceeds it.
     * Example: 1000 / 128 = 7.8125, which rounds to 8 and gives 1024. -64 gives -0.5, which
     * Math.round takes to 0.
     */
    public static int normalize(double value) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        double clamped = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
        return (int) Math.round(clamped / SNAP) * SNAP;
    }

    /** A random offset of at least one million blocks, signed, snapped to {@link #SNAP}. */
    public static int randomOffset(RandomGenerator random) {
        // Ceiling division: 1_000_000 / 128 = 7812.5, so 7813 steps, a magnitude of at least
        // 1_000_064.
        int minSteps = (MIN_RANDOM_OFFSET + SNAP - 1) / SNAP; // 7813
        int maxSteps = MAX_OFFSET / SNAP; // 226562
        // nextInt excludes its bound, so the +1 lets maxSteps be reached. The range is 1_000_064
        // to 28_999_936.
        int magnitude = (minSteps + random.nextInt(maxSteps - minSteps + 1)) * SNAP;
        // A multiple of both 128 and 1000 is a multiple of 16000. Adding 128 leaves a remainder of
        // 128 and keeps the value snapped. The largest such hit is 28_992_000, so the result stays
        // below MAX_OFFSET.
        if (magnitude % 1000 == 0) {
            magnitude += SNAP; // avoid multiples of 1000
        }
        return random.nextBoolean() ? magnitude : -magnitude;
    }
}
