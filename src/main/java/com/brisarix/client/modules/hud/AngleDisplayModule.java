/*
 * Provides the text color and background toggle for a HUD element registered in the constructor,
 * plus static helpers that wrap yaw into [0, 360) and clamp and format pitch.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.hud.AngleDisplayHudElement;

import java.util.Locale;

/** Shows pitch in its only meaningful calibrated range: -90° to +90°. */
public final class AngleDisplayModule extends com.brisarix.client.core.module.Module {

    private final ColorSetting textColor = addSetting(new ColorSetting("Text Color", 0xFFE8323C));
    private final BooleanSetting showBackground = addSetting(new BooleanSetting("Show Background", true));

    public AngleDisplayModule() {
        super("Angle Display", "Show the player's clamped pitch.", ModuleCategory.HUD);
        setAddedIn("1.0.49");
        Brisarix.hud().register(new AngleDisplayHudElement(this));
    }

    public static double normalizeYaw(double yaw) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is shifted to 330, while
        // 725 becomes 5.
        double v = yaw % 360.0;
        return v < 0.0 ? v + 360.0 : v;
    }

    public static double displayYaw(double yaw) {
        double rounded = Math.round(normalizeYaw(yaw) * 10.0) / 10.0;
        // Rounding to one decimal can push 359.97 up to 360.0, which is folded back to 0.0 so the
        // shown value stays below 360.
        return rounded >= 360.0 ? 0.0 : rounded;
    }

    public static double normalizePitch(double pitch) {
        return Math.max(-90.0, Math.min(90.0, pitch));
    }

    public static String formatPitch(double pitch) {
        // Locale.ROOT keeps the decimal point fixed; 95.27 is clamped to 90 and formats as ANGLE
        // 90.0°, and 45.26 formats as ANGLE 45.3°.
        return String.format(Locale.ROOT, "ANGLE %.1f°", normalizePitch(pitch));
    }


    public int textColor() {
        return textColor.getValue();
    }

    public boolean showBackground() {
        return showBackground.getValue();
    }
}
