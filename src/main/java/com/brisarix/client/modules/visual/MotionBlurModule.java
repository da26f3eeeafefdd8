/*
 * Holds the motion blur settings and converts strength and frame time into a blur scale. The
 * constructor registers this instance with MotionBlurRenderer before any frame asks for values.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;

/**
 * A motion-blur toggle. Enabling, disabling and every tick sync the Natural Motion Blur
 * compatibility layer with this module's state, and the renderer reads its settings from here.
 */
public final class MotionBlurModule extends Module {
    /**
     * Capped at 0.9 so that 1/value stays above 1 and its logarithm stays positive in blurScale.
     */
    private final DoubleSetting strength = addSetting(new DoubleSetting("Strength", 0.55, 0.0, 0.9, 0.05));
    private final BooleanSetting fpsCompensation = addSetting(new BooleanSetting(
            "FPS Compensation", true, "Keeps the blur length the same at any frame rate."));
    private final OptionSetting quality = addSetting(new OptionSetting(
            "Quality / Performance", new String[] { "Performance", "Quality" }, "Quality",
            "Quality takes 16 samples along the motion for smoother blur; Performance takes 8."));

    public MotionBlurModule() {
        super("Motion Blur", "Blurs the world along the camera's motion for smooth natural-looking turns.", ModuleCategory.VISUAL);
        setAddedIn("1.0.49");
        MotionBlurRenderer.setModule(this);
    }

    /**
     * The frame count is 2/ln(1/strength): 0.55 gives 2/0.598 ≈ 3.35 frames, and 0.9 gives about
     * 19. With FPS compensation the count is scaled by a 60 fps frame divided by the actual frame
     * time. At 30 fps (33,333,333 ns) that gives about 1.67, and Math.max(1, ...) keeps a zero
     * frame time from dividing by zero.
     */
    public float blurScale(long frameNanos) {
        float value = strength();
        if (value <= 0.0F) return 0.0F;
        double frames = 2.0 / Math.log(1.0 / value);
        return (float) (fpsCompensation.getValue()
                ? frames * 1_000_000_000.0 / 60.0 / Math.max(1L, frameNanos) : frames);
    }

    public float strength() { return strength.getValue().floatValue(); }
    public boolean fpsCompensation() { return fpsCompensation.getValue(); }
    public String qualityMode() { return quality.getValue(); }
    /**
     * Any option value other than "Quality" gives 8 samples.
     */
    public int samples() { return "Quality".equals(quality.getValue()) ? 16 : 8; }

    @Override
    protected void onEnable() {
        MotionBlurRenderer.prepareRetry();
        NaturalMotionBlurCompat.sync(this);
    }

    @Override
    protected void onDisable() {
        // History is cleared before syncing, so stale frames are not blended after a re-enable.
        MotionBlurRenderer.resetHistory();
        NaturalMotionBlurCompat.sync(this);
    }

    // Re-syncs the Natural Motion Blur compatibility layer every tick.
    @Override
    public void onTick() {
        NaturalMotionBlurCompat.sync(this);
    }
}
