/*
 * Applies the same x and z remapping to class_11617's method_72751. Each method_10263 and
 * method_10260 result goes with the dimension into shownBlockX or shownBlockZ, and the y value is
 * left as read.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import net.minecraft.class_11617;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_11617.class)
public abstract class FakeCoordsLookingAtFluidMixin {
	/**
	 * No ordinal is set, so every matching method_10263 call in the method is remapped.
	 */
	@ModifyExpressionValue(
		method = "method_72751",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2338;method_10263()I")
	)
	private int brisarix$shownX(int x) {
		return FakeCoordinatesModule.current().shownBlockX(x, FakeCoordinatesModule.dimension());
	}

	@ModifyExpressionValue(
		method = "method_72751",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2338;method_10260()I")
	)
	private int brisarix$shownZ(int z) {
		return FakeCoordinatesModule.current().shownBlockZ(z, FakeCoordinatesModule.dimension());
	}
}
