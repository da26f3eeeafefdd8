package com.brisarix.client.cosmetics.cape.physics;

import com.brisarix.client.cosmetics.cape.CapeSkeleton;

import java.util.Arrays;

/**
 * Mutable simulation state for one cape: nine joints of x, y, z, with the
 * previous tick kept so the renderer can interpolate.
 */
public final class CapePhysicsState {
	/**
	 * Nine joints of x, y, z; joint k starts at index 3k.
	 */
	final float[] position = new float[27];
	final float[] previous = new float[27];
	final float[] velocity = new float[27];
	/** Scratch buffer for the substep predictor, kept here so integration allocates nothing. */
	final float[] predicted = new float[27];

	float frameX;
	float frameY;
	float frameZ;
	float turn;

	private boolean active;

	public boolean isActive() {
		return active;
	}

	void markActive() {
		active = true;
	}

	/** Marks the state inactive, so the next step settles from rest. */
	public void sleep() {
		active = false;
	}

	/**
	 * Leaves active unchanged. Previous matches position, so interpolation shows no jump.
	 */
	void resetToRest(CapePhysicsProfile profile) {
		CapeSkeleton.writeStraightPose(position, profile.restAngleRad, 0f);
		System.arraycopy(position, 0, previous, 0, position.length);
		Arrays.fill(velocity, 0f);
		frameX = frameY = frameZ = turn = 0f;
	}

	/** Writes the pose interpolated between the previous and current tick. */
	public void interpolate(float tickProgress, float[] out) {
		// Progress is clamped to [0, 1]; out needs at least 27 entries.
		float t = Math.max(0f, Math.min(1f, tickProgress));
		for (int i = 0; i < 27; i++) {
			out[i] = previous[i] + (position[i] - previous[i]) * t;
		}
	}

	boolean isHealthy() {
		// After integration the joints lie within 16 of the controller's top point, so 48 trips
		// only on runaway values; NaN or infinity also fails.
		float bound = 48f;
		for (int i = 0; i < 27; i++) {
			float p = position[i];
			float v = velocity[i];
			if (!Float.isFinite(p) || !Float.isFinite(v) || Math.abs(p) > bound) {
				return false;
			}
		}
		return true;
	}

	/** Returns a copy of the current positions. */
	public float[] snapshotPositions() {
		return position.clone();
	}
}
