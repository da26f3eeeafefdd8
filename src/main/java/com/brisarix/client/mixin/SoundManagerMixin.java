/*
 * Routes each class_1113 given to class_1144.method_4873 through AudioBridge using two HEAD hooks.
 * brisarix$maybeRemapAndScale swaps the argument for a remapped sound when there is one and passes
 * it through applyVolume. brisarix$maybeMute cancels the call with
 * class_1140.class_11518.field_60956 when shouldMute returns true.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.audio.AudioBridge;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1144.class)
public abstract class SoundManagerMixin {
    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;", at = @At("HEAD"), cancellable = true)
    private void brisarix$maybeMute(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> cir) {
        if (AudioBridge.shouldMute(sound)) cir.setReturnValue(class_1140.class_11518.field_60956);
    }

    @ModifyVariable(
        method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
        at = @At("HEAD"),
        argsOnly = true
    )
    private class_1113 brisarix$maybeRemapAndScale(class_1113 sound) {
        class_1113 replacement = AudioBridge.remap(sound);
        // A null from remap keeps the original sound, and applyVolume runs in either case.
        return AudioBridge.applyVolume(replacement != null ? replacement : sound);
    }
}
