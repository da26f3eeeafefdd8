package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import net.minecraft.class_11623;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the player's block position read here with the one
 * {@link FakeCoordinatesModule} shows for the current dimension.
 */
@Mixin(class_11623.class)
public abstract class FakeCoordsSectionPositionMixin {

    /**
     * This is the same replacement as in FakeCoordsPlayerPositionMixin. Both call shown() with the
     * current dimension, so the two readouts report the same block.
     */
    @ModifyExpressionValue(method = "method_72751", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_24515()Lnet/minecraft/class_2338;"))
    private class_2338 brisarix$shownBlock(class_2338 vanilla) {
        return FakeCoordinatesModule.current().shown(vanilla, FakeCoordinatesModule.dimension());
    }
}
