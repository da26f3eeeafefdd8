package com.brisarix.client.mixin;

import com.brisarix.client.modules.utility.PerspectiveBridge;

import net.minecraft.class_1297;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reroutes the look-rotation call ({@link class_1297#method_5872}). While the perspective
 * bridge is active and the local player is the subject, the deltas feed the camera-look
 * angles and the body keeps still; every other case falls through unchanged.
 */
@Mixin(class_1297.class)
public abstract class EntityLookDirectionMixin {
	@Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
	private void brisarix$redirectToCamera(double cursorDeltaX, double cursorDeltaY, CallbackInfo ci) {
		// Only when this entity is a class_746 is the call redirected; any other entity still
		// rotates normally even while the bridge is active.
		if (PerspectiveBridge.isActive() && (Object) this instanceof class_746) {
			PerspectiveBridge.accumulateDelta(cursorDeltaX, cursorDeltaY);
			// Cancelling means this call never changes the entity's own rotation.
			ci.cancel();
		}
	}
}
