/*
 * Gives read access to field_60123 of class_283, a map from String keys to GpuBuffer, through
 * brisarix$getUniformBuffers.
 */
package com.brisarix.client.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_283.class)
public interface PostEffectPassAccessor {
    @Accessor("field_60123")
    Map<String, GpuBuffer> brisarix$getUniformBuffers();
}
