package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12074;
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_310;

/** Replaces the block outline's colours and line width. */
public class BlockOutlineModule extends com.brisarix.client.core.module.Module {
    private final ColorSetting outlineColor = addSetting(new ColorSetting("Outline Color", 0xFFE8323C));
    private final DoubleSetting thickness = addSetting(new DoubleSetting("Line Thickness", 2.0D, 1.0D, 6.0D, 0.5D,
        "Width of the outline lines."));
    private final DoubleSetting opacity = addSetting(new DoubleSetting("Opacity", 1.0D, 0.1D, 1.0D, 0.05D,
        "Opacity of the outline and the fill."));
    private final BooleanSetting filled = addSetting(new BooleanSetting("Filled", false,
        "Fill the faces of the targeted block with the fill colour."));
    private final ColorSetting fillColor = addSetting(new ColorSetting("Fill Color", 0x40E8323C));

    public BlockOutlineModule() {
        super("Block Outline", "Customize the outline shown around the targeted block.", ModuleCategory.VISUAL);
    }

    /**
     * Draws our own outline for the targeted block and returns {@code false} so the vanilla
     * outline is skipped; returns {@code true} to leave the default outline untouched whenever
     * the module is off or there is no real block to outline.
     */
    public boolean handleBeforeOutline(WorldRenderContext context, class_12074 state) {
        if (!isEnabled()) return true; // Let the vanilla outline draw.

        class_2338 pos = state.comp_4932();
        // Shifts the block-local shape by the block position so its boxes are in world
        // coordinates.
        class_265 worldShape = state.comp_4935().method_1096(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (worldShape.method_1110()) return true; // No real block here—never outline empty air.

        // Opacity scales both stroke and fill alpha. For example, default 0xFFE8323C at 0.5
        // becomes 0x80E8323C (255 × 0.5 = 127.5, rounded to 128).
        int stroke = applyOpacity(outlineColor.getValue());
        float width = thickness.getValue().floatValue();
        class_12179 style = filled.getValue()
            ? class_12179.method_75537(applyOpacity(fillColor.getValue()), width, stroke)
            : class_12179.method_75536(stroke, width);
        class_310 client = class_310.method_1551();

        // All boxes are drawn inside one scope, which try-with-resources closes even if drawing
        // throws.
        try (class_12180.class_12181 scope = client.field_1769.method_75414()) {
            for (class_238 box : worldShape.method_1090()) {
                class_12180.method_75541(box, style);
            }
        }
        return false;
    }

    private int applyOpacity(int argb) {
        return withOpacity(argb, opacity.getValue());
    }

    /** Scales an ARGB colour's alpha by {@code opacity} (0–1), leaving the RGB untouched. */
    public static int withOpacity(int argb, double opacity) {
        // Alpha 0x40 (64) at 0.5 gives 32 (0x20). The setting keeps opacity within 0.1–1, so the
        // result stays within 0–255 and fits the top byte.
        int alpha = (argb >>> 24) & 0xFF;
        int scaled = Math.round(alpha * (float) opacity);
        return (scaled << 24) | (argb & 0xFFFFFF);
    }

    public ColorSetting outlineColor() {
        return outlineColor;
    }

    public DoubleSetting thickness() {
        return thickness;
    }

    public DoubleSetting opacity() {
        return opacity;
    }

    public BooleanSetting filled() {
        return filled;
    }

    public ColorSetting fillColor() {
        return fillColor;
    }
}
