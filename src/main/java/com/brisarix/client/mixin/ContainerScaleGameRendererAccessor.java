/*
 * Exposes four fields of the game renderer as Mixin accessor getters. Other code can cast the
 * renderer to this interface and reach its GUI renderer, fog renderer, command queue and render
 * dispatcher.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_11228;
import net.minecraft.class_11661;
import net.minecraft.class_11684;
import net.minecraft.class_757;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_757.class)
public interface ContainerScaleGameRendererAccessor
{
    @Accessor("field_59965")
    class_11228 brisarix$getGuiRenderer();

    @Accessor("field_60793")
    class_758 brisarix$getFogRenderer();

    @Accessor("field_61733")
    class_11661 brisarix$getCommandQueue();

    @Accessor("field_61734")
    class_11684 brisarix$getRenderDispatcher();
}
