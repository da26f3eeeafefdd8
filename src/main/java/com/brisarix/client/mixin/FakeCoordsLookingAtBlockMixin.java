/*
 * Swaps the ints that class_11615's method_72751 gets from class_2338's method_10263 and
 * method_10260. Each one is replaced by the value FakeCoordinatesModule.current() maps it to for
 * the current dimension.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import net.minecraft.class_11615;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Shows the looking-at block coordinates through the fake coordinate system; only the shown
// x and z change.
@Mixin(class_11615.class)
public abstract class FakeCoordsLookingAtBlockMixin {
	/**
	 * No ordinal is set, so every method_10263 call in method_72751 is remapped, each with
	 * whatever current() returns at that moment.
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
