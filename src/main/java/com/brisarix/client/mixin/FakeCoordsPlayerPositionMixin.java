/*
 * Rewrites three values read inside method_72751 of class_11621. Each targeted call's result goes
 * through FakeCoordinatesModule.current() together with FakeCoordinatesModule.dimension() before
 * the method uses it. The handlers share no state and look up the module and dimension again on
 * every call.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import net.minecraft.class_11621;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the player's block position, X and Z read here with the values
 * {@link FakeCoordinatesModule} shows for the current dimension.
 */
@Mixin(class_11621.class)
public abstract class FakeCoordsPlayerPositionMixin {

    /**
     * Only the value returned by this call changes, so every later use of it inside method_72751
     * sees the shown position.
     */
    @ModifyExpressionValue(method = "method_72751", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_24515()Lnet/minecraft/class_2338;"))
    private class_2338 brisarix$shownBlock(class_2338 vanilla) {
        return FakeCoordinatesModule.current().shown(vanilla, FakeCoordinatesModule.dimension());
    }

    /**
     * X and Z come from separate double-returning calls, so each needs its own hook beside the
     * block-position one.
     */
    @ModifyExpressionValue(method = "method_72751", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_23317()D"))
    private double brisarix$shownX(double vanilla) {
        return FakeCoordinatesModule.current().shownX(vanilla, FakeCoordinatesModule.dimension());
    }

    @ModifyExpressionValue(method = "method_72751", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_23321()D"))
    private double brisarix$shownZ(double vanilla) {
        return FakeCoordinatesModule.current().shownZ(vanilla, FakeCoordinatesModule.dimension());
    }
}
