/*
 * Plays the low-totem warning as a one-shot, unpositioned sound at full volume and pitch 1 in
 * class_3419.field_15250, the category Custom Sounds previews also use.
 */
package com.brisarix.client.audio;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * Plays once when the usable totems drop to the low count. Unpositioned, so it sounds the same
 * wherever the player stands.
 */
public final class LowTotemSound extends class_1109 {
    private static final class_2960 ID = class_2960.method_60655("brisarix-client", "totem.low");

    public LowTotemSound() {
        // The final true together with zero coordinates makes it relative, so it plays at the
        // listener wherever the player stands.
        super(ID, class_3419.field_15250, 1.0F, 1.0F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
    }
}
