/*
 * Gives read access to the class_283 list in field_1497 of class_279. With PostEffectPassAccessor,
 * callers can then reach each pass's buffer map.
 */
package com.brisarix.client.mixin;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_279.class)
public interface PostEffectProcessorAccessor {
    @Accessor("field_1497")
    List<class_283> brisarix$getPasses();
}
