/*
 * Gives read access to the boolean field_2158 of class_355 through brisarix$isVisible; no setter
 * is generated.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_355.class)
public interface PlayerListHudAccessor {
    @Accessor("field_2158")
    boolean brisarix$isVisible();
}
