package com.brisarix.client.store;

import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeGlowLayer;
import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeLayerPath;
import com.brisarix.client.cosmetics.cape.CapeOutline;
import com.brisarix.client.cosmetics.cape.CapePlates;
import com.brisarix.client.cosmetics.cape.CapePreviewSource;
import com.brisarix.client.cosmetics.cape.CapeReveal;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;
import com.brisarix.client.gui.Theme;

import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * The shop-card cloth: the cape's GUI texture drawn flat on the card, with its glow layers animated
 * over it. Until the texture is available the card shows the raised panel colour instead.
 */
public final class LiveCapeThumbnail {
    public static void draw(class_332 context, CapeDefinition cape, int x, int y, int w, int h) {
        // The clock value is divided by 1000 and used as the showcase time in seconds.
        draw(context, cape, x, y, w, h, CapePreviewSource.live(), class_156.method_658() / 1000.0);
    }

    public static void draw(class_332 context, CapeDefinition cape, int x, int y, int w, int h,
                            CapePreviewSource manager, double showcase) {
        CapePlates plates = cape.plates();
        if (plates != null) {
            float[] b = plates.bounds();
            // Fit the plates' bounds into the card without stretching, keeping the outline's
            // length scale, and centre them horizontally.
            float lengthScale = cape.outline() == null ? 1f : cape.outline().lengthScale();
            float span = b[1] - b[0];
            // Takes the smaller of the width and height fits so the plates never stretch. For
            // example, bounds {0, 10, 16}, scale 1 on a 40×80 card gives kx = min(4, 5) = 4, and
            // left = x.
            float kx = Math.min(w / span, h / (b[2] * lengthScale));
            float ky = kx * lengthScale;
            float left = x + (w - span * kx) / 2f - b[0] * kx;
            // The cloth spans the 10×16 face at the plate scale, anchored at the same left edge so
            // the plates line up over it.
            drawCloth(context, cape, Math.round(left), y, Math.round(10 * kx), Math.round(16 * ky),
                    manager, showcase);
            // Plates are drawn after the cloth so they sit on top of it.
            drawPlates(context, cape, plates, left, y, kx, ky, manager, showcase);
            return;
        }
        // A lengthened outline keeps its ratio: the cloth is narrowed and centred in the card
        // instead of being stretched across its full width.
        if (cape.outline() != null && cape.outline().lengthScale() > 1f) {
            // For example, w = 40 with scale 2 gives a 20-wide cloth shifted right by 10. The
            // width never drops below 1.
            int narrow = Math.max(1, Math.round(w / cape.outline().lengthScale()));
            x += (w - narrow) / 2;
            w = narrow;
        }
        drawCloth(context, cape, x, y, w, h, manager, showcase);
    }

    /**
     * Plate-built capes: each plate, in paint order and at its animated shift, draws its own atlas
     * region over a dark offset copy that stands in for its thickness, followed by any sheet glow
     * layers without a reveal.
     */
    private static void drawPlates(class_332 context, CapeDefinition cape, CapePlates plates,
                                   float left, int top, float kx, float ky,
                                   CapePreviewSource manager, double showcase) {
        // Without the base texture the plates draw only their sheet glow layers.
        int[] baseSize = manager.textureSize(cape.texture());
        for (int p : plates.paintOrder()) {
            CapePlates.Plate plate = plates.plate(p);
            float[] r = plate.rect();
            float[] shift = new float[2];
            plates.shiftAt(p, showcase, shift);
            int px = Math.round(left + (r[0] + shift[0]) * kx);
            int py = Math.round(top + (r[1] + shift[1]) * ky);
            int pw = Math.max(1, Math.round(r[2] * kx));
            int ph = Math.max(1, Math.round(r[3] * ky));
            if (baseSize != null) {
                class_2960 art = manager.guiTexture(cape.texture());
                // The thickness reads as a dark offset face under each plate, scaled by its depth.
                int dx = Math.max(1, Math.round((0.2f + 0.12f * plate.depth()) * kx));
                int dy = Math.max(1, Math.round((0.3f + 0.16f * plate.depth()) * ky));
                // The shadow copy goes first so the plate covers all but its offset edge.
                drawPlateRegion(context, art, baseSize, plate.uv(), px + dx, py + dy, pw, ph, 0x66000000);
                drawPlateRegion(context, art, baseSize, plate.uv(), px, py, pw, ph, 0xFFFFFFFF);
            }
            for (CapeGlowLayer layer : cape.glowLayers()) {
                int[] size = manager.textureSize(layer.texture());
                // Only sheet layers without a reveal share the plate's UV region.
                if (size != null && layer.mapping().isSheet() && layer.reveal() == null) {
                    float strength = Math.max(0f, Math.min(1f, layer.pulse().intensity(showcase)
                            * layer.mapping().strength(showcase)));
                    // Near-invisible glow below 0.02 strength is skipped.
                    if (strength > 0.02f) {
                        drawPlateRegion(context, manager.guiTexture(layer.texture()), size,
                                plate.uv(), px, py, pw, ph,
                                (Math.round(strength * 255) << 24) | 0xFFFFFF);
                    }
                }
            }
        }
    }

