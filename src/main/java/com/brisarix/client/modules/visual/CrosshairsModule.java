/*
 * Holds the configuration for a custom crosshair and an optional target indicator as settings
 * registered through addSetting in field initialisers, which Java runs in declaration order.
 * Drawing code elsewhere reads them through the accessor methods, which hand out the setting
 * objects rather than their values. The public string constants are the values of the three option
 * settings built from them, so comparing a setting's value against a constant with equals matches
 * exactly what the option offers. indicatorStyle turns the stored indicator id back into a
 * CrosshairIndicator, and adoptMinecraftShapeIfUntouched moves an otherwise untouched profile from
 * Cross to Minecraft.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;

import java.util.Objects;

/**
 * Replaces the vanilla crosshair with one of several simple shapes and
 * optionally adds an indicator when you're looking at a player or mob — a
 * bracket frame, a ring, or a tinted crosshair.
 */
public class CrosshairsModule extends Module {

    /** Shapes the crosshair can take beyond the vanilla one. */
    public static final String CROSS = "Cross";
    public static final String DOT = "Dot";
    public static final String T_SHAPE = "T-shape";
    public static final String CIRCLE = "Circle";

    /** Draw the crosshair in the vanilla shape. */
    public static final String MINECRAFT = "Minecraft";

    /**
     * Values of the Dynamic option; the option array below is built from these same constants.
     */
    public static final String OFF = "Off";
    public static final String MOVEMENT = "Movement";
    public static final String FIRING = "Firing";
    public static final String BOTH = "Both";

    /**
     * Values of the Indicator Targets option.
     */
    public static final String PLAYERS = "Players";
    public static final String PLAYERS_AND_MOBS = "Players + Mobs";

    /**
     * ARGB default, fully opaque white; whole-crosshair opacity is a separate setting.
     */
    private final ColorSetting color = addSetting(new ColorSetting("Color", 0xFFFFFFFF));
    /**
     * The numeric arguments follow the pattern default, lower bound, upper bound, step, so this
     * starts at full opacity and moves in 0.05 steps across 0–1.
     */
    private final DoubleSetting opacity = addSetting(new DoubleSetting("Opacity", 1.0, 0.0, 1.0, 0.05,
        "Opacity of the whole crosshair."));

    /**
     * The default is Minecraft, so a Cross value here is always a non-default choice, which is
     * what adoptMinecraftShapeIfUntouched checks for.
     */
    private final OptionSetting shape = addSetting(new OptionSetting(
        "Shape",
        new String[]{MINECRAFT, CROSS, DOT, T_SHAPE, CIRCLE},
        MINECRAFT,
        "Minecraft keeps the vanilla crosshair in your colour, Cross uses your lines, Dot draws only the centre dot, T-shape hides the top line, Circle draws a ring."));

    // --- Outline ----------------------------------------------------------

    private final BooleanSetting outline = addSetting(new BooleanSetting("Outline", true,
        "A dark border around every part of the crosshair."));
    private final DoubleSetting outlineOpacity = addSetting(new DoubleSetting("Outline Opacity", 0.5, 0.0, 1.0, 0.05,
        "Opacity of the outline."));
    /**
     * A range of 1–2 with a step of 1 leaves only two widths, 1 or 2 pixels.
     */
    private final DoubleSetting outlineThickness = addSetting(new DoubleSetting("Outline Thickness", 1.0, 1.0, 2.0, 1.0,
        "Width of the outline in pixels."));

    // --- Center dot -------------------------------------------------------

    private final BooleanSetting centerDot = addSetting(new BooleanSetting("Center Dot", false,
        "A square dot in the middle of the crosshair."));
    private final DoubleSetting centerDotOpacity = addSetting(new DoubleSetting("Center Dot Opacity", 1.0, 0.0, 1.0, 0.05,
        "Opacity of the centre dot."));
    /**
     * Ranges from 1 to 6 pixels in whole steps, starting at 2.
     */
    private final DoubleSetting centerDotThickness = addSetting(new DoubleSetting("Center Dot Thickness", 2.0, 1.0, 6.0, 1.0,
        "Size of the centre dot in pixels."));

