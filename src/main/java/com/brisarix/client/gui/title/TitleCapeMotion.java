/*
 * Advances the cape physics in fixed steps of a twentieth of a second, using wall-clock time
 * between calls, and interpolates the joints by the fraction of a step still pending. Each step
 * feeds the figure's movement and yaw change since the last step, converted to cape space. A first
 * call, inactive physics, a gap over a quarter second or a cut settles the cape instead and
 * restarts tracking from the current position.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.cosmetics.cape.PlayerCapeState;
import com.brisarix.client.cosmetics.cape.physics.CapeMotionSampler;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsController;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsInput;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsProfile;

import net.minecraft.class_3532;

/**
 * Steps the title figure's cape physics on a fixed twenty-per-second tick, fed by the figure's
 * movement between ticks, and interpolates between ticks for each frame.
 */
final class TitleCapeMotion {

	private static final float TICK = 1.0F / 20.0F;
	private static final CapePhysicsProfile PROFILE = CapePhysicsProfile.NORMAL;

	private final CapePhysicsInput input = new CapePhysicsInput();
	private float pending;
	/**
	 * NaN marks that no position has been recorded yet, so the first apply settles.
	 */
	private float tickX = Float.NaN;
	private float tickY;
	private float tickZ;
	private float tickYaw;
	private long lastNanos;

	void apply(final PlayerCapeState cape, final float x, final float y, final float z,
			final float bodyYaw, final float leanRad, final boolean cut) {
		final long now = System.nanoTime();
		final float dt = lastNanos == 0L ? 0.0F : (now - lastNanos) / 1_000_000_000.0F;
		lastNanos = now;

		if (Float.isNaN(tickX) || !cape.physics().isActive() || dt > 0.25F || cut) {
			input.clear();
			input.leanRad = leanRad;
			CapePhysicsController.settle(cape.physics(), input, PROFILE);
			mark(x, y, z, bodyYaw);
			pending = 0.0F;
		} else {
			pending += dt;
		}
		// For example, 0.12 s pending runs two steps and leaves 0.02 s, which interpolates at 0.4
		// of a tick.
		while (pending >= TICK) {
			pending -= TICK;
			float dx = x - tickX;
			float dy = y - tickY;
			float dz = z - tickZ;
			float yawDelta = class_3532.method_15393(bodyYaw - tickYaw);

			input.clear();
			// Larger jumps count as discontinuities and are fed as zero motion.
			input.discontinuity = dx * dx + dy * dy + dz * dz > PROFILE.teleportDistanceBlocks * PROFILE.teleportDistanceBlocks
					|| Math.abs(yawDelta) > PROFILE.maxYawStepDeg;
			if (input.discontinuity) {
				dx = dy = dz = yawDelta = 0.0F;
			}
			input.yawDeltaRad = yawDelta * (float) (Math.PI / 180.0);
			input.leanRad = leanRad;
			CapeMotionSampler.toCapeSpace(dx, dy, dz, bodyYaw, leanRad, input);

			CapePhysicsController.step(cape.physics(), input, PROFILE);
			// Marking after each step means later steps in the same call see no movement.
			mark(x, y, z, bodyYaw);
		}
		cape.physics().interpolate(pending / TICK, cape.mesh().joints());
	}

	private void mark(final float x, final float y, final float z, final float yaw) {
		tickX = x;
		tickY = y;
		tickZ = z;
		tickYaw = yaw;
	}
}
