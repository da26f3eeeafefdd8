/*
 * Draws one crosshair frame at a given screen centre. draw rebuilds the geometry for the current
 * settings and spread, then chooses the crosshair colour: the indicator colour when a target is
 * marked and the indicator tints. It then draws the Minecraft sprite when that shape is chosen,
 * the outline rectangles, the fills, and finally the indicator pixels or the bracket sprite. Both
 * drawing helpers multiply colour alpha by opacity and skip anything that rounds to zero.
 */
package com.brisarix.client.modules.visual;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Draws the custom crosshair for one frame: the Minecraft sprite for that shape, the shared
 * geometry rectangles for built shapes, and the target indicator.
 */
public final class CrosshairRenderer {
    /**
     * Outline colour; its alpha is forced to full where it is drawn, then scaled by opacity.
     */
    private static final int OUTLINE_RGB = 0x000000;
    private static final class_2960 VANILLA = class_2960.method_60656("hud/crosshair");
    private static final class_2960 CORNERS =
        class_2960.method_60655("brisarix-client", "hud/crosshair_indicator");
    private static final int SPRITE = 15;
    /**
     * Minimum extent used for the Minecraft shape, so indicators clear the sprite even when no
     * fills were built.
     */
    private static final int VANILLA_EXTENT = 4;

    private final CrosshairGeometry geometry = new CrosshairGeometry();
    private final CrosshairGeometry.Rects indicatorPixels = new CrosshairGeometry.Rects();

    public void draw(class_332 context, int centerX, int centerY,
        CrosshairsModule module, int spread, boolean target) {
        geometry.build(module, spread);
        CrosshairIndicator indicator = module.indicatorStyle();
        // The indicator needs both a triggering target and the indicator setting on.
        boolean marked = target && module.indicator().getValue();
        int indicatorColor = module.indicatorColor().getValue();
        int color = marked && indicator.tintsCrosshair()
            ? indicatorColor : module.color().getValue();
        float opacity = module.opacity().getValue().floatValue();

        boolean minecraft = "Minecraft".equals(module.shape().getValue());
        if (minecraft) {
            sprite(context, VANILLA, centerX, centerY, color, opacity);
        }
        // Outlines are drawn before fills so the fills cover their inner parts.
        fill(context, geometry.outlines, centerX, centerY, 0xFF000000 | OUTLINE_RGB, opacity);
        fill(context, geometry.fills, centerX, centerY, color, opacity);

        if (marked && !indicator.tintsCrosshair()) {
            if (minecraft && indicator == CrosshairIndicator.BRACKETS) {
                // The Minecraft shape uses the bracket sprite instead of computed pixels.
                sprite(context, CORNERS, centerX, centerY, indicatorColor, 1.0F);
            } else {
                indicatorPixels.clear();
                // For the Minecraft shape with no fills the extent is 0, raised to 4, so Ring gets
                // radius 7.
                indicator.build(indicatorPixels,
                    minecraft ? Math.max(VANILLA_EXTENT, geometry.extent()) : geometry.extent());
                fill(context, indicatorPixels, centerX, centerY, indicatorColor, 1.0F);
            }
        }
    }

    private static void sprite(class_332 context, class_2960 id,
        int centerX, int centerY, int color, float opacity) {
        // Colour alpha times opacity; 255 at opacity 0.5 gives 128, and zero skips the blit.
        int alpha = Math.round((color >>> 24 & 0xFF) * opacity);
        if (alpha <= 0) {
            return;
        }
        // 15 / 2 is 7, so the sprite spans centerX - 7 to centerX + 7 with its middle pixel on the
        // centre.
        int x = centerX - SPRITE / 2;
        int y = centerY - SPRITE / 2;
        if (alpha == 255 && (color & 0xFFFFFF) == 0xFFFFFF) {
            // Opaque white: plain, untinted blit.
            context.method_52706(class_10799.field_56890, id, x, y, SPRITE, SPRITE);
        } else {
            // Otherwise a tinted blit carrying the combined alpha.
            context.method_52707(class_10799.field_56883, id, x, y,
                SPRITE, SPRITE, Math.min(255, alpha) << 24 | color & 0xFFFFFF);
        }
    }

    private static void fill(class_332 context, CrosshairGeometry.Rects rects,
        int centerX, int centerY, int color, float opacity) {
        int alpha = color >>> 24 & 0xFF;
        int rgb = color & 0xFFFFFF;
        for (int i = 0; i < rects.count(); i++) {
            // Colour alpha, opacity and the rectangle's own alpha multiply; 255, 1.0 and 0.5 give
            // 128.
            int a = Math.round(alpha * opacity * rects.alpha(i));
            if (a > 0) {
                // Rectangle bounds are offsets from the centre, so they are shifted by centerX and
                // centerY here.
                context.method_25294(centerX + rects.x0(i), centerY + rects.y0(i),
                    centerX + rects.x1(i), centerY + rects.y1(i), Math.min(255, a) << 24 | rgb);
            }
        }
    }
}