    private static void drawPlateRegion(class_332 context, class_2960 texture, int[] size,
                                        float[] uv, int x, int y, int w, int h, int color) {
        // The plate's UV is given in 64-wide atlas texels; scale it to the actual texture size.
        float unit = size[0] / 64f;
        context.method_25293(class_10799.field_56883, texture, x, y,
                uv[0] * unit, uv[1] * unit,
                w, h, Math.max(1, Math.round(uv[2] * unit)), Math.max(1, Math.round(uv[3] * unit)),
                size[0], size[1], color);
    }

    private static void drawCloth(class_332 context, CapeDefinition cape, int x, int y, int w, int h,
                                  CapePreviewSource manager, double showcase) {
        int[] size = manager.textureSize(cape.texture());
        // A texture size of null means the texture is not ready, so the raised panel colour fills
        // the card.
        if (size != null) {
            drawSheetFace(context, manager.guiTexture(cape.texture()), size, x, y, w, h, -1);
        } else {
            context.method_25294(x, y, x + w, y + h, Theme.PANEL_RAISED);
        }
        for (CapeGlowLayer layer : cape.glowLayers()) {
            int[] layerSize = manager.textureSize(layer.texture());
            if (layerSize == null) continue;
            CapeLayerMapping mapping = layer.mapping();
            boolean travels = mapping.path() != null && mapping.path().travels();
            // Quad and parallax layers are not drawn on this flat card.
            if (mapping.isQuads() || mapping.isParallax()) continue;
            // A travelling layer is drawn only when it is lit and has no reveal.
            if (travels && (!layer.lit() || layer.reveal() != null)) continue;
            // The head-on factor scales the glow only on the flat cloth. The plate path leaves it
            // out.
            float strength = Math.max(0f, Math.min(1f, layer.pulse().intensity(showcase)
                    * mapping.strength(showcase) * mapping.headOn()));
            if (strength <= 0.02f) continue;
            int a = Math.round(strength * 255);
            // Strength is clamped to 1, so alpha stays within 0–255 in the top byte. White RGB
            // leaves the texture colours unchanged.
            int color = (a << 24) | 0xFFFFFF;
            class_2960 texture = manager.guiTexture(layer.texture());
            if (travels) {
                drawTravelling(context, cape.outline(), texture, layerSize, mapping,
                        mapping.path().state(showcase), color, x, y, w, h);
            } else if (layer.reveal() != null) {
                drawRevealed(context, layer.reveal(), manager.revealMask(layer.reveal().mask()),
                        texture, layerSize, mapping, strength, showcase, x, y, w, h);
            } else if (mapping.isSheet()) {
                drawSheetFace(context, texture, layerSize, x, y, w, h, color);
            } else if (cape.outline() != null) {
                drawInsideOutline(context, cape.outline(), texture, layerSize, mapping, showcase,
                        color, x, y, w, h);
            } else {
                // The layer's rectangle is given in 10×16 face units and converted to card pixels.
                float px = w / 10f;
                float py = h / 16f;
                int lx = x + Math.round((mapping.centerX() - mapping.width() / 2f) * px);
                int ly = y + Math.round((mapping.centerY() - mapping.height() / 2f) * py);
                int lw = Math.round(mapping.width() * px);
                int lh = Math.round(mapping.height() * py);
                // GUI blit UVs never wrap, so a scrolling layer is folded by hand over its own tile.
                drawScrolled(context, texture, lx, ly, lw, lh, 0, scrollTexels(mapping, layerSize,
                        showcase), layerSize[0], layerSize[1], layerSize, color);
            }
        }
    }

