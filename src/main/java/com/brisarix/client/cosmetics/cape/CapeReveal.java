package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.texture.CapeDamageCycle;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealProgram;

import net.minecraft.class_2960;

/**
 * Reveal mask, program, damage cycle and stagger for a cape.
 */
public record CapeReveal(class_2960 mask, CapeRevealProgram program, CapeDamageCycle cycle, double stagger) {
	private static final String TEXTURE_ROOT = "textures/cosmetics/capes/";
	/** Reveal whose mask is a bundled mod texture. */
	public static CapeReveal bundled(String maskName, CapeRevealProgram program, CapeDamageCycle cycle, double stagger) {
		// Builds brisarix-client:textures/cosmetics/capes/<maskName>.png, so maskName edge names
		// textures/cosmetics/capes/edge.png.
		return new CapeReveal(class_2960.method_12829("brisarix-client:" + TEXTURE_ROOT + maskName + ".png"), program, cycle, stagger);
	}
}
