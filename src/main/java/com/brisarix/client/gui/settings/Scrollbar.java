/*
 * Draws a vertical scrollbar along a viewport's right edge and turns clicks and drags in its track
 * into scroll offsets. The static geometry and draw methods compute track and thumb from viewport,
 * content height and offset. An instance reads those three through its suppliers on every event
 * and writes new offsets through scrollTo. A click on the thumb starts a drag that mouseDragged
 * follows until mouseReleased, and a click elsewhere in the track jumps so the thumb centers on
 * the cursor.
 */
package com.brisarix.client.gui.settings;

import com.brisarix.client.gui.Theme;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.class_332;

/**
 * Vertical scrollbar derived entirely from a viewport supplier, content height supplier,
 * offset accessor, and offset mutator.
 */
public final class Scrollbar {
    private static final int TRACK_WIDTH = 7;
    private static final int MIN_THUMB_HEIGHT = 18;

    private final Supplier<Rect> viewport;
    private final IntSupplier contentHeight;
    private final DoubleSupplier offset;
    private final DoubleConsumer scrollTo;
    /**
     * Set by a thumb click and cleared in mouseReleased; grabOffset keeps the distance from the
     * thumb top to the cursor, so the thumb does not jump when a drag starts.
     */
    private boolean dragging;
    private int grabOffset;

    /** Precomputed scrollbar rectangles together with the maximum scroll distance. */
    public record Geometry(Rect track, Rect thumb, int maxScroll) {}

    public Scrollbar(Supplier<Rect> viewport, IntSupplier contentHeight,
                     DoubleSupplier offset, DoubleConsumer scrollTo) {
        this.viewport = viewport;
        this.contentHeight = contentHeight;
        this.offset = offset;
        this.scrollTo = scrollTo;
    }

    /** Computes the visible bar, or no bar when content fits within the viewport. */
    public static Geometry geometry(Rect viewport, int contentHeight, double offset) {
        // Returns null when the content fits or the viewport is narrower than 4, so callers must
        // null-check the result.
        if (!scrollable(viewport, contentHeight)) return null;
        int trackWidth = Math.min(TRACK_WIDTH, viewport.width());
        Rect track = new Rect(viewport.x() + viewport.width() - trackWidth, viewport.y(),
                trackWidth, viewport.height());
        int thumbHeight = thumbHeight(viewport.height(), contentHeight);
        int y = thumbY(viewport, contentHeight, thumbHeight, offset);
        return new Geometry(track, new Rect(track.x(), y, trackWidth, thumbHeight),
                maxScroll(viewport, contentHeight));
    }

    /** Converts the vertical position of a thumb grab point back to a component offset. */
    public static double offsetForThumb(Geometry geometry, int mouseY, int grabOffset) {
        Rect track = geometry.track();
        // Range is the free track length left beside the thumb; the floor of 1 avoids dividing by
        // zero when the thumb fills the track.
        int range = Math.max(1, track.height() - geometry.thumb().height());
        int thumbY = Math.max(track.y(),
                Math.min(track.y() + range, mouseY - grabOffset));
        // Example: track 100 high, thumb 20, maxScroll 400; a thumb top 40 below the track gives
        // 40/80*400 = 200.
        return (double) (thumbY - track.y()) / range * geometry.maxScroll();
    }

    public static void draw(class_332 context, Rect viewport, int contentHeight, double offset) {
        if (!scrollable(viewport, contentHeight)) return;
        int trackWidth = Math.min(TRACK_WIDTH, viewport.width());
        int trackX = viewport.x() + viewport.width() - trackWidth;
        int thumbHeight = thumbHeight(viewport.height(), contentHeight);
        int thumbY = thumbY(viewport, contentHeight, thumbHeight, offset);
        // The track is inset 2 pixels on each side, the thumb only 1, so the thumb shows wider,
        // with a one-pixel bright line along its top.
        context.method_25294(trackX + 2, viewport.y(), trackX + trackWidth - 2,
                viewport.y() + viewport.height(), Theme.PANEL_RAISED);
        int thumbLeft = trackX + 1;
        int thumbRight = trackX + trackWidth - 1;
        context.method_25294(thumbLeft, thumbY, thumbRight, thumbY + thumbHeight, Theme.ACCENT);
        context.method_25294(thumbLeft, thumbY, thumbRight, thumbY + 1, Theme.ACCENT_BRIGHT);
    }

    /** A click inside the track owns the event: on the thumb it starts a drag, elsewhere it jumps. */
    public boolean mouseClicked(int mouseX, int mouseY) {
        Geometry geometry = geometry(viewport.get(), contentHeight.getAsInt(), offset.getAsDouble());
        if (geometry == null || !SettingsUi.inside(geometry.track(), mouseX, mouseY)) return false;
        if (SettingsUi.inside(geometry.thumb(), mouseX, mouseY)) {
            dragging = true;
            grabOffset = mouseY - geometry.thumb().y();
        } else {
            scrollTo.accept(offsetForThumb(geometry, mouseY, geometry.thumb().height() / 2));
        }
        return true;
    }

    public boolean mouseDragged(int mouseY) {
        if (!dragging) return false;
        Geometry geometry = geometry(viewport.get(), contentHeight.getAsInt(), offset.getAsDouble());
        if (geometry != null) scrollTo.accept(offsetForThumb(geometry, mouseY, grabOffset));
        return true;
    }

    public boolean mouseReleased() {
        if (!dragging) return false;
        dragging = false;
        grabOffset = 0;
        return true;
    }

    private static boolean scrollable(Rect viewport, int contentHeight) {
        return viewport != null && contentHeight > viewport.height() && viewport.width() >= 4;
    }

    private static int thumbHeight(int viewportHeight, int contentHeight) {
        // Thumb height is the viewport's share of the content, e.g. 100*100/400 = 25, at least 18
        // and never taller than the viewport; the long product keeps the multiplication from
        // overflowing.
        return Math.min(viewportHeight, Math.max(MIN_THUMB_HEIGHT,
                (int) ((long) viewportHeight * viewportHeight / contentHeight)));
    }

    private static int maxScroll(Rect viewport, int contentHeight) {
        return Math.max(1, contentHeight - viewport.height());
    }

    private static int thumbY(Rect viewport, int contentHeight, int thumbHeight, double offset) {
        // Progress is clamped to 0..1, so an offset beyond maxScroll still draws the thumb inside
        // the track.
        double progress = Math.max(0, Math.min(1, offset / maxScroll(viewport, contentHeight)));
        return viewport.y() + (int) Math.round((viewport.height() - thumbHeight) * progress);
    }
}
