package com.brisarix.client.cosmetics.cape.physics;

import net.minecraft.class_11890;
import net.minecraft.class_3532;

/**
 * Samples an entity's per-tick motion into cape space.
 *
 * <p>Everything is derived from the entity's own previous- and current-tick
 * state.
 */
public final class CapeMotionSampler {
	/**
	 * Converts blocks to pixels: a movement of 0.25 blocks becomes 4.
	 */
	private static final float PIXELS_PER_BLOCK = 16f;

	/** Extra lean added while sneaking. */
	private static final float SNEAK_LEAN_RAD = 0.5f;

	private CapeMotionSampler() {}

	/**
	 * Uses differences between this tick's and the previous tick's values, and writes every field
	 * of out.
	 */
	public static void sample(class_11890 entity, CapePhysicsProfile profile, CapePhysicsInput out) {
		double dx = entity.method_23317() - entity.field_6014;
		double dy = entity.method_23318() - entity.field_6036;
		double dz = entity.method_23321() - entity.field_5969;
		float yawDelta = class_3532.method_15393(entity.field_6283 - entity.field_6220);

		double teleport = profile.teleportDistanceBlocks;
		// Compares squared distance, so no square root is needed; the default 4-block limit means
		// more than 16. The yaw test is in degrees, against 75 by default.
		out.discontinuity = dx * dx + dy * dy + dz * dz > teleport * teleport
				|| Math.abs(yawDelta) > profile.maxYawStepDeg;

		// Converted only after the discontinuity test, which works in degrees.
		out.yawDeltaRad = yawDelta * ((float) Math.PI / 180f);
		out.leanRad = lean(entity);
		// The lean just computed also rotates the motion, so the stored lean and the frame agree.
		toCapeSpace(dx, dy, dz, entity.field_6283, out.leanRad, out);
	}

	/**
	 * Rotates a world-space movement into the cape's moving frame, in pixels,
	 * using the body yaw and then the torso lean.
	 */
	public static void toCapeSpace(double dx, double dy, double dz, float bodyYawDeg, float leanRad,
			CapePhysicsInput out) {
		float yawRad = bodyYawDeg * ((float) Math.PI / 180f);
		float sin = class_3532.method_15374(yawRad);
		float cos = class_3532.method_15362(yawRad);
		float right = (float) (-dx * cos - dz * sin);
		float back = (float) (dx * sin - dz * cos);
		float up = (float) dy;

		float leanSin = class_3532.method_15374(leanRad);
		float leanCos = class_3532.method_15362(leanRad);
		out.frameVelocityX = right * PIXELS_PER_BLOCK;
		out.frameVelocityY = (up * leanCos - back * leanSin) * PIXELS_PER_BLOCK;
		out.frameVelocityZ = (up * leanSin + back * leanCos) * PIXELS_PER_BLOCK;
	}

	/**
	 * Torso lean in radians: eased in while fall-flying, blended toward
	 * horizontal by the leaning progress otherwise, plus a fixed amount while
	 * sneaking.
	 */
	public static float lean(class_11890 entity) {
		float leanDeg = 0f;
		if (entity.method_6128()) {
			// t * t / 100 reaches 1 at t = 10, after which the full lean applies.
			float t = entity.method_6003() + 1f;
			float rise = class_3532.method_15363(t * t / 100f, 0f, 1f);
			leanDeg = rise * (90f + entity.method_36455());
		} else {
			float leaning = entity.method_6024(1f);
			if (leaning > 0f) {
				float target = entity.method_5799() ? 90f + entity.method_36455() : 90f;
				leanDeg = class_3532.method_16439(leaning, 0f, target);
			}
		}
		float lean = leanDeg * ((float) Math.PI / 180f);
		if (entity.method_18276()) {
			// Added in radians after conversion; 0.5 rad is about 28.6 degrees.
			lean += SNEAK_LEAN_RAD;
		}
		return lean;
	}
}
