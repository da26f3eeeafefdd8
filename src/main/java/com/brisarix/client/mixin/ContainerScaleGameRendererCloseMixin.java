/*
 * Calls ContainerGuiRenderer.close() at the tail of the game renderer's close method. That ties it
 * to the renderer's lifetime, after the renderer's own close steps.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.gui.scale.ContainerGuiRenderer;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Closes the container GUI renderer together with the game renderer.

@Mixin(class_757.class)
public abstract class ContainerScaleGameRendererCloseMixin
{
    @Inject(method = "close", at = @At("TAIL"))
    private void brisarix$closeContainerGuiRenderer(CallbackInfo ci)
    {
        // Runs unconditionally on every close of the game renderer.
        ContainerGuiRenderer.close();
    }
}
