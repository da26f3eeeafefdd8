/*
 * Gives read access to the float field_7752 of class_1702 through brisarix$getExhaustion; nothing
 * here writes it.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_1702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1702.class)
public interface SaturationHungerManagerAccessor {
    @Accessor("field_7752")
    float brisarix$getExhaustion();
}
