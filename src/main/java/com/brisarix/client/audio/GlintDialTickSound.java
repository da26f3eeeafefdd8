/*
 * Plays the glint dial's tick as a one-shot, unpositioned sound at volume 0.35 and pitch 1 in
 * category class_3419.field_61058. Each tick needs a new instance.
 */
package com.brisarix.client.audio;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * One quiet tick for each degree step the glint direction dial crosses while it is dragged.
 * Unpositioned, like every menu sound.
 */
public final class GlintDialTickSound extends class_1109 {
    private static final class_2960 ID = class_2960.method_60655("brisarix-client", "ui.glint_dial_tick");

    public GlintDialTickSound() {
        // At 0.35 it is quieter than the banner press, which uses 1.0 in the same category.
        super(ID, class_3419.field_61058, 0.35F, 1.0F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
    }
}
