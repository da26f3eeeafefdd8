package com.brisarix.client.gui.title;

import org.jetbrains.annotations.Nullable;

/**
 * After a scenery change, dissolves the previous scene away over the new one, evaluated live
 * each frame.
 */
final class SceneSnap {
	private static final float SECONDS = 1.9F;

	@Nullable
	private static TitleTheme old;
	/** The crowd of the scene being left; {@link #oldCrowd} hands it out only while the burn runs. */
	@Nullable
	private static TitleCrowd crowd;
	private static long started;
	private static float seed;

	private SceneSnap() {}

	/** Called when the scenery changes, with the scene being left behind and its crowd. */
	static void begin(TitleTheme oldTheme, @Nullable TitleCrowd oldCrowd) {
		old = oldTheme;
		crowd = oldCrowd;
		// Clear the mob shadow casters.
		ShadowCasters.mobs(new float[0]);
		// Zero means the clock has not started. It starts on the first decay() call, when the new
		// screen first draws, so loading time is not counted against the burn.
		started = 0;
		// A seed in [0, 100), so each dissolve burns in a different pattern.
		seed = (float) Math.random() * 100F;
	}

	/** The burn's progress from 0 to 1, or negative once it is over. */
	static float decay() {
		if (old == null) return -1F;
		if (started == 0) started = System.nanoTime();
		// Nanoseconds to seconds over 1.9 s. For example, 0.95 s elapsed gives 0.5.
		float progress = (System.nanoTime() - started) / 1_000_000_000F / SECONDS;
		// Finishing clears both the scene and its crowd, so later calls return -1 straight away.
		if (progress >= 1F) {
			old = null;
			crowd = null;
			return -1F;
		}
		return progress;
	}

	/** The scene still burning away ({@link #decay()} is non-negative), or null. */
	@Nullable
	static TitleTheme oldTheme() {
		return old;
	}

	/** That scene's crowd while the burn runs, otherwise null. */
	@Nullable
	static TitleCrowd oldCrowd() {
		return old == null ? null : crowd;
	}

	static float seed() {
		return seed;
	}

	/** What is left of the block cell at a position at the given decay; zero or less means gone.
	 *  Uses the same noise as the shader, so both burn alike. */
	static float decayLeft(float x, float y, float z, float decay, float seed) {
		// Flooring makes every point in a block cell decay together. The seed term shifts the
		// whole pattern for each dissolve.
		float cx = (float) java.lang.Math.floor(x) + seed * 13.7F;
		float cy = (float) java.lang.Math.floor(y) + seed * 13.7F;
		float cz = (float) java.lang.Math.floor(z) + seed * 13.7F;
		// The two noise octaves and the hash weigh 0.5, 0.25 and 0.25, so n is in [0, 1). These
		// constants have to stay equal to the shader's.
		float h = shaderHash(cx + cy * 17F, cz + cy * 31F);
		float n = shaderNoise(cx / 5F + cy * 0.3F, cz / 5F + cy * 0.3F) * 0.5F
				+ shaderNoise(cx / 12F + 7.3F - cy * 0.2F, cz / 12F + 7.3F - cy * 0.2F) * 0.25F
				+ h * 0.25F;
		// At decay 0 the threshold is -0.12, so every cell is left. Since n is below 1, every cell
		// is gone once decay exceeds 1.12 / 1.3, about 0.86.
		return n - (decay * 1.3F - 0.12F);
	}

	private static float shaderHash(float x, float y) {
		// The fractional part, always in [0, 1).
		float v = (float) java.lang.Math.sin(x * 127.1F + y * 311.7F) * 43758.5453F;
		return v - (float) java.lang.Math.floor(v);
	}

	private static float shaderNoise(float x, float y) {
		float ix = (float) java.lang.Math.floor(x), iy = (float) java.lang.Math.floor(y);
		float fx = x - ix, fy = y - iy;
		// Smoothstep weights, so the value has zero slope at cell edges and shows no seams.
		fx = fx * fx * (3F - 2F * fx);
		fy = fy * fy * (3F - 2F * fy);
		return lerp(fy, lerp(fx, shaderHash(ix, iy), shaderHash(ix + 1F, iy)),
				lerp(fx, shaderHash(ix, iy + 1F), shaderHash(ix + 1F, iy + 1F)));
	}

	private static float lerp(float t, float a, float b) {
		return a + (b - a) * t;
	}
}
