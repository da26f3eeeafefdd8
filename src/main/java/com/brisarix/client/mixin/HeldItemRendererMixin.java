/*
 * Changes how held items are rendered, using per-call state shared across handlers. The HEAD
 * handler on method_3228 records the hand and item being rendered, and its TAIL handler clears
 * them. Between those two points, the wrapped use check delays the raised shield pose and the
 * wrapped method_3224 call swaps the totem equip offset. Separately, method_3233's HEAD handler
 * pushes a lift and scale for totems and shields, and its TAIL handler pops it, paired by a flag.
 * A world or screen change (method_3220) or a hand reset (method_3215) clears the raise timer.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.TweakPreviewScreen;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class HeldItemRendererMixin {

    /**
     * True only between a push in brisarix$scaleAtItemPivot and its pop in
     * brisarix$restoreItemPivot, so the TAIL handler pops only what the HEAD handler pushed.
     */
    private boolean brisarix$customTransform;
    /**
     * Item of the method_3228 call in progress, reset to class_1799.field_8037 afterwards so later
     * checks never see a stale shield or totem.
     */
    private class_1799 brisarix$currentItem = class_1799.field_8037;

    /*
     * Render-side shield raise delay: the raised pose is shown only after the configured delay
     * has passed since the shield use started in the rendered hand. The timer resets when the
     * world or screen changes, the hand is reset, or the use ends.
     */
    private long brisarix$shieldRaiseStartedAt = -1L;
    /**
     * Hand the running timer belongs to; null whenever brisarix$shieldRaiseStartedAt is -1.
     */
    private class_1268 brisarix$shieldRaiseHand;
    /**
     * Hand of the method_3228 call in progress, null outside it.
     */
    private class_1268 brisarix$currentHand;
    /**
     * Last world and screen seen by method_3220, compared by reference on each call.
     */
    private Object brisarix$lastWorld;
    private class_437 brisarix$lastScreen;

    @Inject(method = "method_3220", at = @At("HEAD"))
    private void brisarix$resetShieldOptimizationOnContextChange(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Any new world object, or opening, closing or switching a screen, restarts the raise
        // delay.
        if (brisarix$lastWorld != client.field_1687 || brisarix$lastScreen != client.field_1755)
            brisarix$clearShieldRaiseTimer();
        brisarix$lastWorld = client.field_1687;
        brisarix$lastScreen = client.field_1755;
    }

    @Inject(method = "method_3215", at = @At("HEAD"))
    private void brisarix$resetShieldOptimizationOnHandReset(class_1268 hand, CallbackInfo ci) {
        // The hand argument is ignored, so a reset of either hand drops the timer.
        brisarix$clearShieldRaiseTimer();
    }

    @Inject(method = "method_3228", at = @At("HEAD"))
    private void brisarix$beginHeldItemTransform(
            class_742 player, float tickProgress, float pitch, class_1268 hand,
            float swingProgress, class_1799 item, float equipProgress,
            class_4587 matrices, class_11659 commandQueue, int light, CallbackInfo ci) {
        // Recorded before vanilla's body runs so the wrapped calls inside it know which hand and
        // item they serve.
        brisarix$currentHand = hand;
        brisarix$currentItem = item;
    }

    @Inject(
            method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
            at = @At("HEAD")
    )
    private void brisarix$scaleAtItemPivot(
            class_1309 entity, class_1799 item, class_811 displayContext,
            class_4587 matrices, class_11659 commandQueue, int light, CallbackInfo ci) {
        // Identity defaults: they apply when a module by that name exists but is not of the
        // expected type.
        float scale = 1.0F;
        float depth = 0.0F;
        com.brisarix.client.core.module.Module owner = null;
        if (item.method_31574(class_1802.field_8288)) {
            owner = Brisarix.modules().getModule("Totem Tweaks").orElse(null);
            if (owner instanceof TotemTweaksModule t) {
                scale = t.getHeldTotemScale();
                depth = (float) t.getTotemHeight();
            }
        } else if (item.method_31574(class_1802.field_8255)) {
            owner = Brisarix.modules().getModule("Shield Tweaks").orElse(null);
            if (owner instanceof ShieldTweaksModule s) {
                scale = (float) s.getShieldSize();
                depth = (float) s.getShieldHeight();
            }
        }
        // Returns before any push, so the flag stays false and the TAIL handler pops nothing.
        if (owner == null || !(owner.isEnabled() || TweakPreviewScreen.isPreviewing(owner))) return;
        matrices.method_22903();
        // Height maps to 0.12 units per step before scaling; a height of 2 lifts the item by 0.24.
        matrices.method_46416(0.0F, depth * 0.12F, 0.0F);
        matrices.method_22905(scale, scale, scale);
        brisarix$customTransform = true;
    }

    @Inject(
            method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
            at = @At("TAIL")
    )
    private void brisarix$restoreItemPivot(
            class_1309 entity, class_1799 item, class_811 displayContext,
            class_4587 matrices, class_11659 commandQueue, int light, CallbackInfo ci) {
        // An unmatched pop would unbalance the matrix stack for everything drawn afterwards.
        if (!brisarix$customTransform) return;
        matrices.method_22909();
        brisarix$customTransform = false;
    }

    @WrapOperation(
            method = "method_3228",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_742;method_6115()Z"
            )
    )
    private boolean brisarix$delayShieldRaise(class_742 player, Operation<Boolean> original) {
        // Only a true answer from vanilla can be delayed; a false one is passed on as is.
        boolean visualUse = original.call(player);
        if (!visualUse) {
            // Drop the timer only when the rendered hand is the one the timer was started for.
            if (brisarix$shieldRaiseHand != null && brisarix$shieldRaiseHand == brisarix$currentHand) {
                brisarix$clearShieldRaiseTimer();
            }
            return false;
        }
        // With the setting off, the check passes through unchanged and no timer is kept.
        if (!Brisarix.clientSettings().shieldOptimization().getValue()) {
            brisarix$clearShieldRaiseTimer();
            return true;
        }

        // If the item from method_6030 is not a shield, no delay applies.
        if (!player.method_6030().method_31574(class_1802.field_8255)) {
            brisarix$clearShieldRaiseTimer();
            return true;
        }

        // A shield rendered in the hand that is not actively using it is left undelayed, and the
        // timer is left untouched.
        if (!brisarix$isOptimizedShieldUse(player)) return true;

        long now = System.nanoTime();
        // Starts the timer on the first delayed frame, or restarts it when the rendered hand
        // differs from the timed one.
        if (brisarix$shieldRaiseStartedAt < 0L || brisarix$shieldRaiseHand != brisarix$currentHand) {
            brisarix$shieldRaiseStartedAt = now;
            brisarix$shieldRaiseHand = brisarix$currentHand;
        }
        // The setting is read as milliseconds: 150 becomes 150,000,000 ns, so the raised pose
        // appears once 150 ms have passed since the timer started.
        long delayNanos = Math.round(Brisarix.clientSettings().shieldOptimizationDelay().getValue() * 1_000_000.0);
        // False keeps the lowered pose for this frame; the timer stays running, so a later frame
        // returns true.
        return now - brisarix$shieldRaiseStartedAt >= delayNanos;
    }

    private boolean brisarix$isOptimizedShieldUse(class_742 player) {
        // True when the rendered hand holds a shield and is the hand actively using a shield.
        return brisarix$currentItem.method_31574(class_1802.field_8255)
                && brisarix$currentHand != null
                && brisarix$currentHand == player.method_6058()
                && player.method_6030().method_31574(class_1802.field_8255);
    }

    private void brisarix$clearShieldRaiseTimer() {
        // -1 marks "no timer", matching the < 0 test in brisarix$delayShieldRaise.
        brisarix$shieldRaiseStartedAt = -1L;
        brisarix$shieldRaiseHand = null;
    }

    @WrapOperation(
            method = "method_3228",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_759;method_3224(Lnet/minecraft/class_4587;Lnet/minecraft/class_1306;F)V"
            )
    )
    private void brisarix$applyVanillaEquipOffset(
            class_759 renderer, class_4587 matrices, class_1306 arm, float equipProgress,
            Operation<Void> original) {
        com.brisarix.client.core.module.Module owner =
                Brisarix.modules().getModule("Totem Tweaks").orElse(null);
        // Applies only to a totem whose module is enabled or previewed and has the equip animation
        // disabled; every other case takes the vanilla call.
        if (brisarix$currentItem.method_31574(class_1802.field_8288)
                && owner instanceof TotemTweaksModule t
                && (t.isEnabled() || TweakPreviewScreen.isPreviewing(t))
                && t.isDisableTotemEquipAnimation()) {
            // The field_6183 arm gets +1 and the other arm -1, mirroring the X offset across
            // sides.
            float sideSign = arm == class_1306.field_6183 ? 1.0F : -1.0F;
            // This fixed offset replaces the vanilla call, so equipProgress has no effect on the
            // totem.
            matrices.method_46416(sideSign * 0.56F, -0.52F, -0.72F);
            return;
        }
        original.call(renderer, matrices, arm, equipProgress);
    }

    @Inject(method = "method_3228", at = @At("TAIL"))
    private void brisarix$endHeldItemTransform(
            class_742 player, float tickProgress, float pitch, class_1268 hand,
            float swingProgress, class_1799 item, float equipProgress,
            class_4587 matrices, class_11659 commandQueue, int light, CallbackInfo ci) {
        // Cleared so this call's hand and item cannot leak into the next hand's call or into hooks
        // outside method_3228.
        brisarix$currentItem = class_1799.field_8037;
        brisarix$currentHand = null;
    }
}
