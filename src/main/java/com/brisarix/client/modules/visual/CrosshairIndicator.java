package com.brisarix.client.modules.visual;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;

/**
 * The target indicators: corner brackets around the crosshair, a computed pixel ring, or a tint
 * of the whole crosshair.
 */
public enum CrosshairIndicator {
    /**
     * Ignores the extent, so the brackets stay 2–3 pixels from the centre.
     */
    BRACKETS("Brackets") {
        @Override
        public void build(CrosshairGeometry.Rects out, int crosshairExtent) {
            for (int i = 0; i < BRACKET_PIXELS.length; i += 2) {
                out.add(BRACKET_PIXELS[i], BRACKET_PIXELS[i + 1],
                    BRACKET_PIXELS[i] + 1, BRACKET_PIXELS[i + 1] + 1, 1.0F);
            }
        }
    },
    RING("Ring") {
        @Override
        public void build(CrosshairGeometry.Rects out, int crosshairExtent) {
            // One pixel wide. Extent 4 gives radius 7, extent 0 is raised to 5, and extent 30 is
            // capped at 24.
            CrosshairGeometry.ring(out, ringRadius(crosshairExtent), 1, 1.0F);
        }
    },
    TINT("Tint crosshair") {
        @Override
        public boolean tintsCrosshair() {
            return true;
        }
    };

    /** Pixel coordinates, as x/y pairs, of four corner brackets around the origin. */
    static final int[] BRACKET_PIXELS = {
        -3, -3, -2, -3, 2, -3, 3, -3,
        -3, -2, 3, -2, -3, 2, 3, 2,
        -3, 3, -2, 3, 2, 3, 3, 3
    };
    static final int MIN_RING_RADIUS = 5;
    static final int MAX_RING_RADIUS = 24;

    private final String id;

    CrosshairIndicator(String id) {
        this.id = id;
    }

    /**
     * Appends the indicator's pixels around the crosshair origin; {@code crosshairExtent} is the
     * built shape's extent, letting Ring clear the drawn marks. Tint emits nothing.
     */
    public void build(CrosshairGeometry.Rects out, int crosshairExtent) {
    }

    public String id() {
        return id;
    }

    /** Whether the indicator recolors the crosshair itself instead of drawing extra pixels. */
    public boolean tintsCrosshair() {
        return false;
    }

    private static final String[] IDS;

    static {
        // Built once; ids() returns a copy so callers cannot change this array.
        CrosshairIndicator[] types = values();
        IDS = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            IDS[i] = types[i].id;
        }
    }

    public static String[] ids() {
        return IDS.clone();
    }

    /** Resolves a persisted id, defaulting unknown values to the brackets. */
    public static CrosshairIndicator byId(String id) {
        // Case-sensitive match; null or unknown ids fall back to brackets.
        for (CrosshairIndicator type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return BRACKETS;
    }

    /** Ring radius three pixels beyond the crosshair extent, clamped to the allowed range. */
    static int ringRadius(int crosshairExtent) {
        return Math.max(MIN_RING_RADIUS, Math.min(MAX_RING_RADIUS, crosshairExtent + 3));
    }

    /** The Indicate Targets policy over which entities can activate the indicator. */
    public static boolean triggers(boolean player, boolean mob, String targets) {
        // && binds tighter than ||: a player always triggers, a mob only under "Players + Mobs".
        return player || mob && "Players + Mobs".equals(targets);
    }

    public static boolean triggers(class_1297 target, String targets) {
        // A null target never triggers.
        return target != null && triggers(target instanceof class_1657,
            target instanceof class_1308, targets);
    }
}
