package com.brisarix.client.cosmetics.cape;

import java.util.SplittableRandom;

/** Emission box size and shape for one configured particle emitter. */
public record CapeParticleEmission(boolean shell,
								   float minX, float minY, float minDepth,
								   float maxX, float maxY, float maxDepth) {
	/** Null if valid, otherwise the reason; each axis must be finite and strictly ordered within its bounds. */
	public String validationError() {
		// isFinite rejects NaN and infinity. Strict ordering guarantees each axis has a nonzero
		// extent.
		if (!Float.isFinite(minX) || !Float.isFinite(maxX) || minX < -6.0f || maxX > 16.0f || minX >= maxX)
			return "emission x must be strictly ordered within -6..16";

		if (!Float.isFinite(minY) || !Float.isFinite(maxY) || minY < -4.0f || maxY > 20.0f || minY >= maxY)
			return "emission y must be strictly ordered within -4..20";

		if (!Float.isFinite(minDepth) || !Float.isFinite(maxDepth) || minDepth < -6.0f || maxDepth > 6.0f || minDepth >= maxDepth)
			return "emission depth must be strictly ordered within -6..6";

		return null;
	}

	public void sample(SplittableRandom random, float[] out) {
		// nextDouble is in [0, 1), so the max edges are never reached before the shell step.
		out[0] = minX + (maxX - minX) * (float) random.nextDouble();
		out[1] = minY + (maxY - minY) * (float) random.nextDouble();
		out[2] = minDepth + (maxDepth - minDepth) * (float) random.nextDouble();
		if (!shell) return;

		// Shell emission: push the sample onto one random face of the box.
		switch (random.nextInt(6)) {
			case 0 -> out[0] = minX;
			case 1 -> out[0] = maxX;
			case 2 -> out[1] = minY;
			case 3 -> out[1] = maxY;
			case 4 -> out[2] = minDepth;
			case 5 -> out[2] = maxDepth;
			default -> throw new AssertionError();
		}
	}
}
