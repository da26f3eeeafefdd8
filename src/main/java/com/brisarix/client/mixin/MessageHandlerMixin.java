/*
 * Rewrites the local player's visible name in chat text handed to the chat HUD. A HEAD hook on
 * method_44943 records the sender's UUID with AltHiderModule and a RETURN hook clears it. The
 * argument rewrite in between can then ask whether the message being shown came from the local
 * player.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.AltHiderModule;
import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;
import net.minecraft.class_7594;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7594.class)
public abstract class MessageHandlerMixin {
    /**
     * Must run before the chat HUD call inside method_44943, so isCurrentChatSenderLocal sees this
     * sender.
     */
    @Inject(method = "method_44943", at = @At("HEAD"))
    private void brisarix$beginLocalChatDisplay(class_2556.class_7602 params, class_7471 message, class_2561 decorated, GameProfile sender, boolean onlyShowSecureChat, Instant receptionTimestamp, CallbackInfoReturnable<Boolean> cir) {
        AltHiderModule.beginChatSender(sender.id());
    }

    /**
     * Clears the recorded sender once method_44943 returns, so text outside this path is not
     * judged by a stale sender.
     */
    @Inject(method = "method_44943", at = @At("RETURN"))
    private void brisarix$endLocalChatDisplay(class_2556.class_7602 params, class_7471 message, class_2561 decorated, GameProfile sender, boolean onlyShowSecureChat, Instant receptionTimestamp, CallbackInfoReturnable<Boolean> cir) {
        AltHiderModule.endChatSender();
    }

    /**
     * Only the first argument, the displayed text, of a message whose recorded sender is local is
     * rewritten; all others pass through unchanged.
     */
    @ModifyArg(method = "method_44943", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_338;method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V"), index = 0)
    private class_2561 brisarix$spoofLocalChat(class_2561 text) {
        return AltHiderModule.isCurrentChatSenderLocal() ? AltHiderModule.replaceVisibleName(text) : text;
    }

    /**
     * No sender check here: every text passed to method_1812 from method_44736 goes through
     * replaceVisibleName.
     */
    @ModifyArg(method = "method_44736", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_338;method_1812(Lnet/minecraft/class_2561;)V"), index = 0)
    private class_2561 brisarix$spoofLocalDeathMessage(class_2561 text) {
        return AltHiderModule.replaceVisibleName(text);
    }
}
