package com.brisarix.client.cosmetics.cape.texture;

/**
 * How a damaged-cape layer reveals over a damage cycle: TEAR and FLASH act on tear texels, EDGE on
 * outline texels. Stateless; the result is a pure function of its inputs.
 */
public enum CapeRevealProgram {
	/** Tear interiors open with the strike front and close from the shallow depth inward while healing. */
	TEAR,
	/** Outline texels, fading with depth, open with the strike front and fade out while healing. */
	EDGE,
	/** A bright band at the strike front, a short fade after the strike and a seam along the heal threshold. */
	FLASH;

	/** Soft-edge width of the strike sweep front, in rows. */
	private static final float FRONT_SOFT_ROWS = 1.5F;
	/** Extra scale of the heal threshold at the last row relative to the first. */
	private static final float HEAL_BOTTOM_LEAD = 0.35F;
	/** Half-width of the healing seam band, in depth units. */
	private static final float SEAM_WIDTH = 1.5F;
	/** Fade time of flash's 0.6 residue after the strike ends. */
	private static final float SETTLE_SECONDS = 0.30F;

	/** Reveal alpha of one texel at the cycle time {@code t}; claws start {@code stagger} seconds apart. */
	public float alpha(CapeRevealMask mask, int index, CapeDamageCycle cycle, double t, double stagger) {
		int claw = mask.claw(index);
		if (claw <= 0) return 0F;
		boolean tear = mask.isTear(index);
		// && binds tighter than ||: non-EDGE programs need a tear texel, and EDGE needs an outline
		// texel.
		if (this != EDGE && !tear || this == EDGE && !mask.isEdge(index)) return 0F;

		float falloff = this == EDGE ? edgeFalloff(mask.depth(index)) : 1F;
		return falloff * open(mask, index, claw, cycle, t, stagger);
	}

	private static float edgeFalloff(float depth) {
		// 1 up to depth 1, falling to 0 at depth 5.
		return clamp(1.25F - 0.25F * depth);
	}

	private float open(
			CapeRevealMask mask, int index, int claw, CapeDamageCycle cycle, double t, double stagger) {
		CapeDamageCycle.Phase phase = cycle.phase(t);
		int row = index / mask.width();
		return switch (phase) {
			case INTACT -> 0F;
			case STRIKE -> {
				float front = strikeFront(mask, claw, cycle, t, stagger);
				// Zero when the front is at the row, full once the front is 1.5 rows past it.
				float open = clamp((front - row) / FRONT_SOFT_ROWS);
				if (this == FLASH) {
					// The product peaks at 0.5 when the front is 1.5 rows past and reaches 0 at 3
					// rows.
					open *= clamp(1F - (front - row) / (FRONT_SOFT_ROWS * 2F));
				}
				yield open;
			}
			case BURNING -> {
				if (this == FLASH) {
					// Time since the strike phase ended; the 0.6 residue fades to 0 over 0.3 s.
					double sinceSettle = cycle.sinceStrike(t) - cycle.strike();
					yield (float) (0.6 * Math.max(0.0, 1.0 - sinceSettle / SETTLE_SECONDS));
				}
				yield 1F;
			}
			case HEALING -> {
				float ease = smooth(cycle.progress(t));
				// At least 1, so a single-row mask never divides by zero.
				float rowSpan = Math.max(1, mask.lastRow() - mask.firstRow());
				float rowFactor = 1F + HEAL_BOTTOM_LEAD * clamp((row - mask.firstRow()) / rowSpan);
				if (this == EDGE) {
					yield (float) Math.pow(clamp(1F - ease * 1.2F * rowFactor), 1.5);
				}
				// The +1 carries the threshold a unit past the deepest texel at ease 1, closing
				// every tear; lower rows lead by up to 35%.
				float threshold = ease * (mask.maxDepth(claw) + 1F) * rowFactor;
				float behind = mask.depth(index) - threshold;
				if (this == FLASH) {
					float seam = behind < 0F
						? clamp(1F + behind / SEAM_WIDTH)
						: clamp(1F - behind / SEAM_WIDTH);
					yield seam * (0.45F + 0.55F * ease);
				}
				yield clamp(behind);
			}
			default -> 0F;
		};
	}

	/** Row reached by one claw's strike front; each claw starts one stagger after the previous. */
	private static float strikeFront(
			CapeRevealMask mask, int tear, CapeDamageCycle cycle, double t, double stagger) {
		// A 0.05 s floor keeps the sweep positive when the stagger eats the whole strike.
		double sweep = Math.max(0.05, cycle.strike() - 2 * stagger);
		double local = cycle.sinceStrike(t) - (tear - 1) * stagger;
		float progress = clamp((float) (local / sweep));
		// The front travels past lastRow by the soft width, so the last row fully opens at
		// progress 1.
		float travel = (mask.lastRow() - mask.firstRow() + 1) + FRONT_SOFT_ROWS;
		return mask.firstRow() + progress * travel;
	}

	private static float smooth(float t) {
		t = clamp(t);
		return t * t * (3F - 2F * t);
	}

	private static float clamp(float value) {
		return value < 0F ? 0F : Math.min(1F, value);
	}
}
