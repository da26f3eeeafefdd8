/*
 * Draws a box of item-cooldown icons, each with a darkening sweep and optional seconds text, with
 * sizes and offsets coming from CooldownLayout. isVisible fills either a still demo sample while
 * the HUD editor is open or the live list from the player's cooldown manager. current() then picks
 * that same list for getWidth, getHeight and render, so those see whatever isVisible last filled.
 * Item stacks, per-kind timer strings and the measured text width are cached lazily in fields. A
 * crosshair anchor can be released into a saved custom position.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.modules.combat.CooldownDemo;
import com.brisarix.client.modules.combat.CooldownKind;
import com.brisarix.client.modules.combat.CooldownLayout;
import com.brisarix.client.modules.combat.CooldownList;
import com.brisarix.client.modules.combat.CooldownsModule;

import java.util.function.Predicate;

import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * The moveable/scalable readout of the player's active cooldowns, read from
 * Minecraft's per-stack item cooldowns.
 */
public final class CooldownsHudElement extends HudElement {
    private static final CooldownKind[] KINDS = CooldownKind.values();

    // A translucent overlay darkening the portion of the icon still cooling down.
    private static final int SWEEP = 0x99000000;
    /**
     * Alpha applied to the disabled color for the tint drawn over icons of kinds that use the
     * disabled style.
     */
    private static final int DISABLED_TINT_ALPHA = 112;
    // Widest expected timer text, measured once so the box width stays fixed.
    private static final String WIDEST_TEXT = "00.0s";

    private final CooldownsModule module;
    private final Predicate<CooldownKind> shown;
    private final CooldownList live = new CooldownList();
    private final CooldownList sample = new CooldownList();
    /**
     * Caches indexed by kind ordinal: stacks are created on first use, and a timer string is
     * reused until its rounded tenths value changes.
     */
    private final class_1799[] stacks = new class_1799[CooldownKind.COUNT];
    private final int[] shownTenths = new int[CooldownKind.COUNT];
    private final String[] texts = new String[CooldownKind.COUNT];
    /**
     * A value of -1 marks the width as not yet measured; textWidth fills it on first use and never
     * measures again.
     */
    private int textWidth = -1;

