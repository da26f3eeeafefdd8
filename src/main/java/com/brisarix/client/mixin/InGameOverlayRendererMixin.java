/*
 * Hooks class_4603 for fire and totem overlays. For fire, the Y argument of the translate call in
 * method_23070 is rewritten and the color call's alpha is replaced. The on-fire check in
 * method_23067 also reads true during the fire preview. For totems, the stored fields are
 * overwritten after method_70938, and the 40-tick constants, scale call and rotation calls in
 * method_70939 are changed. Every totem hook goes through brisarix$totemTweaks(), which caches the
 * module and returns null when it is neither enabled nor previewed, so vanilla behavior is kept
 * then.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.TweakPreviewScreen;
import com.brisarix.client.modules.visual.FireOverlayComposition;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_4587;
import net.minecraft.class_4603;
import net.minecraft.class_5819;

import org.joml.Quaternionfc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fire and totem overlays. The fire overlay gets an adjusted Y position and alpha and is shown
 * during the fire preview. The totem pop gets its duration, size, rotation and offsets from
 * {@link TotemTweaksModule} while its pop animation is enabled.
 */
@Mixin(class_4603.class)
public abstract class InGameOverlayRendererMixin {
    @Shadow private int field_59973;
    /**
     * Filled by the first lookup that finds the module; while it is still null, each call repeats
     * the lookup.
     */
    private static TotemTweaksModule brisarix$totemTweaks;
    @Shadow private float field_59974;
    @Shadow private float field_59975;

    @WrapOperation(method = "method_23070", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_46416(FFF)V"))
    private static void brisarix$positionFireOverlay(
            class_4587 matrices, float x, float y, float z, Operation<Void> original) {
        // Only Y is changed; x and z are passed through as vanilla gave them.
        original.call(matrices, x, FireOverlayComposition.adjustedY(y, FireTweakModule.activeVerticalPosition()), z);
    }

    @ModifyArg(
            method = "method_23070",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4588;method_22915(FFFF)Lnet/minecraft/class_4588;"
            ),
            index = 3
    )
    private static float brisarix$opacityFireOverlay(float vanillaAlpha) {
        // Index 3 selects the fourth float argument of the color call, which is replaced by the
        // adjusted alpha.
        return FireOverlayComposition.adjustedAlpha(vanillaAlpha, FireTweakModule.activeOpacity());
    }

    @ModifyExpressionValue(
            method = "method_23067",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5809()Z")
    )
    private boolean brisarix$showFireDuringPreview(boolean vanillaOnFire) {
        return vanillaOnFire || TweakPreviewScreen.isFirePreviewActive();
    }

    @Inject(
            method = "method_70938",
            at = @At("TAIL")
    )
    private void brisarix$applyTotemOverlaySettings(
            class_1799 stack, class_5819 random, CallbackInfo ci) {
        TotemTweaksModule tweaks = brisarix$totemTweaks();
        if (tweaks == null) return;
        // Only totem stacks with the pop animation enabled are changed; other items keep the
        // values vanilla just set.
        if (!stack.method_31574(class_1802.field_8288) || !tweaks.isPopAnimationEnabled()) return;

        // Uses the same clamped value as the replaced 40 constants in method_70939, so the stored
        // ticks match the duration used there.
        field_59973 = brisarix$animationTicks(tweaks, 40);

        // Lock Rotation clears the random offsets vanilla just picked.
        if (tweaks.isLockPopRotationPosition()) {
            field_59974 = 0.0F;
            field_59975 = 0.0F;
            return;
        }
    }

    /**
     * With no ordinal given, every int constant 40 in method_70939 is replaced.
     */
    @ModifyConstant(method = "method_70939", constant = @Constant(intValue = 40))
    private int brisarix$modifyAnimationTicks(int vanillaTicks) {
        TotemTweaksModule tweaks = brisarix$totemTweaks();
        return tweaks == null || !tweaks.isPopAnimationEnabled()
                ? vanillaTicks
                : brisarix$animationTicks(tweaks, vanillaTicks);
    }

    /**
     * The float 40.0F is rounded, then scaled the same way, so the int and float durations stay
     * equal.
     */
    @ModifyConstant(method = "method_70939", constant = @Constant(floatValue = 40.0F))
    private float brisarix$modifyAnimationDuration(float vanillaDuration) {
        TotemTweaksModule tweaks = brisarix$totemTweaks();
        return tweaks == null || !tweaks.isPopAnimationEnabled()
                ? vanillaDuration
                : brisarix$animationTicks(tweaks, Math.round(vanillaDuration));
    }

    /** Multiplies vanilla's pop scale by the configured pop size. */
    @WrapOperation(method = "method_70939", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22905(FFF)V"))
    private void brisarix$scaleVanillaTotemPop(class_4587 matrices, float x, float y, float z, Operation<Void> original) {
        TotemTweaksModule tweaks = brisarix$totemTweaks();
        if (tweaks == null || !tweaks.isPopAnimationEnabled()) {
            original.call(matrices, x, y, z);
            return;
        }
        float popSize = (float) tweaks.getTotemPopSize();
        // The calls are multiplied, not replaced: vanilla scale 1.0 with pop size 1.5 gives 1.5 on
        // each axis.
        matrices.method_22905(x * popSize, y * popSize, z * popSize);
    }

    /** Skips vanilla's pop rotations when they are disabled. */
    @WrapOperation(method = "method_70939", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22907(Lorg/joml/Quaternionfc;)V"))
    private void brisarix$applyVanillaTotemRotation(
            class_4587 matrices, Quaternionfc rotation, Operation<Void> original) {
        TotemTweaksModule tweaks = brisarix$totemTweaks();
        // A rotation is skipped only when the module applies, the pop animation is on and
        // rotations are disabled; otherwise vanilla's rotation runs.
        if (tweaks == null || !tweaks.isPopAnimationEnabled() || !tweaks.isDisableTotemRotations()) {
            original.call(matrices, rotation);
        }
    }

    private static int brisarix$animationTicks(TotemTweaksModule tweaks, int vanillaTicks) {
        // Speed divides the duration: speed 2 turns 40 into 20 and 0.5 turns it into 80. The
        // result is clamped to 1..200, so speed 0.1 gives 200 instead of 400.
        return Math.max(1, Math.min(
                200, Math.round(vanillaTicks / (float) tweaks.getAnimationSpeed())));
    }

    private static TotemTweaksModule brisarix$totemTweaks() {
        if (brisarix$totemTweaks == null) {
            brisarix$totemTweaks = Brisarix.modules().getModule("Totem Tweaks")
                    .filter(TotemTweaksModule.class::isInstance)
                    .map(TotemTweaksModule.class::cast)
                    .orElse(null);
        }
        TotemTweaksModule tweaks = brisarix$totemTweaks;
        // Null tells each caller to keep vanilla values; the cached module itself is kept.
        return tweaks == null || !(tweaks.isEnabled() || TweakPreviewScreen.isPreviewing(tweaks))
                ? null
                : tweaks;
    }
}
