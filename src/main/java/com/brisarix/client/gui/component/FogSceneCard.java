/*
 * Renders a card with a scene image over its fog color, a fading fog tint, a Removed or Shown chip
 * and a trimmed name. It runs the toggle action on a click, or on a key the input accepts while
 * the card is focused. The removed state comes from a BooleanSupplier and the fade from an
 * EasedValue updated once per render, so the card holds no toggle state of its own. Its height is
 * fixed by heightFor from the width.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.BooleanSupplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/** Card showing a fog scene preview with a Removed/Shown chip; clicking toggles the fog. */
public class FogSceneCard extends class_339 {

    public static final int LABEL_HEIGHT = 16;

    public static final int MAX_SCENE_HEIGHT = 72;

    private static final int INSET = 2;

    private static final String REMOVED = "Removed";

    private static final String SHOWN = "Shown";

    private final class_327 textRenderer;
    private final class_2960 scene;
    private final String name;
    private final int fogColor;
    private final BooleanSupplier removed;
    private final EasedValue clear;
    private final Runnable onToggle;
    private final String tooltipText;

    /**
     * Trimmed name, computed on the first render and reused after that; the width is read only at
     * that first render.
     */
    private String shownName;

    public FogSceneCard(class_327 textRenderer, int x, int y, int width, class_2960 scene,
                        String name, int fogColor, BooleanSupplier removed, EasedValue clear,
                        String tooltipText, Runnable onToggle) {
        // The height comes from the width: width 100 gives a scene of min(72, 96 / 2) = 48, so the
        // card is 48 + 4 + 16 = 68 tall.
        super(x, y, width, heightFor(width), class_2561.method_43470(name));
        this.textRenderer = textRenderer;
        this.scene = scene;
        this.name = name;
        this.fogColor = fogColor;
        this.removed = removed;
        this.clear = clear;
        // A null tooltip becomes empty, which GuiTooltips.draw skips.
        this.tooltipText = tooltipText == null ? "" : tooltipText;
        this.onToggle = onToggle;
    }

    public static int heightFor(int width) {
        return sceneHeight(width) + 4 + LABEL_HEIGHT;
    }

    static int sceneHeight(int width) {
        // Half the inner width, clamped to 8..72; any card narrower than 20 gets the 8-pixel
        // minimum.
        return Math.max(8, Math.min(MAX_SCENE_HEIGHT, (width - 2 * INSET) / 2));
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        onToggle.run();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Only a focused card reacts, and only to keys the input check accepts. Other keys return
        // false, so they pass on.
        if (!method_37303() || !input.method_74229()) return false;
        onToggle.run();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // This flag combines hover with the active field. It drives the raised panel, the accent
        // border and the tooltip.
        boolean focused = method_49606() && field_22763;
        boolean off = removed.getAsBoolean();

        context.method_25294(x, y, x + w, y + h, focused ? Theme.PANEL_RAISED : Theme.PANEL);

        int sx = x + INSET;
        int sy = y + INSET;
        int sw = w - 2 * INSET;
        int sh = sceneHeight(w);

        // fog color behind the picture, so transparent parts of the scene show it
        context.method_25294(sx, sy, sx + sw, sy + sh, Theme.withAlpha(fogColor, 0xFF));
        GuiIcons.draw(context, scene, sx, sy, sw, sh);

        // While fog is removed, the eased value moves toward 1, so the tint fades out. Below 0.01
        // the gradient is skipped entirely.
        float dim = 1f - this.clear.update(off);
        if (dim > 0.01f) {
            // Gradient alpha scales with dim, from 0xD0 at the top to 0x60 at the bottom when
            // fully shown; at dim 0.5 that is 104 and 48.
            context.method_25296(sx, sy, sx + sw, sy + sh,
                    Theme.withAlpha(fogColor, Math.round(0xD0 * dim)),
                    Theme.withAlpha(fogColor, Math.round(0x60 * dim)));
        }

        int labelY = sy + sh + 4 + 1;
        String flag = off ? REMOVED : SHOWN;
        int flagWidth = PreviewFrame.chipWidth(textRenderer, flag);
        // Right-aligns the chip inside the inset, with 2 more pixels of margin.
        int flagX = x + w - INSET - 2 - flagWidth;
        PreviewFrame.drawChip(context, textRenderer, flag, flagX, labelY - 2, off);

        if (shownName == null) {
            // The room is measured against the Removed chip, not the shown one, so the cached name
            // does not depend on the current state.
            int widestFlag = PreviewFrame.chipWidth(textRenderer, REMOVED);
            int room = w - 4 - widestFlag - 8;
            shownName = textRenderer.method_27523(name, Math.max(1, room));
        }
        context.method_51433(textRenderer, shownName, x + INSET + 2, labelY,
                Theme.TEXT_PRIMARY, true);

        context.method_73198(x, y, w, h, focused ? Theme.ACCENT_BRIGHT : Theme.BORDER);

        KitPaint.focusRing(context, this, x, y, w, h);
        if (focused) {
            GuiTooltips.draw(context, textRenderer, tooltipText, mouseX, mouseY);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
