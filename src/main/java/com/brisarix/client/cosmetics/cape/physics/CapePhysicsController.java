package com.brisarix.client.cosmetics.cape.physics;

/**
 * Advances a {@link CapePhysicsState} by exactly one simulation tick.
 *
 * <p>Each tick splits into {@link CapePhysicsProfile#substeps} substeps. Each
 * substep integrates gravity, drag and frame-relative damping, then walks the
 * chain from the anchor, projecting every segment to a fixed length within
 * its bend, side and body limits.
 */
public final class CapePhysicsController {
	/**
	 * Below this a length or speed counts as zero, so nothing is divided by it.
	 */
	private static final float EPSILON = 1e-5f;

	private CapePhysicsController() {}

	/** Advances one tick. Settles instead when inactive, on a discontinuity or on non-finite input. */
	public static boolean step(CapePhysicsState state, CapePhysicsInput input, CapePhysicsProfile profile) {
		// Non-finite input would spread NaN into every joint, so it resets instead of integrating.
		if (!state.isActive() || input.discontinuity || !finite(input)) {
			return settle(state, input, profile);
		}

		// Saved before integrating, so interpolate blends from last tick's pose to this one.
		System.arraycopy(state.position, 0, state.previous, 0, 27);

		// Ease the frame velocity and turn toward this tick's input.
		float follow = profile.inputFollow;
		// Exponential easing. With inputFollow 0.4 and a steady input of 10, the frame goes 4,
		// then 7.6, then 9.04.
		state.frameX += (input.frameVelocityX - state.frameX) * follow;
		state.frameY += (input.frameVelocityY - state.frameY) * follow;
		state.frameZ += (input.frameVelocityZ - state.frameZ) * follow;
		state.turn += (input.yawDeltaRad - state.turn) * profile.turnFollow;

		integrate(state, input, profile, true);
		if (!state.isHealthy()) {
			// The state stays active, so the next tick simulates from rest rather than settling
			// again.
			state.resetToRest(profile);
			return false;
		}
		return true;
	}

	/**
	 * Resets to rest and runs the settle budget under the current frame motion,
	 * then marks the state active.
	 */
	public static boolean settle(CapePhysicsState state, CapePhysicsInput input, CapePhysicsProfile profile) {
		state.resetToRest(profile);

		boolean usable = finite(input);
		// Settling takes the input's frame velocity directly, without easing, so the settled pose
		// already matches current motion.
		state.frameX = usable ? input.frameVelocityX : 0f;
		state.frameY = usable ? input.frameVelocityY : 0f;
		state.frameZ = usable ? input.frameVelocityZ : 0f;
		state.turn = 0f;

		// Settling ticks run without turning.
		for (int tick = 0; tick < profile.settleTicks; tick++) {
			integrate(state, input, profile, false);
		}

		boolean healthy = state.isHealthy();
		if (!healthy) {
			state.resetToRest(profile);
		}
		// Afterwards previous equals position, so the first frame doesn't interpolate from the
		// reset pose.
		System.arraycopy(state.position, 0, state.previous, 0, 27);
		// Marked active even when unhealthy; the rest pose is then the starting point.
		state.markActive();
		return healthy;
	}

	private static boolean finite(CapePhysicsInput input) {
		return Float.isFinite(input.frameVelocityX) && Float.isFinite(input.frameVelocityY)
				&& Float.isFinite(input.frameVelocityZ) && Float.isFinite(input.yawDeltaRad)
				&& Float.isFinite(input.leanRad);
	}