    public CooldownsHudElement(CooldownsModule module) {
        super("cooldowns", 0.5, 0.6);
        this.module = module;
        // Passed to CooldownDemo.still so that the editor sample only holds kinds that the module
        // shows.
        this.shown = module::shows;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public double getScale() {
        return module.size().getValue();
    }

    @Override
    public void setScale(double scale) {
        module.size().setValue(scale);
    }

    @Override
    public boolean isVisible() {
        if (!module.isEnabled()) {
            return false;
        }
        // The editor previews a still sample instead of the live cooldowns.
        if (HudEditorScreen.isEditing()) {
            CooldownDemo.still(sample, shown);
            return true;
        }
        // The live list is rebuilt here, so an empty result hides the box when nothing is cooling
        // down.
        refreshLive(class_310.method_1551());
        return !live.isEmpty();
    }

    /** True when the readout is anchored to the crosshair. */
    public boolean isCrosshairAnchored() {
        return module.isCrosshairAnchored();
    }

    /** X of the crosshair-anchored position, in scaled pixels. */
    public int getAnchoredPixelX(class_310 client) {
        return CooldownLayout.crosshairX(client.method_22683().method_4486(),
                HudLayout.scaledWidth(this, client));
    }

    /** Y of the crosshair-anchored position, in scaled pixels. */
    public int getAnchoredPixelY(class_310 client) {
        return CooldownLayout.crosshairY(client.method_22683().method_4502(),
                HudLayout.scaledHeight(this, client));
    }

    /**
     * Releases the crosshair anchor into a free position, at exactly the place it is
     * occupying now.
     */
    public void releaseCrosshairAnchor(class_310 client) {
        if (!module.isCrosshairAnchored()) {
            return;
        }
        // Size and pixel position are read while the anchor still applies, and are stored as
        // normalized coordinates before the position setting is switched to "Custom".
        int width = HudLayout.scaledWidth(this, client);
        int height = HudLayout.scaledHeight(this, client);
        int pixelX = HudLayout.pixelX(this, client);
        int pixelY = HudLayout.pixelY(this, client);
        setNormalizedPosition(HudLayout.normalizeX(pixelX, width, client),
                HudLayout.normalizeY(pixelY, height, client));
        module.position().setValue("Custom");
    }

    @Override
    public int getWidth(class_310 client) {
        // The width depends on how many entries the current list holds, so the box grows as more
        // cooldowns become active.
        return width(client.field_1772, current().size());
    }

    @Override
    public int getHeight(class_310 client) {
        return height(client.field_1772, current().size());
    }

    public int width(class_327 textRenderer, int count) {
        return CooldownLayout.width(count, module.isRowLayout(), module.showSeconds().getValue(),
                textWidth(textRenderer));
    }

    public int height(class_327 textRenderer, int count) {
        return CooldownLayout.height(count, module.isRowLayout(), module.showSeconds().getValue(),
                textRenderer.field_2000);
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        renderList(context, client.field_1772, current(), x, y);
    }

    /**
     * Draws {@code list} at the given position.
     */
    public void renderList(class_332 context, class_327 textRenderer, CooldownList list, int x, int y) {
        boolean row = module.isRowLayout();
        boolean seconds = module.showSeconds().getValue();
        int textWidth = textWidth(textRenderer);
        // One cell width is shared by every entry; in row layout the 16-pixel icon is centered in
        // it, so a cell of 30 gives iconX = cellX + 7.
        int cell = CooldownLayout.cellWidth(row, seconds, textWidth);
        int textColor = module.textColor().getValue();
        int disabledColor = module.disabledColor().getValue();

        for (int i = 0; i < list.size(); i++) {
            CooldownKind kind = list.kind(i);
            float progress = list.progress(i);
            int cellX = x + CooldownLayout.cellX(i, row, seconds, textWidth);
            int cellY = y + CooldownLayout.cellY(i, row, seconds, textRenderer.field_2000);
            int iconX = row ? cellX + (cell - 16) / 2 : cellX;
            context.method_51427(stack(kind), iconX, cellY);
            if (kind.disabledStyle()) {
                context.method_25294(iconX, cellY, iconX + 16, cellY + 16, Theme.withAlpha(disabledColor, DISABLED_TINT_ALPHA));
            }
            // The sweep band's offset and height both come from the cooldown progress through
            // CooldownLayout.
            int top = cellY + CooldownLayout.sweepTop(progress);
            context.method_25294(iconX, top, iconX + 16, top + CooldownLayout.sweepHeight(progress), SWEEP);
            if (seconds) {
                String text = text(kind, list.remainingTicks(i));
                int color = kind.disabledStyle() ? disabledColor : textColor;
                // In row layout the text is centered 2 pixels under the icon; otherwise it sits 2
                // pixels right of the icon and is centered on the icon's height plus 1.
                if (row) {
                    int textX = cellX + (cell - textRenderer.method_1727(text)) / 2;
                    context.method_25303(textRenderer, text, textX, cellY + 16 + 2, color);
                } else {
                    int textY = cellY + (16 - textRenderer.field_2000) / 2 + 1;
                    context.method_25303(textRenderer, text, iconX + 16 + 2, textY, color);
                }
            }
        }
    }

    private CooldownList current() {
        return HudEditorScreen.isEditing() ? sample : live;
    }

    private void refreshLive(class_310 client) {
        // Cleared first, so a missing player leaves the list empty and isVisible returns false.
        live.clear();
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        class_1796 cooldowns = player.method_7357();
        // The partial tick lets the progress move smoothly between game ticks.
        float tickDelta = client.method_61966().method_60637(true);
        for (CooldownKind kind : KINDS) {
            if (!module.shows(kind)) {
                continue;
            }
            class_1799 stack = stack(kind);
            float now = cooldowns.method_7905(stack, tickDelta);
            // A non-positive progress means the item is not cooling down, so it gets no entry.
            if (now <= 0.0F) {
                continue;
            }
            // Besides the current value, remainingTicks receives the progress at the start and the
            // end of the tick.
            live.add(kind, now, CooldownList.remainingTicks(now,
                    cooldowns.method_7905(stack, 0.0F),
                    cooldowns.method_7905(stack, 1.0F)));
        }
    }

    private class_1799 stack(CooldownKind kind) {
        class_1799 stack = stacks[kind.ordinal()];
        if (stack == null) {
            // Looks the item up in the item registry by the kind's id and creates a stack of it.
            stack = class_7923.field_41178.method_63535(class_2960.method_60656(kind.itemId())).method_7854();
            stacks[kind.ordinal()] = stack;
        }
        return stack;
    }

    private String text(CooldownKind kind, float remainingTicks) {
        int tenths = CooldownLayout.tenths(remainingTicks);
        int index = kind.ordinal();
        // A new string is built only when the rounded tenths value changes, which avoids building
        // one each frame.
        if (texts[index] == null || shownTenths[index] != tenths) {
            shownTenths[index] = tenths;
            texts[index] = CooldownLayout.secondsText(tenths);
        }
        return texts[index];
    }

    private int textWidth(class_327 textRenderer) {
        if (textWidth < 0) {
            textWidth = textRenderer.method_1727(WIDEST_TEXT);
        }
        return textWidth;
    }
}
