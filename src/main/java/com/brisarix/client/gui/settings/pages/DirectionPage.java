/*
 * Settings page for the direction module: a pinned live preview above two toggles and the colour
 * rows. layout adds the degrees and background toggles and the colour rows, and records each
 * colour row's bounds in rowBounds. renderPinned draws the module's HUD element with a time-driven
 * sweeping yaw, pulsing any colour whose picker is open or whose row is hovered. The background
 * colour row exists only while showBackground() is true, which is why that toggle triggers a
 * rebuild.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.gui.theme.ThemePreviewRenderer;
import com.brisarix.client.hud.DirectionHudElement;
import com.brisarix.client.modules.hud.DirectionModule;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class DirectionPage implements SettingsPage {
    private static final int PREVIEW_HEIGHT = 70;

    /**
     * At 24 degrees per second, a full turn of the preview takes 15 seconds.
     */
    private static final double SWEEP_DEGREES_PER_SECOND = 24.0;
    private static final float MAX_PREVIEW_SCALE = 2.0f;

    /**
     * Indexes into rowBounds, one per colour row.
     */
    private static final int MAIN = 0;
    private static final int SECONDARY = 1;
    private static final int BACKGROUND = 2;

    private final DirectionModule module;
    private final PreviewFrame frame = new PreviewFrame("Live Preview");
    private final Rect[] rowBounds = new Rect[3];

    private SettingsPageContext ctx;
    private class_327 textRenderer;

    public DirectionPage(DirectionModule module) {
        this.module = module;
    }

    // Yaw for the preview, sweeping continuously through -180..180.
    static double sweepYaw(long nanos) {
        // For example, 10 seconds gives 240 % 360 - 180 = 60.
        return (nanos / 1_000_000_000.0 * SWEEP_DEGREES_PER_SECOND) % 360 - 180;
    }

    @Override
    public int pinnedHeight(Rect area) {
        return PREVIEW_HEIGHT;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        textRenderer = ctx.textRenderer();

        IconToggle degrees = SettingRows.iconToggle(ctx, GuiIcons.ui("dir_degrees"), "Degrees",
                module.degreesSetting(), () -> {});
        degrees.setTooltipText("Show the bearing, 1 to 360, under the strip.");

        IconToggle background = SettingRows.iconToggle(ctx, GuiIcons.ui("dir_background"), "Background",
                module.backgroundSetting(), ctx::rebuild);
        background.setTooltipText("Draw a backdrop behind the strip.");

        rowY = SettingRows.toggleGrid(ctx, area, rowY, List.of(degrees, background));

        rowBounds[MAIN] = ColorRows.add(ctx, area, rowY, "Main",
                "The centre marker, N E S W and the degrees.", module.primarySetting());
        // Each colour row takes 22 px.
        rowY += 22;

        rowBounds[SECONDARY] = ColorRows.add(ctx, area, rowY, "Secondary",
                "The letters in between: NE SE SW NW.", module.secondarySetting());
        rowY += 22;

        // Reset so shown() never tests a stale rect after the background is switched off.
        rowBounds[BACKGROUND] = null;
        if (module.showBackground()) {
            rowBounds[BACKGROUND] = ColorRows.add(ctx, area, rowY, "Background",
                    "The backdrop behind the strip.", module.backgroundColorSetting());
            rowY += 22;
        }
        return rowY;
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // frame.draw returns the inner rect that the element is fitted and clipped to.
        Rect content = frame.draw(context, textRenderer, pinned);
        class_310 client = ctx.client();
        DirectionHudElement element = module.getElement();

        long now = System.nanoTime();
        float pulse = EasedValue.pulse(now);

        int primary = shown(MAIN, module.primarySetting(), mouseX, mouseY, pulse);
        int secondary = shown(SECONDARY, module.secondarySetting(), mouseX, mouseY, pulse);
        int background = shown(BACKGROUND, module.backgroundColorSetting(), mouseX, mouseY, pulse);

        // pushFit scales the element's width and height into the content rect, up to
        // MAX_PREVIEW_SCALE. The element is then drawn at 0,0. popMatrix and method_44380 undo
        // pushFit and clip in reverse order.
        PreviewFrame.clip(context, content);
        PreviewFrame.pushFit(context, content, element.getWidth(client), element.getHeight(client),
                MAX_PREVIEW_SCALE);
        element.renderAt(context, client, 0, 0, sweepYaw(now), primary, secondary, background);
        context.method_51448().popMatrix();
        context.method_44380();
    }

    // Pulses a colour while its picker is open or its row is hovered.
    private int shown(int row, ColorSetting setting, int mouseX, int mouseY, float pulse) {
        // When any colour picker is open, only that picker's setting pulses and hover is ignored.
        // Otherwise a row pulses when the pointer is inside both the viewport and that row, so a
        // row scrolled out of view does not react.
        Object open = ctx.expandedColorKey();
        boolean active = open != null
                ? open == setting
                : rowBounds[row] != null
                        && SettingsUi.inside(ctx.viewport(), mouseX, mouseY)
                        && SettingsUi.inside(rowBounds[row], mouseX, mouseY);
        return active
                ? ThemePreviewRenderer.pulsed(setting.getValue(), pulse)
                : setting.getValue();
    }
}