    /**
     * A revealed layer drawn cell by cell from its mask: runs of cells with equal alpha in a row are
     * drawn as one strip, and nearly transparent runs are skipped.
     */
    private static void drawRevealed(class_332 context, CapeReveal reveal, CapeRevealMask mask,
                                     class_2960 texture, int[] size, CapeLayerMapping mapping,
                                     float strength, double seconds, int x, int y, int w, int h) {
        if (mask == null) return;
        double period = reveal.cycle().period();
        // With a period of 0 the reveal stays frozen at its first intact point.
        double elapsed = reveal.cycle().firstIntact() + (period > 0.0 ? seconds % period : 0.0);
        float scroll = scrollTexels(mapping, size, seconds);
        int cols = mask.width();
        int rows = mask.height();
        float left = mapping.centerX() - mapping.width() / 2f;
        float top = mapping.centerY() - mapping.height() / 2f;
        for (int row = 0; row < rows; row++) {
            // Both row edges round from the same formula, so neighbouring rows meet without gaps.
            // Rows that round to zero height are skipped.
            int y0 = y + Math.round(row * (float) h / rows);
            int y1 = y + Math.round((row + 1) * (float) h / rows);
            if (y1 <= y0) continue;
            for (int col = 0; col < cols; ) {
                float alpha = reveal.program().alpha(mask, row * cols + col, reveal.cycle(),
                        elapsed, reveal.stagger());
                int end = col + 1;
                while (end < cols && reveal.program().alpha(mask, row * cols + end, reveal.cycle(),
                        elapsed, reveal.stagger()) == alpha) end++;
                int a = Math.round(alpha * strength * 255);
                // Runs at or below alpha 2 are treated as transparent and skipped.
                if (a > 2) {
                    int x0 = x + Math.round(col * (float) w / cols);
                    int x1 = x + Math.round(end * (float) w / cols);
                    float fx0 = col * 10f / cols;
                    float fx1 = end * 10f / cols;
                    float fy0 = row * 16f / rows;
                    float fy1 = (row + 1) * 16f / rows;
                    // Face coordinates are turned into texels of the layer texture, relative to
                    // the layer's own rectangle.
                    float u = (fx0 - left) / mapping.width() * size[0];
                    float v = (fy0 - top) / mapping.height() * size[1];
                    int regionW = Math.max(1, Math.round((fx1 - fx0) / mapping.width() * size[0]));
                    int regionH = Math.max(1, Math.round((fy1 - fy0) / mapping.height() * size[1]));
                    if (x1 > x0) {
                        drawScrolled(context, texture, x0, y0, x1 - x0, y1 - y0, u, v + scroll,
                                regionW, regionH, size, (a << 24) | 0xFFFFFF);
                    }
                }
                col = end;
            }
        }
    }

    /**
     * A flat glow clipped to the outline: each run of card columns with the same hem draws the layer
     * only down to that hem.
     */
    private static void drawInsideOutline(class_332 context, CapeOutline outline, class_2960 texture,
                                          int[] size, CapeLayerMapping mapping, double seconds,
                                          int color, int x, int y, int w, int h) {
        float px = w / 10f;
        float py = h / 16f;
        int lx = x + Math.round((mapping.centerX() - mapping.width() / 2f) * px);
        int ly = y + Math.round((mapping.centerY() - mapping.height() / 2f) * py);
        int lw = Math.max(1, Math.round(mapping.width() * px));
        int lh = Math.max(1, Math.round(mapping.height() * py));
        float scroll = scrollTexels(mapping, size, seconds);
        for (int column = 0; column < w; ) {
            // Runs of card columns sharing a hem row are drawn as one strip.
            int hem = hemRow(outline, column, w, y, h);
            int end = column + 1;
            while (end < w && hemRow(outline, end, w, y, h) == hem) end++;
            int x0 = Math.max(x + column, lx);
            int x1 = Math.min(x + end, lx + lw);
            int y0 = Math.max(y, ly);
            // The layer is cut off at the hem, so no glow falls below the outline.
            int y1 = Math.min(hem, ly + lh);
            if (x1 > x0 && y1 > y0) {
                float u = (float) (x0 - lx) * size[0] / lw;
                float v = (float) (y0 - ly) * size[1] / lh + scroll;
                int regionW = Math.max(1, Math.round((float) (x1 - x0) * size[0] / lw));
                int regionH = Math.max(1, Math.round((float) (y1 - y0) * size[1] / lh));
                drawScrolled(context, texture, x0, y0, x1 - x0, y1 - y0,
                        u, v, regionW, regionH, size, color);
            }
            column = end;
        }
    }

