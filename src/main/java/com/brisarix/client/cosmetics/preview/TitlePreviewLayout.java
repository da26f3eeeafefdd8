package com.brisarix.client.cosmetics.preview;

import com.brisarix.client.gui.settings.Rect;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Where to park the title-screen character so it never sits on a button, reusing
 * {@link PausePreviewLayout}'s own fit with the rectangle this menu reserves.
 */
public final class TitlePreviewLayout {

    /**
     * Half the width of the band around the screen centre that counts as the button column. With a
     * width of 480 the band is 140 to 340; a widget ending exactly at 140 or starting at 340 is
     * outside it.
     */
    static final int COLUMN_HALF = 100;
    /**
     * Largest gap, in pixels, between a widget's right edge and the column's left edge for the
     * widget to be pulled into the column.
     */
    static final int ADJACENT = 8;
    /**
     * Height kept clear at the bottom for the version text; widgets reaching into it are not part
     * of the column.
     */
    static final int VERSION_LINE = 12;

    private TitlePreviewLayout() {
    }

    /**
     * Reserves the central button column as found among the screen's widgets, above the version line.
     * Returns null when there is no column or the character would overlap any widget.
     */
    @Nullable
    public static PausePreviewLayout fit(int screenWidth, int screenHeight, List<Rect> widgets) {
        int centre = screenWidth / 2;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Rect widget : widgets) {
            if (widget.x() >= centre + COLUMN_HALF || widget.x() + widget.width() <= centre - COLUMN_HALF) {
                continue;
            }
            if (widget.y() + widget.height() > screenHeight - VERSION_LINE) {
                continue;
            }
            left = Math.min(left, widget.x());
            top = Math.min(top, widget.y());
            bottom = Math.max(bottom, widget.y() + widget.height());
        }
        if (left == Integer.MAX_VALUE) {
            return null;
        }
        // Grow the column leftwards to take in buttons sitting right beside it within its rows.
        boolean grew = true;
        // Repeats because each widening can bring a further neighbour within reach. It ends
        // because left only moves left, and only to a widget's x.
        while (grew) {
            grew = false;
            for (Rect widget : widgets) {
                int right = widget.x() + widget.width();
                // Wholly left of the column, no more than ADJACENT away, and overlapping the rows
                // between top and bottom.
                if (widget.x() < left && right <= left && right >= left - ADJACENT
                    && widget.y() < bottom && widget.y() + widget.height() > top) {
                    left = widget.x();
                    grew = true;
                }
            }
        }
        // Only the column's left edge is passed on, together with the screen height less the
        // version line.
        PausePreviewLayout layout = PausePreviewLayout.fit(
            screenWidth, screenHeight - VERSION_LINE, left, top, bottom);
        if (layout == null) {
            return null;
        }
        // No room is better than a figure drawn over any widget.
        for (Rect widget : widgets) {
            // Every widget is checked here, including those skipped when finding the column.
            if (layout.overlaps(widget.x(), widget.y(), widget.width(), widget.height())) {
                return null;
            }
        }
        return layout;
    }
}
