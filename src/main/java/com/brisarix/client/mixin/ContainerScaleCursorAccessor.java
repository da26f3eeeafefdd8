/*
 * Exposes a field of the draw context through a Mixin accessor, so code holding a context can cast
 * it and read that field.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_11875;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_332.class)
public interface ContainerScaleCursorAccessor
{
    @Accessor("field_62463")
    class_11875 brisarix$getCursor();
}
