/*
 * Exposes class_481's method_2470 as brisarix$isCreativeInventorySlot, so outside code can run
 * that boolean slot check on a screen instance.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_481.class)
public interface CreativeInventoryScreenAccessor {
    @Invoker("method_2470")
    boolean brisarix$isCreativeInventorySlot(class_1735 slot);
}
