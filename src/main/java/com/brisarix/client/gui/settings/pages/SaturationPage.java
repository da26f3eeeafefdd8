/*
 * Lays out the saturation settings and drives a pinned preview of the hunger row from a
 * SaturationDemo. Each frame the demo is seeked to a tick derived from the clock. Exhaustion,
 * shanks and saturation are then drawn from the demo's values in the module's current colours,
 * plus the food gain preview while the demo is eating. Layout must run first, since it stores the
 * bounds and text renderer used for drawing.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.hunger.SaturationDemo;
import com.brisarix.client.hunger.SaturationHud;
import com.brisarix.client.modules.hud.SaturationModule;

import net.minecraft.class_156;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Saturation display settings: saturation colour, exhaustion bar (plus its colour),
 * and the food gain preview (plus a when-full toggle).
 */
public final class SaturationPage implements SettingsPage {
    /** Height of the pinned live preview. */
    private static final int PREVIEW_HEIGHT = 64;
    /** Milliseconds per game tick. */
    private static final long MILLIS_PER_TICK = 50;

    private final SaturationModule module;
    private final PreviewFrame frame = new PreviewFrame("Live Preview");
    private final SaturationDemo demo = new SaturationDemo();

    private Rect previewBounds;
    private class_327 textRenderer;

    public SaturationPage(SaturationModule module) {
        this.module = module;
    }

    @Override
    public int pinnedHeight(Rect area) {
        // Fixed at 64, whatever the area.
        return PREVIEW_HEIGHT;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int y) {
        this.textRenderer = ctx.textRenderer();
        // Stored so that renderPinned draws into the layout's pinned rect rather than its own
        // pinned argument.
        this.previewBounds = ctx.pinned();
        y = SettingRows.swatch(ctx, area, y, "Saturation", module.saturationColor());
        // Toggles that show or hide a dependent row rebuild the layout. "When full" hides nothing,
        // so it passes a no-op.
        y = SettingRows.toggle(ctx, area, y, "Exhaustion", module.exhaustionBar(), ctx::rebuild);
        // The bar colour is only shown while the exhaustion bar is on.
        if (module.exhaustionBar().getValue()) {
            y = SettingRows.swatch(ctx, area, y, "Bar color", module.exhaustionColor());
        }

        y = SettingRows.toggle(ctx, area, y, "Food gain", module.foodPreview(), ctx::rebuild);
        if (module.foodPreview().getValue()) {
            y = SettingRows.toggle(ctx, area, y, "When full", module.showWhenFull(), () -> { });
        }

        return y;
    }

    @Override
    public void renderPinned(class_332 graphics, Rect pinned, int mouseX, int mouseY, float delta) {
        // Time in ticks, wrapped to 0–199, so the demo loops every 10 s. For example, 12,345 ms is
        // tick 246, which puts the demo at 46.
        demo.seek((int) ((class_156.method_658() / MILLIS_PER_TICK) % 200L));
        frame.setCaption(demo.phase().label(), true);

        // The frame is drawn before the clip and fit, so it sits outside them.
        Rect content = frame.draw(graphics, textRenderer, previewBounds);
        PreviewFrame.clip(graphics, content);
        // Fit the 81x9 hunger row into the frame, at most at 3x.
        PreviewFrame.pushFit(graphics, content, 81, 9, 3.0F);
        // Drawn first, so the shanks and saturation drawn after it sit on top.
        if (module.exhaustionBar().getValue()) {
            SaturationHud.drawExhaustion(graphics, 81, 0, demo.exhaustion(),
                    module.exhaustionColor().getValue());
        }
        SaturationHud.drawShanks(graphics, 81, 0, demo.food());
        SaturationHud.drawSaturation(graphics, 81, 0, demo.saturation(),
                module.saturationColor().getValue());
        // The food gain preview is drawn only while the demo is eating and the module allows it
        // for the current food.
        if (demo.phase() == SaturationDemo.Phase.EAT && module.showsFoodPreview(demo.food())) {
            module.drawEatingPreview(graphics, 81, 0, demo.food(), demo.saturation(),
                    SaturationDemo.steakNutrition(), SaturationDemo.steakSaturation());
        }
        // Restores the transform pushed by pushFit once all layers are drawn, so later rendering
        // is not scaled.
        graphics.method_51448().popMatrix();
        graphics.method_44380();
    }
}