    // --- Inner lines ------------------------------------------------------

    private final BooleanSetting innerLines = addSetting(new BooleanSetting("Inner Lines", true,
        "The four lines closest to the centre."));
    private final DoubleSetting innerOpacity = addSetting(new DoubleSetting("Inner Opacity", 0.8, 0.0, 1.0, 0.05,
        "Opacity of the inner lines."));
    private final DoubleSetting innerLength = addSetting(new DoubleSetting("Inner Length", 4.0, 0.0, 20.0, 1.0,
        "Length of each inner line in pixels."));
    private final DoubleSetting innerThickness = addSetting(new DoubleSetting("Inner Thickness", 2.0, 1.0, 10.0, 1.0,
        "Width of the inner lines in pixels."));
    /**
     * Going by the tooltips, the defaults put each inner line from 2 to 6 pixels out (offset 2
     * plus length 4).
     */
    private final DoubleSetting innerOffset = addSetting(new DoubleSetting("Inner Offset", 2.0, 0.0, 20.0, 1.0,
        "Gap between the centre and the inner lines."));

    // --- Outer lines ------------------------------------------------------

    private final BooleanSetting outerLines = addSetting(new BooleanSetting("Outer Lines", false,
        "A second set of lines further out."));
    /**
     * Defaults to 0.35, fainter than the inner lines' 0.8.
     */
    private final DoubleSetting outerOpacity = addSetting(new DoubleSetting("Outer Opacity", 0.35, 0.0, 1.0, 0.05,
        "Opacity of the outer lines."));
    private final DoubleSetting outerLength = addSetting(new DoubleSetting("Outer Length", 2.0, 0.0, 20.0, 1.0,
        "Length of each outer line in pixels."));
    private final DoubleSetting outerThickness = addSetting(new DoubleSetting("Outer Thickness", 2.0, 1.0, 10.0, 1.0,
        "Width of the outer lines in pixels."));
    /**
     * Allows up to 40 pixels, twice the inner range; the default of 10 leaves a 4-pixel gap past
     * the default inner lines' end at 6.
     */
    private final DoubleSetting outerOffset = addSetting(new DoubleSetting("Outer Offset", 10.0, 0.0, 40.0, 1.0,
        "Gap between the centre and the outer lines."));

    // --- Circle shape -----------------------------------------------------

    private final DoubleSetting circleRadius = addSetting(new DoubleSetting("Circle Radius", 5.0, 1.0, 20.0, 1.0,
        "Inner radius of the Circle shape in pixels."));
    /**
     * Ring width is limited to 1–4 whole pixels, measured from the inner radius set above.
     */
    private final DoubleSetting circleThickness = addSetting(new DoubleSetting("Circle Thickness", 1.0, 1.0, 4.0, 1.0,
        "Width of the Circle shape's ring in pixels."));

    // --- Dynamic ----------------------------------------------------------

    private final OptionSetting dynamic = addSetting(new OptionSetting(
        "Dynamic",
        new String[]{OFF, MOVEMENT, FIRING, BOTH},
        OFF,
        "Movement spreads the lines while you walk, sprint or jump; Firing kicks them out briefly when you swing."));
    /**
     * Scales the Dynamic spread between half and triple strength in 0.1 steps; it has no visible
     * effect on its own while Dynamic is Off.
     */
    private final DoubleSetting spreadMultiplier = addSetting(new DoubleSetting("Spread Multiplier", 1.0, 0.5, 3.0, 0.1,
        "How far the dynamic spread pushes the lines."));

    // --- Target indicator -------------------------------------------------

