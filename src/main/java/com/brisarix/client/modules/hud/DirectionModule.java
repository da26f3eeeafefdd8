/*
 * Stores the toggles and colors of a scrolling compass strip, creates and registers its
 * DirectionHudElement, and exposes both the setting objects and their current values. Static
 * helpers turn a yaw into a bearing in (0, 360] and give the signed offset of a marker from that
 * bearing.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.hud.DirectionHudElement;

/** Continuous scrolling direction strip. */
public final class DirectionModule extends com.brisarix.client.core.module.Module {
    private final BooleanSetting showDegrees = addSetting(new BooleanSetting("Show 1–360° Value", true, "Show a normalized compass bearing below the scrolling strip."));
    private final ColorSetting primaryColor = addSetting(new ColorSetting("Primary Color", 0xFFFF4A55));
    private final ColorSetting secondaryColor = addSetting(new ColorSetting("Secondary Color", 0xFFD8CACA));
    private final BooleanSetting showBackground = addSetting(new BooleanSetting("Show Background", true));
    private final ColorSetting backgroundColor = addSetting(new ColorSetting("Background Color", 0xB0120507));
    private final DirectionHudElement element;

    public DirectionModule() {
        super("Direction", "Scrolling eight-point compass strip.", ModuleCategory.HUD);
        setAddedIn("1.0.49");
        // Created after all setting fields are initialized, so the element receives a module whose
        // settings already exist.
        this.element = new DirectionHudElement(this);
        Brisarix.hud().register(element);
    }

    public DirectionHudElement getElement() { return element; }
    public BooleanSetting degreesSetting() { return showDegrees; }
    public BooleanSetting backgroundSetting() { return showBackground; }
    public ColorSetting primarySetting() { return primaryColor; }
    public ColorSetting secondarySetting() { return secondaryColor; }
    public ColorSetting backgroundColorSetting() { return backgroundColor; }
    public boolean showDegrees() { return showDegrees.getValue(); }
    public int primaryColor() { return primaryColor.getValue(); }
    public int secondaryColor() { return secondaryColor.getValue(); }
    public boolean showBackground() { return showBackground.getValue(); }
    public int backgroundColor() { return backgroundColor.getValue(); }

    /** Minecraft yaw uses south=0 and west=90; HUD compass needs north=360 and east=90. */
    public static double bearing(double minecraftYaw) {
        // Java's % keeps the sign, so yaw 0 gives 180, yaw 90 gives 270, and yaw -200 gives -20,
        // which is then lifted to 340.
        double value = (minecraftYaw + 180.0D) % 360.0D;
        // Using <= rather than < maps a zero remainder to 360, so yaw -180 yields 360 and the
        // result is never 0.
        if (value <= 0.0D) value += 360.0D;
        return value;
    }

    /** Shortest signed distance from current bearing to marker, in [-180, 180). */
    public static double shortestDelta(double marker, double bearing) {
        // Adding 540 keeps the dividend non-negative for marker and bearing in [0, 360]; marker 10
        // with bearing 350 gives 200 % 360 - 180 = 20, and marker 350 with bearing 10 gives -20.
        return ((marker - bearing + 540.0D) % 360.0D) - 180.0D;
    }

    /** Cardinal markers (even indices) are emphasized; intercardinals are not. */
    public static boolean isPrimaryMarker(int index) { return index % 2 == 0; }
}
