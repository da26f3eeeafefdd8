/*
 * Holds the timing and value math for the before-and-after demo previews. It decides whether a
 * moment shows the vanilla or the tweaked behaviour, then maps each setting to a preview value.
 * Most helpers return the vanilla value when tweak is false, so a preview changes mode only by
 * flipping that flag. pop() fills a caller-owned PopFrame, which lets a caller reuse one frame
 * object.
 */
package com.brisarix.client.gui.preview;

import com.brisarix.client.modules.visual.FireTweakModule;

/**
 * Timing and tweak math for the tweak demo previews, free of Minecraft types.
 */
public final class TweakDemoTimeline {
	public static final long PHASE_MILLIS = 3_000L;
	public static final int VANILLA_POP_TICKS = 40;
	public static final long TICK_MILLIS = 50L;
	public static final float HELD_HEIGHT_SCREENS = 0.12F;
	public static final float FIRE_UNITS_PER_SCREEN = 0.7F;
	public static final float VANILLA_FIRE_ALPHA = 0.9F;
	public static final float POP_UNIT_SCREENS = 0.714F;

	public enum Hold { AUTO, VANILLA, TWEAK }

	private TweakDemoTimeline() {
	}

	public static boolean showsTweak(long elapsedMillis, long phaseMillis, Hold hold) {
		return switch (hold) {
			// AUTO alternates every phaseMillis: with 3000 ms, 0–2999 shows vanilla and 3000–5999
			// shows the tweak. floorDiv and floorMod keep negative times alternating, and the
			// max(1) guard avoids dividing by zero.
			case AUTO -> Math.floorMod(Math.floorDiv(elapsedMillis, Math.max(1L, phaseMillis)), 2L) == 1L;
			case VANILLA -> false;
			case TWEAK -> true;
		};
	}

	public static long phaseTime(long elapsedMillis, long phaseMillis) {
		// Gives the time within the current phase, e.g. 7500 with 3000 gives 1500.
		return Math.floorMod(elapsedMillis, Math.max(1L, phaseMillis));
	}

	public static float heldScale(boolean tweak, double size) {
		return tweak ? (float) size : 1.0F;
	}

	public static float heldLift(boolean tweak, double height) {
		return tweak ? (float) height * HELD_HEIGHT_SCREENS : 0.0F;
	}

	public static float pulse(boolean tweak, boolean enabled, double minimum, double maximum,
			double speed, double seconds) {
		if (!tweak || !enabled) return 1.0F;
		// Ordering the bounds lets swapped minimum and maximum still work; wave sweeps 0 to 1 at
		// speed cycles per second.
		double low = Math.min(minimum, maximum);
		double high = Math.max(minimum, maximum);
		double wave = (Math.sin(seconds * speed * Math.PI * 2.0) + 1.0) * 0.5;
		return (float) (low + (high - low) * wave);
	}

	public static float equipDrop(long millis, long durationMillis, boolean skip) {
		if (skip || millis >= durationMillis) return 0.0F;
		// Quadratic ease-out: 0.6 at the start, 0.15 halfway and 0 at the end; negative millis
		// clamp to 0.6.
		float progress = Math.max(0.0F, (float) millis / durationMillis);
		return 0.6F * (1.0F - progress) * (1.0F - progress);
	}

	public static int popTicks(boolean tweak, boolean popAnimation, double speed) {
		if (!tweak || !popAnimation) return VANILLA_POP_TICKS;
		// Speed 2 gives 20 ticks. Very small or zero speeds clamp to 200 ticks, and 1 is the
		// floor.
		return Math.max(1, Math.min(200, Math.round((float) VANILLA_POP_TICKS / (float) speed)));
	}

	public static float popScale(boolean tweak, boolean popAnimation, double popSize) {
		return 0.8F * (tweak && popAnimation ? (float) popSize : 1.0F);
	}

	public static boolean popRotates(boolean tweak, boolean popAnimation, boolean disableRotations) {
		return !tweak || !popAnimation || !disableRotations;
	}

	public static boolean popDrifts(boolean tweak, boolean popAnimation, boolean lockPosition) {
		return !tweak || !popAnimation || !lockPosition;
	}

	public static void pop(float progress, boolean rotates, float offsetX, float offsetY,
			float aspect, PopFrame out) {
		float t = progress * progress;
		float t2 = progress * t;
		// The polynomial is 0 at progress 0 and 1 at progress 1, so angle runs from 0 to π.
		// distance starts and ends at 10 and reaches 1 when sin(angle) is 1.
		float wave = 10.25F * t2 * t - 24.95F * t * t + 25.5F * t2 - 13.8F * t + 4.0F * progress;
		float angle = wave * (float) Math.PI;
		// activity is 0 at both ends, so the sideways offset begins and ends at zero.
		float activity = Math.abs((float) Math.sin(angle * 2.0F));
		out.x = 0.3F * offsetX * aspect * activity;
		out.y = 0.3F * offsetY * activity;
		out.distance = 10.0F - 9.0F * (float) Math.sin(angle);
		out.spinDegrees = rotates ? 900.0F * Math.abs((float) Math.sin(angle)) : 0.0F;
		out.tiltDegrees = rotates ? 6.0F * (float) Math.cos(progress * 8.0F) : 0.0F;
	}

	public static void particle(int index, int count, float progress, float[] out) {
		// Angles are spread evenly, then shifted by index × 0.7. speed ranges from 0.35 to about
		// 0.80; index 1 gives 37 % 11 = 4, so 0.35 + 4/22 ≈ 0.53.
		double angle = Math.PI * 2.0 * index / count + index * 0.7;
		float speed = 0.35F + (index * 37 % 11) / 22.0F;
		// travel eases out from 0 to 1, while the 0.5 × progress² term grows late in the effect.
		// out needs two floats.
		float travel = 1.0F - (1.0F - progress) * (1.0F - progress);
		out[0] = (float) Math.cos(angle) * speed * travel * 0.6F;
		out[1] = (float) Math.sin(angle) * speed * travel * 0.4F - 0.15F * travel + 0.5F * progress * progress;
	}

	public static float fireDrop(boolean tweak, double height) {
		// Converts the module's offset into screens at 0.7 units per screen, negated.
		return tweak ? -FireTweakModule.displayHeightToOffset(height) / FIRE_UNITS_PER_SCREEN : 0.0F;
	}

	public static float fireAlpha(boolean tweak, double opacity) {
		// Opacity is clamped to 0–1, then scaled by 0.9, so a tweak at full opacity matches
		// vanilla.
		return tweak
				? VANILLA_FIRE_ALPHA * (float) Math.max(0.0, Math.min(1.0, opacity))
				: VANILLA_FIRE_ALPHA;
	}

	public static final class PopFrame {
		public float x;
		public float y;
		public float distance;
		public float spinDegrees;
		public float tiltDegrees;
	}
}
