package com.brisarix.client.f3;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Paints the rows in two columns on a 9-pixel line grid inset 2 pixels from the screen
 * edges, with an optional background plate behind each line and a column slide-in.
 */
public final class F3Painter {
    /** The height of one line in pixels. */
    public static final int LINE_HEIGHT = 9;

    /** The inset from the screen edges the column starts at. */
    public static final int MARGIN = 2;

    /** Reused per-row width scratch, grown rather than allocated per frame. */
    private int[] widths = new int[32];

    /**
     * Draws both columns.
     *
     * @param background The plate as 0xAARRGGBB, an alpha of 0 meaning no plate at all.
     * @param slide The slide-in progress, 0 to 1.
     */
    public void draw(class_332 context, class_327 textRenderer, List<F3Row> left, List<F3Row> right,
            int width, int background, boolean shadow, float slide) {
        drawColumn(context, textRenderer, left, width, background, shadow, slide, false);
        drawColumn(context, textRenderer, right, width, background, shadow, slide, true);
    }

    private void drawColumn(class_332 context, class_327 textRenderer, List<F3Row> rows, int width,
            int background, boolean shadow, float slide, boolean rightSide) {
        int count = rows.size();
        if (count == 0)
            return;
        // The scratch array grows to at least double its size and never shrinks.
        if (widths.length < count)
            widths = new int[Math.max(count, widths.length * 2)];
        int widest = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = rowWidth(textRenderer, rows.get(i));
            widest = Math.max(widest, widths[i]);
        }
        // The shift runs from the column's widest row plus 4 pixels at slide 0 down to 0 at slide
        // 1. For example, widest 100 at slide 0.5 gives 52. Every row moves by the same amount, so
        // the column slides as one block.
        int shift = Math.round((widest + 4) * (1.0F - slide));
        boolean plates = (background >>> 24) != 0;
        for (int i = 0; i < count; i++) {
            F3Row row = rows.get(i);
            // Blank rows draw nothing but keep their grid slot, because y comes from the row
            // index.
            if (row.isBlank())
                continue;
            int lineWidth = widths[i];
            // Right-column rows are aligned each to its own width, and the shift pushes them
            // right, off the screen edge.
            int x = rightSide ? width - MARGIN - lineWidth + shift : MARGIN - shift;
            int y = MARGIN + LINE_HEIGHT * i;
            // The plate reaches one pixel beyond the text on the left, right and top, and stops
            // one pixel short of the next line.
            if (plates)
                context.method_25294(x - 1, y - 1, x + lineWidth + 1, y + LINE_HEIGHT - 1, background);
            for (int part = 0; part < row.size(); part++) {
                String text = row.part(part);
                // The alpha is forced opaque, so row colours are read as 0xRRGGBB.
                context.method_51433(textRenderer, text, x, y, 0xFF000000 | row.color(part), shadow);
                x += textRenderer.method_1727(text);
            }
        }
    }

    /** The pixel width of a row, summed over its parts. */
    public static int rowWidth(class_327 textRenderer, F3Row row) {
        int width = 0;
        for (int part = 0; part < row.size(); part++)
            width += textRenderer.method_1727(row.part(part));
        return width;
    }
}
