/*
 * Plays the HUD editor banner press once, unpositioned, at full volume and pitch 1, in the same
 * category as the glint dial tick.
 */
package com.brisarix.client.audio;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * The press sound of the Modules and Cosmetics banners in the HUD editor. Unpositioned, like every
 * menu sound.
 */
public final class ModulesBannerSound extends class_1109 {
    private static final class_2960 ID = class_2960.method_60655("brisarix-client", "ui.modules_banner");

    public ModulesBannerSound() {
        // Every setting is fixed here, so each press constructs a new instance.
        super(ID, class_3419.field_61058, 1.0F, 1.0F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
    }
}
