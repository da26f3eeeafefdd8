package com.brisarix.client.gui.settings;

/**
 * Pure two-region module-panel geometry. The viewport and pinned region tile the body below
 * the title, so scrolling content never overlaps pinned controls.
 */
public record PanelLayout(Rect pinned, Rect viewport) {
    public static final int HEADER_HEIGHT = 30;
    public static final int PINNED_GAP = 6;
    public static final int MIN_VIEWPORT_HEIGHT = 60;

    public static PanelLayout of(Rect area, int requestedPinnedHeight) {
        int top = area.y() + HEADER_HEIGHT;
        int bodyHeight = Math.max(0, area.height() - HEADER_HEIGHT);
        // The cap keeps the gap plus MIN_VIEWPORT_HEIGHT for the viewport. Example: area height
        // 200 gives body 170 and a cap of 104. A body under 66 drops the pinned region to 0.
        int pinnedHeight = Math.max(0, Math.min(requestedPinnedHeight,
                bodyHeight - PINNED_GAP - MIN_VIEWPORT_HEIGHT));
        // The gap is reserved only when a pinned region actually exists.
        int reserved = pinnedHeight == 0 ? 0 : pinnedHeight + PINNED_GAP;
        Rect pinned = new Rect(area.x() + SettingsPage.PADDING, top,
                Math.max(0, area.width() - SettingsPage.PADDING * 2), pinnedHeight);
        // The viewport is never zero-height, even when the area is shorter than the header.
        Rect viewport = new Rect(area.x(), top + reserved, area.width(),
                Math.max(1, bodyHeight - reserved));
        return new PanelLayout(pinned, viewport);
    }

    public boolean hasPinned() {
        return pinned.height() > 0;
    }

    /** Whether the point lies in the body below the header, pinned region included. */
    public boolean bodyContains(int mouseX, int mouseY) {
        // The vertical range starts at pinned.y, the top of the body, so clicks on pinned controls
        // count. The horizontal range uses the unpadded viewport width.
        return mouseX >= viewport.x()
                && mouseX < viewport.x() + viewport.width()
                && mouseY >= pinned.y()
                && mouseY < viewport.y() + viewport.height();
    }
}
