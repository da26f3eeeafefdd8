package com.brisarix.client.gui.component;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Vector2f;

public final class GuiTooltips {

    public static final int MAX_WIDTH = 200;

    /**
     * Shared scratch vector reused by every call, so calls must not overlap.
     */
    private static final Vector2f ANCHOR = new Vector2f();

    // Last wrapped text, so drawing the same tooltip again skips re-wrapping it.
    private static String wrappedText;
    /**
     * Only the last text is kept, so alternating between two tooltips re-wraps every time.
     */
    private static List<class_5481> wrappedLines = List.of();

    private GuiTooltips() { }

    public static void draw(class_332 context, class_327 textRenderer,
                            String tooltip, int mouseX, int mouseY) {
        // Null or empty text draws nothing.
        if (tooltip == null || tooltip.isEmpty()) {
            return;
        }
        if (!tooltip.equals(wrappedText)) {
            wrappedLines = textRenderer.method_1728(class_2561.method_43470(tooltip), MAX_WIDTH);
            wrappedText = tooltip;
        }
        // Map the mouse position through the current transform to anchor the tooltip.
        context.method_51448().transformPosition(mouseX, mouseY, ANCHOR);
        context.method_51447(textRenderer, wrappedLines, Math.round(ANCHOR.x), Math.round(ANCHOR.y));
    }
}
