/*
 * Holds HUD-editor decisions as pure functions of booleans and numbers, so they can be checked
 * without a screen: snap-modifier detection, banner fading and alpha, click priority and rectangle
 * overlap.
 */
package com.brisarix.client.gui;

/** GUI-free HUD-editor decisions. */
final class HudEditorRules {
    static final int FADED_ALPHA = 64;
    static final long FADE_MILLIS = 150L;

    enum ClickTarget { ELEMENT, COSMETICS, MODULES, NONE }

    private HudEditorRules() {}

    static boolean snapHeld(boolean leftControl, boolean rightControl,
                            boolean leftShift, boolean rightShift) {
        return leftControl || rightControl || leftShift || rightShift;
    }

    static boolean bannersFaded(boolean movingOrResizing, boolean hoveringElementBehindBanner) {
        return movingOrResizing || hoveringElementBehindBanner;
    }

    static int bannerAlpha(float faded) {
        // Linear from 255 at faded 0 down to FADED_ALPHA at 1, with input clamped; faded 0.5 gives
        // 255 - 191 * 0.5 = 159.5, rounded to 160.
        return Math.round(255f - (255f - FADED_ALPHA) * Math.clamp(faded, 0f, 1f));
    }

    static int scaleAlpha(int argb, int alpha) {
        // Multiplies the colour's own alpha by alpha/255 and keeps RGB; alpha byte 128 with alpha
        // 64 gives 8192 / 255 = 32. The unsigned shift keeps the top byte positive.
        return (((argb >>> 24) * alpha) / 255) << 24 | (argb & 0x00ffffff);
    }

    static ClickTarget clickTarget(boolean overElement, boolean overCosmetics, boolean overModules) {
        // Priority is element, then cosmetics, then modules, so overlapping regions resolve to the
        // earliest match.
        if (overElement) return ClickTarget.ELEMENT;
        if (overCosmetics) return ClickTarget.COSMETICS;
        return overModules ? ClickTarget.MODULES : ClickTarget.NONE;
    }

    static boolean overlaps(int ax, int ay, int aw, int ah,
                            int bx, int by, int bw, int bh) {
        // Strict comparisons mean rectangles that only share an edge do not overlap, and a
        // zero-width or zero-height rectangle never overlaps anything.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }
}
