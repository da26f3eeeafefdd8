package com.brisarix.client.cosmetics.cape.texture;

import java.util.List;

/**
 * A base intensity modulated by sine waves and periodic raised-cosine bumps. Immutable; the
 * intensity is a pure function of time.
 */
public record CapePulse(float base, List<Wave> waves, List<Bump> bumps) {
	/** Full, unmodulated intensity. */
	public static final CapePulse CONSTANT = new CapePulse(1F, List.of(), List.of());

	public CapePulse {
		// Copies keep the record immutable against later changes to the caller's lists.
		waves = List.copyOf(waves);
		bumps = List.copyOf(bumps);
	}

	/** A sine wave added to the base; ignored when the period is not positive. */
	public record Wave(float amplitude, float periodSeconds, float phaseSeconds) {}

	/**
	 * Each period carries one window of the shape {@code 0.5 * (1 - cos(2πt/L))}, scaled by
	 * {@code amplitude} while open.
	 */
	public record Bump(float amplitude, float periodSeconds, float startSeconds, float lengthSeconds) {}

	/** A flat intensity with no motion. */
	public static CapePulse steady(float intensity) {
		return new CapePulse(intensity, List.of(), List.of());
	}

	/** Clamped to [0, 1]. */
	public float intensity(double seconds) {
		double value = base;
		for (Wave wave : waves) {
			if (wave.periodSeconds > 0) {
				value += wave.amplitude * Math.sin(
						2 * Math.PI * (seconds + wave.phaseSeconds) / wave.periodSeconds);
			}
		}
		for (Bump bump : bumps) {
			// A bump with a non-positive period or length is ignored.
			if (bump.periodSeconds <= 0 || bump.lengthSeconds <= 0) continue;
			// Keeps local in [0, period) before startSeconds. Seconds 1, start 3 and period 5 give
			// -2, mapped to 3.
			double local = floorMod(seconds - bump.startSeconds, bump.periodSeconds);
			if (local < bump.lengthSeconds) {
				value += bump.amplitude * 0.5 * (1 - Math.cos(2 * Math.PI * local / bump.lengthSeconds));
			}
		}
		// Clamped only after summing, so overlapping terms can saturate.
		return (float) Math.max(0, Math.min(1, value));
	}

	private static double floorMod(double value, double modulus) {
		double result = value % modulus;
		return result < 0 ? result + modulus : result;
	}
}
