/*
 * Copies one preview frame from the atlas onto six regions of the cape texture through a Copier
 * the caller supplies. copyFrame works out each target position in pixels, and place turns it into
 * the offset form Copier expects. Frame positions and sizes come from CapePreviewSpec.
 */
package com.brisarix.client.store;

/**
 * Lays one preview frame onto the cape model texture. The model texture is 512 x 256: the vanilla
 * 64 x 32 cape layout at 8 pixels per texel, where the cape is a 10 x 16 x 1 box. An 80 x 128 frame
 * is exactly one 10 x 16 face at that scale.
 */
public final class StoreCapeSheet {
    /** Pixels per cape texel. */
    private static final int TEXEL = 8;

    /**
     * Copies a w x h rectangle from (sx, sy) in the atlas. {@code dx}/{@code dy} are the offset
     * from the source to the target, the way NativeImage.copyRect takes them, not the target
     * itself. {@code mirror} flips the rectangle left to right.
     */
    @FunctionalInterface
    public interface Copier {
        void copy(int sx, int sy, int dx, int dy, int w, int h, boolean mirror);
    }

    public static void copyFrame(int frame, Copier c) {
        // (u, v) is the frame's top-left corner in the atlas.
        int u = CapePreviewSpec.u(frame), v = CapePreviewSpec.v(frame);
        int w = CapePreviewSpec.WIDTH, h = CapePreviewSpec.HEIGHT;
        // The outside of the cape, seen from behind the player, sits at texel (1, 1).
        place(c, u, v, TEXEL, TEXEL, w, h, false);
        // The inside, at texel (12, 1), is the same art mirrored, as if seen through the cloth.
        place(c, u, v, 12 * TEXEL, TEXEL, w, h, true);
        // The one-texel rim takes the frame's own edges: its left and right columns go to the
        // sides at texels (0, 1) and (11, 1), its top and bottom rows to texels (1, 0) and (11, 0).
        place(c, u, v, 0, TEXEL, TEXEL, h, false);
        // This is the frame's last 8 px column: with an 80 px frame it starts at u + 72 and goes
        // to x 88.
        place(c, u + w - TEXEL, v, 11 * TEXEL, TEXEL, TEXEL, h, false);
        place(c, u, v, TEXEL, 0, w, TEXEL, false);
        // This is the frame's last 8 px row: with a 128 px frame it starts at v + 120 and goes to
        // (88, 0).
        place(c, u, v + h - TEXEL, 11 * TEXEL, 0, w, TEXEL, false);
    }

    /** One copy to the target position (tx, ty), handed over as an offset. */
    private static void place(Copier c, int sx, int sy, int tx, int ty, int w, int h, boolean mirror) {
        // For example, a source at (160, 0) placed at (8, 8) is passed as the offset (−152, 8).
        c.copy(sx, sy, tx - sx, ty - sy, w, h, mirror);
    }

    private StoreCapeSheet() {
    }
}
