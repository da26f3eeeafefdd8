/*
 * Draws Fire Tweak's demo: two fire sprites sized and placed as fractions of the preview
 * rectangle. TweakDemoTimeline turns the module's height and opacity settings into a downward
 * shift and an alpha, both depending on whether the tweak phase is active. The page's layout adds
 * the two percentage sliders that drive them.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.preview.TweakDemoTimeline;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.FireTweakModule;

import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_1088;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9848;

/** Fire Tweak's demo: two fire sprites, lowered and faded by the module's settings. */
final class FireTweakDemo implements TweakDemo {

    /**
     * Values above 1 make each sprite larger than the preview is tall; a 60px preview gives
     * round(60 * 1.43) = 86px.
     */
    private static final float QUAD_SCREENS = 1.43f; // sprite size as a fraction of the preview height
    private static final float TOP_SCREENS = 0.215f; // sprite top as a fraction of the preview height
    /**
     * Horizontal centres of the two sprites, as fractions of the preview width.
     */
    private static final float[] CENTRES = {0.306f, 0.694f};

    private final FireTweakModule module;

    FireTweakDemo(FireTweakModule module) {
        this.module = module;
    }

    @Override
    public long phaseMillis() {
        // Length of one demo phase in milliseconds.
        return 3000L;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        rowY = SettingRows.slider(ctx, area, rowY, "Height", module.getFireHeightSetting(),
                v -> Math.round(v * 100) + "%", () -> {});
        return SettingRows.slider(ctx, area, rowY, "Opacity", module.getOpacitySetting(),
                v -> Math.round(v * 100) + "%", () -> {});
    }

    @Override
    public void draw(class_332 context, Rect content, boolean tweak, long phaseTime) {
        TweakDemo.backdrop(context, content);

        class_1058 fire = class_310.method_1551().method_72703()
                .method_73030(class_1088.field_5370);
        float h = content.height();
        int size = Math.round(h * QUAD_SCREENS);
        // Adds the timeline's drop to the base top fraction before scaling by the height, so a
        // larger drop pushes the sprite further down.
        int top = Math.round(content.y() + h
                * (TOP_SCREENS + TweakDemoTimeline.fireDrop(tweak, module.getFireHeightSetting().getValue())));
        float alpha = TweakDemoTimeline.fireAlpha(tweak, module.getOpacitySetting().getValue());
        // Packs the alpha into a white tint, so only the sprite's opacity changes and not its
        // colour.
        int color = class_9848.method_61330(Math.round(alpha * 255), 0xFFFFFF);
        for (float centre : CENTRES) {
            // Centres each square sprite on its fraction of the width.
            int left = Math.round(content.x() + content.width() * centre - size / 2f);
            context.method_52710(class_10799.field_56883, fire,
                    left, top, size, size, color);
        }
    }
}
