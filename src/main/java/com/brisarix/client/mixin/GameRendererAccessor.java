/*
 * Mixin accessor returning class_757's field_59967, the overlay renderer, so client code can read
 * it.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_4603;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the game renderer's overlay renderer.
 */
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_59967")
    class_4603 brisarix$getOverlayRenderer();
}
