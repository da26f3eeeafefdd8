/*
 * Builds sprite ids under the brisarix-client namespace from an atlas name and an icon name. It
 * draws them scaled to fit and centered in a box, falling back to a trimmed text label when the
 * sprite is absent. Each draw looks the id up in the client's atlas, and a result equal to the
 * atlas's fallback sprite counts as missing. Callers then get false or the label rather than that
 * fallback image.
 */
package com.brisarix.client.gui.component;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Access to the client's bundled GUI icons, with a text label when an icon is missing. */
public final class GuiIcons {

    /**
     * Atlas names used as path prefixes; UI_ICONS, STORE_ICONS and MODULE_ICONS have shortcut
     * methods, FOG_SCENES does not.
     */
    public static final String MODULE_ICONS = "module_icons";
    public static final String UI_ICONS = "ui_icons";
    public static final String STORE_ICONS = "store_icons";
    public static final String FOG_SCENES = "fog_scenes";

    private GuiIcons() { }

    public static class_2960 sprite(String atlas, String name) {
        // The atlas name becomes the path prefix under the "brisarix-client" namespace, e.g.
        // ui_icons/<name>.
        return class_2960.method_60655("brisarix-client", atlas + "/" + name);
    }

    public static class_2960 ui(String name) {
        return sprite(UI_ICONS, name);
    }

    public static class_2960 store(String name) {
        return sprite(STORE_ICONS, name);
    }

    public static class_2960 module(String name) {
        return sprite(MODULE_ICONS, name);
    }

    /** White tint: the icon keeps its own colors. */
    public static final int UNTINTED = 0xFFFFFFFF;

    public static boolean draw(class_332 context, class_2960 sprite,
                               int x, int y, int width, int height) {
        return draw(context, sprite, x, y, width, height, UNTINTED);
    }

    /** Draws the sprite fitted and centered in the box, tinted by color; false if it is missing. */
    public static boolean draw(class_332 context, class_2960 sprite,
                               int x, int y, int width, int height, int color) {
        // A null sprite, a missing sprite or a box with no area all return false without drawing.
        class_1058 found = sprite == null ? null : find(sprite);
        if (found == null || width <= 0 || height <= 0) {
            return false;
        }
        int sourceWidth = found.method_45851().method_45807();
        int sourceHeight = found.method_45851().method_45815();
        // Both sides share one scale factor, so the aspect ratio is kept; a 32x16 sprite in a
        // 16x16 box draws 16x8, placed 4 pixels down.
        int drawnWidth = fitWidth(sourceWidth, sourceHeight, width, height);
        int drawnHeight = fitHeight(sourceWidth, sourceHeight, width, height);
        context.method_52707(class_10799.field_56883, sprite,
                x + (width - drawnWidth) / 2, y + (height - drawnHeight) / 2, drawnWidth, drawnHeight, color);
        return true;
    }

    public static void drawOrLabel(class_332 context, class_327 textRenderer,
                                   class_2960 sprite, String fallback, int x, int y,
                                   int width, int height, int color) {
        if (draw(context, sprite, x, y, width, height, color)) {
            return;
        }
        // The label is trimmed to the box width, centered, drawn in the tint color and nudged one
        // pixel down.
        String text = textRenderer.method_27523(fallback, Math.max(1, width));
        int textX = x + (width - textRenderer.method_1727(text)) / 2;
        context.method_51433(textRenderer, text, textX, y + (height - textRenderer.field_2000) / 2 + 1, color, true);
    }

    static int fitWidth(int sourceWidth, int sourceHeight, int boundsWidth, int boundsHeight) {
        double ratio = fitRatio(sourceWidth, sourceHeight, boundsWidth, boundsHeight);
        // At least 1 pixel, so a very small ratio still yields a drawable size.
        return Math.max(1, (int) Math.round(sourceWidth * ratio));
    }

    static int fitHeight(int sourceWidth, int sourceHeight, int boundsWidth, int boundsHeight) {
        double ratio = fitRatio(sourceWidth, sourceHeight, boundsWidth, boundsHeight);
        return Math.max(1, (int) Math.round(sourceHeight * ratio));
    }

    private static double fitRatio(int sourceWidth, int sourceHeight, int boundsWidth, int boundsHeight) {
        // max(1, ...) avoids dividing by zero when a source side is 0.
        double xRatio = boundsWidth / (double) Math.max(1, sourceWidth);
        double yRatio = boundsHeight / (double) Math.max(1, sourceHeight);
        // The smaller ratio keeps the image inside the box on both axes.
        return Math.min(xRatio, yRatio);
    }

    private static class_1058 find(class_2960 id) {
        class_1059 atlas = class_310.method_1551()
                .method_72703().method_73025(class_10725.field_56385);
        // Looked up on every call; nothing is cached here.
        class_1058 found = atlas.method_4608(id);
        return found == atlas.method_73023() ? null : found;
    }
}
