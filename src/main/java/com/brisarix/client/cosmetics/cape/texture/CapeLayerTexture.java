package com.brisarix.client.cosmetics.cape.texture;

import java.util.function.Supplier;

import net.minecraft.class_1043;
import net.minecraft.class_12137;

/** A fixed-size image-backed texture with an optional sampler override. */
final class CapeLayerTexture extends class_1043 {
	CapeLayerTexture(Supplier<String> label, int width, int height, class_12137 sampler) {
		super(label, width, height, false);
		// A null sampler keeps the one set by the superclass.
		if (sampler != null) this.field_63613 = sampler;
	}
}