	/** Runs {@code substeps} substeps, optionally rotating the chain by the turn. */
	private static void integrate(CapePhysicsState state, CapePhysicsInput input, CapePhysicsProfile profile,
			boolean applyTurn) {
		float[] position = state.position;
		float[] velocity = state.velocity;
		float[] predicted = state.predicted;
		int substeps = profile.substeps;
		// The profile keeps substeps at least 1, so h is at most 1; with 4 substeps h = 0.25.
		float h = 1f / substeps;
		float invH = substeps;

		float frameX = state.frameX;
		float frameY = state.frameY;
		float frameZ = state.frameZ;
		// Lean splits gravity between -Y and -Z. At 0 it all pulls -Y, at pi/2 all -Z. A 0.5 rad
		// lean with gravity 0.8 gives about -0.70 and -0.38.
		float gravityY = -profile.gravity * (float) Math.cos((double) input.leanRad);
		float gravityZ = -profile.gravity * (float) Math.sin((double) input.leanRad);

		// Per-substep share of the turn, applied around the anchor.
		float turn = applyTurn ? -state.turn * h : 0f;
		// Over all substeps the chain turns by -state.turn in total: 0.2 rad over 4 substeps is
		// -0.05 each.
		float turnCos = (float) Math.cos((double) turn);
		float turnSin = (float) Math.sin((double) turn);

		// Every segment keeps length 2, so the eight segments reach at most 16 from the top point.
		float L = 2f;
		float bodyZ = 0.5f;
		for (int sub = 0; sub < substeps; sub++) {
			// Joint 0 is never moved; only joints 1 to 8 are simulated.
			for (int i = 1; i < 9; i++) {
				int j = i * 3;
				if (turn != 0f) {
					float px = position[j];
					float pz = position[j + 2] - bodyZ;
					position[j] = px * turnCos - pz * turnSin;
					position[j + 2] = px * turnSin + pz * turnCos + bodyZ;
					float vx = velocity[j];
					float vz = velocity[j + 2];
					velocity[j] = vx * turnCos - vz * turnSin;
					velocity[j + 2] = vx * turnSin + vz * turnCos;
				}

				float vx = velocity[j];
				float vy = velocity[j + 1];
				float vz = velocity[j + 2];

				float ax = 0f;
				float ay = gravityY;
				float az = gravityZ;

				// Quadratic drag on air speed, with the speed capped.
				float speed = (float) Math.sqrt((double) (vx * vx + vy * vy + vz * vz));
				if (speed > EPSILON) {
					float capped = Math.min(speed, profile.maxAirSpeed);
					// Drag has magnitude airDrag times capped speed squared, along the velocity.
					// At speed 12 with the default cap 9 that is 0.056 * 81 = 4.536.
					float dragScale = -profile.airDrag * capped * capped / speed;
					ax += dragScale * vx;
					ay += dragScale * vy;
					az += dragScale * vz;
				}

				// Damping is relative to the frame so a moving wearer damps the
				// cape's own motion rather than the wearer's translation.
				float rx = vx - frameX;
				float ry = vy - frameY;
				float rz = vz - frameZ;
				ax -= profile.relativeDamping * rx;
				ay -= profile.relativeDamping * ry;
				az -= profile.relativeDamping * rz;

				rx += ax * h;
				ry += ay * h;
				rz += az * h;

				float relativeSpeed = (float) Math.sqrt((double) (rx * rx + ry * ry + rz * rz));
				// Caps speed relative to the frame, not absolute speed.
				if (relativeSpeed > profile.maxRelativeSpeed) {
					float scale = profile.maxRelativeSpeed / relativeSpeed;
					rx *= scale;
					ry *= scale;
					rz *= scale;
				}

				velocity[j] = rx + frameX;
				velocity[j + 1] = ry + frameY;
				velocity[j + 2] = rz + frameZ;

				// Only the relative velocity moves positions, since positions are held in the
				// moving frame.
				predicted[j] = position[j] + rx * h;
				predicted[j + 1] = position[j + 1] + ry * h;
				predicted[j + 2] = position[j + 2] + rz * h;
			}

			// The chain pass starts from a fixed top point at (0, 0, bodyZ), pointing straight
			// down.
			float parentX = 0f;
			float parentY = 0f;
			float parentZ = bodyZ;
			float parentDirX = 0f;
			float parentDirY = -1f;
			float parentDirZ = 0f;

			for (int i = 1; i < 9; i++) {
				int j = i * 3;
				float dx = predicted[j] - parentX;
				float dy = predicted[j + 1] - parentY;
				float dz = predicted[j + 2] - parentZ;

				// Pull the segment toward its parent's direction with the
				// joint's stiffness, then normalize.
				float stiffness = Math.min(1f, profile.bendStiffness[i] * h);
				dx += (parentDirX * L - dx) * stiffness;
				dy += (parentDirY * L - dy) * stiffness;
				dz += (parentDirZ * L - dz) * stiffness;
				float len = (float) Math.sqrt((double) (dx * dx + dy * dy + dz * dz));
				if (len < EPSILON) {
					dx = parentDirX;
					dy = parentDirY;
					dz = parentDirZ;
				} else {
					dx /= len;
					dy /= len;
					dz /= len;
				}

				if (i == 1) {
					// Top segment: hinged about X only, its pitch clamped
					// between the rest angle and the top limit.
					float planar = (float) Math.sqrt((double) (dy * dy + dz * dz));
					if (planar < EPSILON) {
						dx = 0f;
						dy = -1f;
						dz = 0f;
						planar = 1f;
					}
					dx = 0f;
					dy = dy / planar;
					dz = dz / planar;
					planar = 1f;
					// Pitch 0 is straight down and grows as the segment swings toward +Z; by
					// default it is clamped to 5..75 degrees.
					float pitch = (float) Math.atan2((double) dz, (double) -dy);
					float clamped = Math.max(profile.restAngleRad, Math.min(profile.topMaxPitchRad, pitch));
					if (clamped != pitch) {
						dy = -planar * (float) Math.cos((double) clamped);
						dz = planar * (float) Math.sin((double) clamped);
					}
				} else {
					float dot = dx * parentDirX + dy * parentDirY + dz * parentDirZ;
					float limitCos = profile.bendLimitCos[i];
					// Past the limit, the direction is put on the limit cone, in the plane of the
					// parent direction and the current one.
					if (dot < limitCos) {
						float perpX = dx - parentDirX * dot;
						float perpY = dy - parentDirY * dot;
						float perpZ = dz - parentDirZ * dot;
						float perpLen = (float) Math.sqrt((double) (perpX * perpX + perpY * perpY + perpZ * perpZ));
						if (perpLen < EPSILON) {
							perpX = 0f;
							perpY = parentDirZ;
							perpZ = -parentDirY;
							perpLen = Math.max(EPSILON, (float) Math.sqrt((double) (perpY * perpY + perpZ * perpZ)));
						}
						float limitSin = profile.bendLimitSin[i];
						dx = parentDirX * limitCos + perpX / perpLen * limitSin;
						dy = parentDirY * limitCos + perpY / perpLen * limitSin;
						dz = parentDirZ * limitCos + perpZ / perpLen * limitSin;
					}
				}

				// The sideways limit grows from 0 at the top segment to sideLimitSin at the last.
				// With 30 degrees, joint 8 allows |x| up to 0.5 and joint 4 about 0.21.
				float sideLimit = profile.sideLimitSin * (i - 1) / 7f;
				if (Math.abs(dx) > sideLimit) {
					float sideX = Math.copySign(sideLimit, dx);
					// Rescales y and z so the direction stays unit length after clamping x.
					float remaining = (float) Math.sqrt((double) (1f - sideX * sideX));
					float yz = (float) Math.sqrt((double) (dy * dy + dz * dz));
					if (yz < EPSILON) {
						dy = -remaining;
						dz = 0f;
					} else {
						dy *= remaining / yz;
						dz *= remaining / yz;
					}
					dx = sideX;
				}

				float nx = parentX + dx * L;
				float ny = parentY + dy * L;
				float nz = parentZ + dz * L;

				// Keep the joint behind the body: the minimum Z grows with
				// depth along the rest slope.
				float zMin = bodyZ + profile.restSlope * Math.max(0f, -ny);
				// With the default 5 degree rest angle, a joint 8 pixels down needs z of at least
				// 0.5 + 0.0875 * 8 = 1.2.
				if (nz < zMin) {
					// Keeps the segment at length L: z is set to reach zMin, and x and y are
					// rescaled along their own direction to fill the rest.
					float offsetZ = zMin - parentZ;
					float remaining = L * L - offsetZ * offsetZ;
					float offsetX;
					float offsetY;
					// No room is left within L, so the segment points straight back.
					if (remaining <= 0f) {
						offsetX = 0f;
						offsetY = 0f;
						offsetZ = L;
					} else {
						float target = (float) Math.sqrt((double) remaining);
						offsetX = nx - parentX;
						offsetY = ny - parentY;
						float xy = (float) Math.sqrt((double) (offsetX * offsetX + offsetY * offsetY));
						if (xy < EPSILON) {
							offsetX = 0f;
							offsetY = -target;
						} else {
							offsetX *= target / xy;
							offsetY *= target / xy;
						}
					}
					nx = parentX + offsetX;
					ny = parentY + offsetY;
					nz = parentZ + offsetZ;
					dx = offsetX / L;
					dy = offsetY / L;
					dz = offsetZ / L;
				}

				predicted[j] = nx;
				predicted[j + 1] = ny;
				predicted[j + 2] = nz;

				parentX = nx;
				parentY = ny;
				parentZ = nz;
				parentDirX = dx;
				parentDirY = dy;
				parentDirZ = dz;
			}

			for (int i = 1; i < 9; i++) {
				int j = i * 3;
				// Velocity comes from the corrected displacement, so constraint corrections feed
				// back into motion.
				velocity[j] = (predicted[j] - position[j]) * invH + frameX;
				velocity[j + 1] = (predicted[j + 1] - position[j + 1]) * invH + frameY;
				velocity[j + 2] = (predicted[j + 2] - position[j + 2]) * invH + frameZ;
				System.arraycopy(predicted, j, position, j, 3);
			}
		}
	}
}
