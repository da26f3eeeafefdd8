package com.brisarix.client.cosmetics.cape.texture;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.class_1011;
import net.minecraft.class_1044;

/** An RGBA8 texture fully populated, mip chain included, at construction. The source image is not closed here. */
final class CapeMipmappedTexture extends class_1044 {
	private static final int MIN_LEVEL_SIZE = 8;

	CapeMipmappedTexture(String label, class_1011 image, AddressMode wrap, FilterMode minFilter) {
		int width = image.method_4307();
		int height = image.method_4323();
		// For 64x32 the shorter side 32 gives levels 32, 16 and 8, so 3; a shorter side under 16
		// gives 1.
		int levels = mipLevels(width, height);
		GpuDevice gpuDevice = RenderSystem.getDevice();
		this.field_56974 = gpuDevice.createTexture(label, 5, TextureFormat.RGBA8, width, height, 1, levels);
		this.field_60597 = gpuDevice.createTextureView(this.field_56974);
		// Mipmapped sampling is enabled only when a chain exists.
		this.field_63613 = RenderSystem.getSamplerCache().method_75293(wrap, wrap, minFilter, minFilter, levels > 1);
		var encoder = gpuDevice.createCommandEncoder();
		class_1011 level = image;
		for (int mip = 0; mip < levels; mip++) {
			encoder.writeToTexture(this.field_56974, level, mip, 0, 0, 0,
					level.method_4307(), level.method_4323(), 0, 0);
			// The next level is derived before the current one is closed; the caller's image is
			// never closed.
			class_1011 next = mip + 1 < levels ? halve(level, wrap == AddressMode.CLAMP_TO_EDGE) : null;
			if (level != image) level.close();
			level = next;
		}
	}

	/** Counts levels down to the last one whose shorter side is still at least MIN_LEVEL_SIZE. */
	static int mipLevels(int width, int height) {
		int levels = 1;
		for (int size = Math.min(width, height); size >> levels >= MIN_LEVEL_SIZE; levels++) {
		}
		return levels;
	}

	/**
	 * Alpha-weighted 2x2 reduction, so transparent texels never bleed their color into neighbors.
	 * With clampEdges the border texels of the result are left transparent.
	 */
	private static class_1011 halve(class_1011 src, boolean clampEdges) {
		int width = Math.max(1, src.method_4307() / 2);
		int height = Math.max(1, src.method_4323() / 2);
		class_1011 out = new class_1011(width, height, false);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				long a = 0;
				long r = 0;
				long g = 0;
				long b = 0;
				for (int dy = 0; dy < 2; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						// Clamping reuses the last row or column when a side is odd.
						int px = src.method_61940(Math.min(src.method_4307() - 1, x * 2 + dx),
								Math.min(src.method_4323() - 1, y * 2 + dy));
						int alpha = px >>> 24;
						a += alpha;
						r += (long) ((px >> 16) & 255) * alpha;
						g += (long) ((px >> 8) & 255) * alpha;
						b += (long) (px & 255) * alpha;
					}
				}
				int px = 0;
				boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
				// A fully transparent block stays 0.
				if (a > 0 && (!clampEdges || !edge)) {
					// Alpha is the mean of four texels; color is alpha-weighted. One opaque red
					// texel among three clear ones gives alpha 63 and red 255.
					px = ((int) (a / 4L) << 24) | ((int) (r / a) << 16) | ((int) (g / a) << 8) | (int) (b / a);
				}
				out.method_61941(x, y, px);
			}
		}
		return out;
	}
}
