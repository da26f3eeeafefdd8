/*
 * Skips the music tracker's method_18669 whenever TitleMusic.owns() is true, so vanilla music
 * handling pauses while the title music owns playback.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.TitleMusic;

import net.minecraft.class_1142;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1142.class)
public abstract class MusicTrackerMixin {
    @Inject(method = "method_18669()V", at = @At("HEAD"), cancellable = true)
    private void brisarix$yieldToTitleMusic(CallbackInfo ci) {
        if (TitleMusic.owns()) {
            ci.cancel();
        }
    }
}
