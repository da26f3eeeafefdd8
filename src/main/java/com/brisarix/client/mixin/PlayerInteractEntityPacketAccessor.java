package com.brisarix.client.mixin;

import net.minecraft.class_2824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private int field_12870 of class_2824 as brisarix$getEntityId.
 */
@Mixin(class_2824.class)
public interface PlayerInteractEntityPacketAccessor {
    @Accessor("field_12870")
    int brisarix$getEntityId();
}
