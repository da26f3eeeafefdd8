package com.brisarix.client.gui.settings;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;

/**
 * One right-pane page of the settings menu. Pages lay out their widgets through
 * {@link SettingsPageContext} and may override the render and input hooks below.
 */
public interface SettingsPage {
    /** Inner left/right inset of the settings area. */
    int PADDING = 10;

    /** Default spacing between regions. */
    int GAP = 8;

    /** Vertical gap between rows. */
    int ROW_GAP = 8;

    /** Scroll distance per mouse-wheel step. */
    int SCROLL_SPEED = 24;

    /** Places all widgets of the page and returns the resulting content height or next y. */
    int layout(SettingsPageContext ctx, Rect area, int y);

    /** Called when the page becomes current. */
    default void onOpen() {}

    /** Called when the page is left. */
    default void onClose() {}

    /** Called every client tick. */
    default void tick() {}

    /** Height of a non-scrolling region under the header; zero for none. */
    default int pinnedHeight(Rect area) { return 0; }

    /** Draws the pinned region's content. */
    default void renderPinned(class_332 ctx, Rect pinned, int mouseX, int mouseY, float delta) {}

    /** Draws additional scrolling content. */
    default void renderContent(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /** Draws independent of scroll/visibility (settings overlays, transient popovers). */
    default void renderOverlay(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /** Custom tooltip hook; returns whether a tooltip was drawn. */
    default boolean renderTooltip(class_332 ctx, int mouseX, int mouseY) { return false; }

    /** Hook for adjusting widget state to the visible content range. */
    default void updateWidgetVisibility(int contentTop, int contentBottom) {}

    /** Whether a modal owned by the page is open. */
    default boolean isModalOpen() { return false; }

    // Raw event hooks; returning true consumes the event.
    default boolean mouseClicked(class_11909 click, boolean doubled) { return false; }
    default boolean mouseDragged(class_11909 click, double deltaX, double deltaY) { return false; }
    default boolean mouseReleased(class_11909 click) { return false; }
    /**
     * dy is in wheel steps; pages scrolling by hand can multiply it by SCROLL_SPEED to match the
     * per-step distance.
     */
    default boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) { return false; }
    default boolean keyPressed(class_11908 input) { return false; }
    default boolean charTyped(class_11905 input) { return false; }

    /** Whether the shared menu's per-module rebind and reset-all buttons apply. */
    default boolean showsKeybindAndReset() { return true; }

    /** Resets every registered setting of the given module. */
    default void resetDefaults(Module module) {
        // Only settings returned by getSettings are reset; any other page state is left as it is.
        for (Setting<?> setting : module.getSettings()) setting.reset();
    }

    /** Whether the game world behind the menu is left undimmed. */
    default boolean showsWorldUndimmed() { return false; }
}
