/*
 * Pure helpers for particle tweaks: clamps for counts and sizes, and crit checks from player
 * state.
 */
package com.brisarix.client.modules.visual;

public final class ParticleTweakLogic {
	private ParticleTweakLogic() {}

	/**
	 * Rounds, then clamps to 1-10: 2.5 gives 3, 0.4 gives 1 and 15 gives 10.
	 */
	public static int emitCount(double multiplier) {
		return (int) Math.max(1L, Math.min(10L, Math.round(multiplier)));
	}

	public static boolean isVanillaCrit(double fallDistance, boolean onGround, boolean climbing,
		boolean touchingWater, boolean blind, boolean riding, boolean sprinting) {
		return fallDistance > 0.0 && !onGround && !climbing && !touchingWater
			&& !blind && !riding && !sprinting;
	}

	public static boolean showFakeCrit(boolean alwaysCrits, boolean vanillaCrit) {
		return alwaysCrits && !vanillaCrit;
	}

	public static float size(double scale) {
		return (float) Math.max(0.25, Math.min(3.0, scale));
	}
}
