package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.preview.TweakDemoTimeline;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.ShieldTweaksModule;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;

/**
 * The shield tab's animated preview demo: a held shield that raises and lowers on a
 * three-second loop, drawn at the size and height currently being edited.
 */
final class ShieldTweakDemo implements TweakDemo {
    /**
     * Timeline within the 3000 ms phase: at rest until 1100, rising until 1350, raised until 2500,
     * lowering until 2750, then at rest again.
     */
    private static final long RAISE_AT = 1_100;
    private static final long LOWER_AT = 2_500;
    private static final long MOVE_MILLIS = 250;

    private final ShieldTweaksModule module;
    private class_1799 shield;

    ShieldTweakDemo(ShieldTweaksModule module) {
        this.module = module;
    }

    @Override
    public long phaseMillis() {
        return 3_000L;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int y) {
        y = SettingRows.slider(ctx, area, y, "Size", module.getShieldSizeSetting(),
                value -> String.format("%.2fx", value), () -> { });
        return SettingRows.slider(ctx, area, y, "Height", module.getShieldHeightSetting(),
                value -> String.format("%+.2f", value), () -> { });
    }

    @Override
    public void draw(class_332 graphics, Rect content, boolean tweak, long phaseTime) {
        if (shield == null) {
            // Created on first draw and then reused for every frame.
            shield = new class_1799(class_1802.field_8255);
        }
        TweakDemo.backdrop(graphics, content);

        // Raising moves the shield right and up.
        float raised = raise(phaseTime);
        float w = content.width();
        float h = content.height();
        // Moves from 20% to 36% of the width as the shield rises. y moves from 80% to 60% of the
        // height.
        float x = content.x() + w * (0.20F + 0.16F * raised);
        float y = content.y() + h * (0.80F - 0.20F * raised)
                // The lift the module applies, expressed as a fraction of the panel's height.
                - TweakDemoTimeline.heldLift(tweak, module.getShieldHeight()) * h;
        TweakDemo.item(graphics, shield, x, y,
                h * 0.8F * TweakDemoTimeline.heldScale(tweak, module.getShieldSize()));
    }

    /** 0 at rest, 1 raised, easing both ways. */
    static float raise(long phaseTime) {
        float up = Math.max(0, Math.min(1, (phaseTime - RAISE_AT) / (float) MOVE_MILLIS));
        float down = Math.max(0, Math.min(1, (phaseTime - LOWER_AT) / (float) MOVE_MILLIS));
        // Stays within 0 to 1, because lowering starts only after raising has finished.
        float t = up - down;
        // Smoothstep easing. t = 0.5 gives 0.5, and t = 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }
}
