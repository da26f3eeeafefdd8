/*
 * Lets CustomSoundLibrary answer class_4237.method_19743 before the original loader runs. A
 * non-null future from loadStatic cancels the method and becomes its result. A null future lets
 * normal loading go ahead for that class_2960.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.audio.CustomSoundLibrary;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public abstract class SoundLoaderMixin {
    @Inject(method = "method_19743(Lnet/minecraft/class_2960;)Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"), cancellable = true)
    private void brisarix$loadFolderSound(class_2960 resourceLocation, CallbackInfoReturnable<CompletableFuture<class_4231>> cir) {
        CompletableFuture<class_4231> loaded = CustomSoundLibrary.loadStatic(resourceLocation);
        if (loaded != null) {
            cir.setReturnValue(loaded);
        }
    }
}
