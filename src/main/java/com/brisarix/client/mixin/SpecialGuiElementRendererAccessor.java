/*
 * Gives read access to the two GpuTextureView fields of class_11239: field_60572 as
 * brisarix$textureView and field_60573 as brisarix$depthTextureView.
 */
package com.brisarix.client.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_11239;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_11239.class)
public interface SpecialGuiElementRendererAccessor {
    @Accessor("field_60572")
    GpuTextureView brisarix$textureView();

    @Accessor("field_60573")
    GpuTextureView brisarix$depthTextureView();
}
