package com.brisarix.client.cosmetics.cape.physics;

/**
 * One tick of sampled motion, already expressed in cape space: pixels per
 * tick on the moving frame's axes, and torso lean in radians.
 *
 * <p>The controller consumes it as plain numbers, with no Minecraft state.
 */
public final class CapePhysicsInput {
	/**
	 * Pixels per tick: X to the side, Y and Z after the lean rotation in
	 * CapeMotionSampler.toCapeSpace.
	 */
	public float frameVelocityX;
	public float frameVelocityY;
	public float frameVelocityZ;

	/** Frame yaw step this tick, degrees wrapped to ±180 then converted to radians. */
	public float yawDeltaRad;

	/**
	 * Also splits gravity between -Y and -Z in the controller.
	 */
	public float leanRad;

	/** True on a teleport-scale jump or an oversized yaw step. */
	public boolean discontinuity;

	public void clear() {
		frameVelocityX = 0f;
		frameVelocityY = 0f;
		frameVelocityZ = 0f;
		yawDeltaRad = 0f;
		leanRad = 0f;
		discontinuity = false;
	}
}
