/*
 * Holds the hurt-camera settings and exposes them through static accessors, so a renderer can
 * query them without holding a module reference. The constructor stores the newest instance in a
 * static field. Each static accessor returns a neutral value (tilt factor 1.0, colour 0) while
 * that instance is missing or disabled. The arithmetic is delegated to HurtCamLogic; this class
 * only gates it on the enabled state and the toggle settings.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;

/**
 * Hurt Cam: scales the hurt camera tilt and can draw a coloured vignette
 * while the player was recently hurt.
 */
public final class HurtCamModule extends com.brisarix.client.core.module.Module {
    /**
     * Overwritten by every construction, so the static accessors read the settings of the most
     * recently created module.
     */
    private static HurtCamModule instance;

    private final DoubleSetting strength = addSetting(new DoubleSetting(
            "Shake Strength", 100.0, 0.0, 200.0, 5.0,
            "Percent of vanilla hurt shake; 0 removes it."));
    private final BooleanSetting tilt = addSetting(new BooleanSetting(
            "Hurt Tilt", true, "Tilt the camera when you are hurt."));
    private final BooleanSetting vignette = addSetting(new BooleanSetting(
            "Hurt Vignette", false,
            "Draw a coloured screen-edge vignette while you were recently hurt."));
    private final DoubleSetting intensity = addSetting(
            new DoubleSetting("Vignette Intensity", 0.6, 0.0, 1.0, 0.05));
    private final ColorSetting colour = addSetting(new ColorSetting("Vignette Colour", 0xFFFF0000));

    public HurtCamModule() {
        super("Hurt Cam", "Tune the hurt camera shake and add a red hurt vignette.", ModuleCategory.VISUAL);
        setAddedIn("1.2.0");
        instance = this;
    }

    /**
     * Unlike activeTiltFactor, this ignores whether the module is enabled, so it reflects the
     * current settings alone.
     */
    public float previewTiltFactor() {
        return HurtCamLogic.tiltFactor(tilt.getValue(), strength.getValue());
    }

    public int previewVignette(int hurtTime, int hurtDuration) {
        if (!vignette.getValue()) return 0;
        return HurtCamLogic.withAlpha(colour.getValue(),
                HurtCamLogic.vignetteAlpha(hurtTime, hurtDuration, intensity.getValue()));
    }

    /** Tilt factor while enabled; 1.0 (no-op) otherwise. */
    public static float activeTiltFactor() {
        if (instance == null || !instance.isEnabled()) return 1.0F;
        return HurtCamLogic.tiltFactor(instance.tilt.getValue(), instance.strength.getValue());
    }

    /** Active vignette colour for the current hurt state; 0 when nothing is drawn. */
    public static int vignetteColour(int hurtTime, int hurtDuration) {
        if (instance == null || !instance.isEnabled() || !instance.vignette.getValue()) return 0;
        float alpha = HurtCamLogic.vignetteAlpha(hurtTime, hurtDuration, instance.intensity.getValue());
        // Returning 0 instead of a fully transparent colour lets callers treat 0 as the single
        // "draw nothing" value.
        if (alpha <= 0F) return 0;
        return HurtCamLogic.withAlpha(instance.colour.getValue(), alpha);
    }
}