    private final BooleanSetting indicator = addSetting(new BooleanSetting("Indicator", true,
        "Mark the crosshair while it rests on a target."));
    private final ColorSetting indicatorColor = addSetting(new ColorSetting("Indicator Color", 0xFFFFFFFF));
    /**
     * Starts at Players; the wider Players + Mobs value must be chosen explicitly.
     */
    private final OptionSetting indicatorTargets = addSetting(new OptionSetting(
        "Indicator Targets",
        new String[]{PLAYERS, PLAYERS_AND_MOBS},
        PLAYERS,
        "Which targets show the indicator."));
    /**
     * The choices and default come from CrosshairIndicator's ids rather than local constants, so
     * adding an indicator style there adds it here; indicatorStyle maps the stored id back.
     */
    private final OptionSetting indicatorType = addSetting(new OptionSetting(
        "Indicator Type",
        CrosshairIndicator.ids(),
        CrosshairIndicator.BRACKETS.id(),
        "Brackets frame the crosshair, Ring circles it, Tint recolours the crosshair."));

    public CrosshairsModule() {
        super("Crosshairs", "Minecraft's crosshair with an indicator when you aim at a player, or a Valorant-style one.",
            ModuleCategory.VISUAL);
        setAddedIn("1.0.50");
    }

    /**
     * Switches the shape from {@code Cross} to {@code Minecraft}, but only when
     * every other setting still holds its default value.
     */
    public void adoptMinecraftShapeIfUntouched() {
        // Only a Cross value qualifies; Minecraft, Dot, T-shape and Circle all leave the shape
        // alone.
        if (!CROSS.equals(shape.getValue())) {
            return;
        }
        // Checks every registered setting except the shape itself, including any the base Module
        // adds; Objects.equals compares boxed values by value and tolerates nulls.
        for (Setting<?> setting : getSettings()) {
            if (setting != shape && !Objects.equals(setting.getValue(), setting.getDefaultValue())) {
                // One changed setting is enough to keep Cross: for example Cross with Outline
                // switched off stays Cross, while Cross with everything else at its default
                // becomes Minecraft.
                return;
            }
        }
        shape.setValue(MINECRAFT);
    }

    /** The selected indicator style. */
    public CrosshairIndicator indicatorStyle() {
        // The stored value is an id string, so byId converts it back to the enum each call.
        return CrosshairIndicator.byId(indicatorType.getValue());
    }

    /**
     * Returns the setting object itself, so a caller can both read and change it; the accessors
     * below work the same way.
     */
    public ColorSetting color() {
        return color;
    }

    public DoubleSetting opacity() {
        return opacity;
    }

    public OptionSetting shape() {
        return shape;
    }

    public BooleanSetting outline() {
        return outline;
    }

    public DoubleSetting outlineOpacity() {
        return outlineOpacity;
    }

    public DoubleSetting outlineThickness() {
        return outlineThickness;
    }

    public BooleanSetting centerDot() {
        return centerDot;
    }

    public DoubleSetting centerDotOpacity() {
        return centerDotOpacity;
    }

    public DoubleSetting centerDotThickness() {
        return centerDotThickness;
    }

    public BooleanSetting innerLines() {
        return innerLines;
    }

    public DoubleSetting innerOpacity() {
        return innerOpacity;
    }

    public DoubleSetting innerLength() {
        return innerLength;
    }

    public DoubleSetting innerThickness() {
        return innerThickness;
    }

    public DoubleSetting innerOffset() {
        return innerOffset;
    }

    public BooleanSetting outerLines() {
        return outerLines;
    }

    public DoubleSetting outerOpacity() {
        return outerOpacity;
    }

    public DoubleSetting outerLength() {
        return outerLength;
    }

    public DoubleSetting outerThickness() {
        return outerThickness;
    }

    public DoubleSetting outerOffset() {
        return outerOffset;
    }

    public DoubleSetting circleRadius() {
        return circleRadius;
    }

    public DoubleSetting circleThickness() {
        return circleThickness;
    }

    public OptionSetting dynamic() {
        return dynamic;
    }

    public DoubleSetting spreadMultiplier() {
        return spreadMultiplier;
    }

    public BooleanSetting indicator() {
        return indicator;
    }

    public ColorSetting indicatorColor() {
        return indicatorColor;
    }

    public OptionSetting indicatorTargets() {
        return indicatorTargets;
    }

    public OptionSetting indicatorType() {
        return indicatorType;
    }
}