    /** A travelling glow: each run of card columns draws it scissored to its hem. */
    private static void drawTravelling(class_332 context, CapeOutline outline, class_2960 texture,
                                       int[] size, CapeLayerMapping mapping, CapeLayerPath.State state,
                                       int color, int x, int y, int w, int h) {
        for (int column = 0; column < w; ) {
            int bottom = outline == null
                    ? y + h : Math.min(y + h, hemRow(outline, column, w, y, h));
            // Without an outline there is no hem to split columns on: the whole card is one run.
            int end = outline == null ? w : column + 1;
            while (end < w && Math.min(y + h, hemRow(outline, end, w, y, h)) == bottom) end++;
            // The scissor clips a full draw of the layer to this run's columns and hem. Each push
            // is paired with the pop below.
            context.method_44379(x + column, y, x + end, bottom);
            drawTurned(context, texture, size, mapping, state, color, x, y, w, h);
            context.method_44380();
            column = end;
        }
    }

    /** The travelling glow at its current path state, rotated about its own centre. */
    private static void drawTurned(class_332 context, class_2960 texture, int[] size,
                                   CapeLayerMapping mapping, CapeLayerPath.State state, int color,
                                   int x, int y, int w, int h) {
        float px = w / 10f;
        float py = h / 16f;
        int lw = Math.max(1, Math.round(mapping.width() * state.scale() * px));
        int lh = Math.max(1, Math.round(mapping.height() * state.scale() * py));
        context.method_51448().pushMatrix();
        // The origin moves to the path point before rotating, so the layer turns about its own
        // centre, drawn around the origin.
        context.method_51448().translate(x + state.x() * px, y + state.y() * py);
        context.method_51448().rotate((float) Math.toRadians(state.degrees()));
        context.method_25293(class_10799.field_56883, texture, -lw / 2, -lh / 2,
                0f, 0f, lw, lh, size[0], size[1], size[0], size[1], color);
        context.method_51448().popMatrix();
    }

    private static int hemRow(CapeOutline outline, int column, int w, int y, int h) {
        // Each column samples the outline at its centre. For example, w = 40, column 0 gives faceX
        // = 0.125.
        float faceX = (column + 0.5f) * 10f / w;
        return y + Math.round(outline.hemAt(faceX) * h / 16f);
    }

    /**
     * The layer's vertical scroll in texels: the UV shifts one full tile per {@code mapping.height}
     * of scroll.
     */
    private static float scrollTexels(CapeLayerMapping mapping, int[] size, double seconds) {
        if (mapping.scrollPerSecond() == 0f || mapping.height() <= 0) return 0f;
        double turns = mapping.scrollPerSecond() * seconds / mapping.height();
        // Only the fractional turn matters. For example, 2 per second over a height of 16 at 12 s
        // gives 1.5 turns, which is 32 texels on a 64-high texture.
        return (float) ((turns - Math.floor(turns)) * size[1]);
    }

    /**
     * A GUI UV range never wraps, so one that walks past the atlas edge folds here into the two bands
     * it really covers.
     */
    private static void drawScrolled(class_332 context, class_2960 texture, int x, int y, int w, int h,
                                     float u, float v, int regionW, int regionH, int[] size, int color) {
        // v is folded into [0, size[1]), negative values included.
        float top = (float) (v - Math.floor(v / size[1]) * size[1]);
        // The small tolerance keeps a region that ends exactly at the edge as a single draw.
        if (top + regionH <= size[1] + 0.01f) {
            context.method_25293(class_10799.field_56883, texture, x, y, u, top, w, h,
                    regionW, regionH, size[0], size[1], color);
            return;
        }
        float first = size[1] - top;
        // Screen rows are split in proportion to the texels before the edge. For example, size 64,
        // top 48, regionH 32 and h = 20 give first = 16 and split = 10.
        int split = Math.max(0, Math.min(h, Math.round(h * first / regionH)));
        int firstH = Math.max(1, Math.round(first));
        if (split > 0) {
            context.method_25293(class_10799.field_56883, texture, x, y, u, top, w, split,
                    regionW, firstH, size[0], size[1], color);
        }
        if (h - split > 0) {
            context.method_25293(class_10799.field_56883, texture, x, y + split, u, 0, w, h - split,
                    regionW, Math.max(1, regionH - firstH), size[0], size[1], color);
        }
    }

    /** The 10x16 cloth face of the atlas, scaled to the texture's size. */
    private static void drawSheetFace(class_332 context, class_2960 texture, int[] size,
                                      int x, int y, int w, int h, int color) {
        // The face starts one unit into the atlas. A texture narrower than 64 still gets a unit of
        // 1.
        int unit = Math.max(1, size[0] / 64);
        context.method_25293(class_10799.field_56883, texture, x, y, unit, unit, w, h,
                10 * unit, 16 * unit, size[0], size[1], color);
    }
}
