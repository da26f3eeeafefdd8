package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPageContext;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The pinned "Live Preview" frame plus the pinned tab strip that picks what it shows.
 *
 * <p>Construct with {@code tabs = List.of()} to get a frame with no tab strip.
 */
final class PinnedPreview {
    /**
     * Shared height of the preview frame alone. The tab strip adds to this.
     */
    static final int PREVIEW_HEIGHT = 92;
    private static final int GAP = 4;

    private final PreviewFrame frame;
    private final String memoryKey;
    private final List<IconTabStrip.Tab> tabs;

    private class_327 textRenderer;
    private Rect bounds;

    PinnedPreview(String title, String memoryKey, List<IconTabStrip.Tab> tabs) {
        this.frame = new PreviewFrame(title);
        this.memoryKey = memoryKey;
        this.tabs = tabs;
    }

    /** Pinned height: frame, plus tab strip when present. */
    int pinnedHeight() {
        // The tab strip is 22 px tall. With tabs the total is 92 + 22 + 4 = 118.
        return PREVIEW_HEIGHT + (tabs.isEmpty() ? 0 : 22 + GAP);
    }

    /**
     * Adds the tab strip and returns its selection id (or null). Call from the page's
     * layout.
     */
    String layout(SettingsPageContext ctx) {
        this.textRenderer = ctx.textRenderer();
        Rect pinned = ctx.pinned();
        if (tabs.isEmpty()) {
            this.bounds = pinned;
            return null;
        }
        // The tab strip takes the bottom 22 px of the pinned area.
        int tabsY = pinned.y() + pinned.height() - 22;
        // The frame gets the space above the strip, less the gap. The max keeps the height at 0 or
        // above when the pinned area is shorter than the strip.
        this.bounds = new Rect(pinned.x(), pinned.y(), pinned.width(), Math.max(0, tabsY - GAP - pinned.y()));
        // Picking a tab lays the page out again from the top, so it can switch what it shows.
        return ctx.addPinnedWidget(new IconTabStrip(this.textRenderer, pinned.x(), tabsY, pinned.width(),
                memoryKey, tabs, id -> ctx.rebuildFromTop())).selectedId();
    }

    PreviewFrame frame() {
        return frame;
    }

    /** Draws the frame and returns its content bounds, or null before layout. */
    Rect draw(class_332 graphics) {
        return bounds == null ? null : frame.draw(graphics, textRenderer, bounds);
    }

    Rect bounds() {
        return bounds;
    }
}
