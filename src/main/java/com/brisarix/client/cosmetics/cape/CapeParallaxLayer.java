package com.brisarix.client.cosmetics.cape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2960;

/**
 * A parallax cape surface: a base colour, up to {@link #MAX_TILES} scrolling
 * tile layers offset by the view direction, and a rim drawn on top.
 */
public record CapeParallaxLayer(
		int baseColor,
		double baseEmissive,
		double strength,
		double maxOffset,
		double minView,
		/** Seconds; every layer's scroll animates over 0..loop. */
		double loop,
		List<Tile> tiles,
		double rimEmissive,
		List<ColorEmissive> rimColors,
		/** Optional elytra rim texture. */
		class_2960 elytraRim
) {
	/** Most tile layers in front of the base colour. */
	public static final int MAX_TILES = 3;
	public static final int MAX_COLORS = 8;
	public static final double DEFAULT_STRENGTH = 9.0;
	public static final double MAX_STRENGTH = 32.0;
	public static final double DEFAULT_MAX_OFFSET = 12.0;
	public static final double MAX_MAX_OFFSET = 32.0;
	public static final double DEFAULT_MIN_VIEW = 0.3;
	public static final double MIN_MIN_VIEW = 0.05;
	public static final double DEFAULT_LOOP = 8.0;
	public static final double MIN_LOOP = 0.5;
	public static final double MAX_LOOP = 120.0;
	public static final double MAX_DEPTH = 4.0;
	public static final double MAX_SCROLL = 64.0;
	public static final int MAX_TILE_SIZE = 256;
	public static final int MAX_RIM_SIZE = 1024;
	/**
	 * Alpha at or above this is opaque.
	 */
	private static final int OPAQUE_ALPHA = 128;

	public CapeParallaxLayer {
		// List.copyOf stores unmodifiable copies and rejects null lists or elements.
		tiles = List.copyOf(tiles);
		rimColors = List.copyOf(rimColors);
	}

	/**
	 * One repeating tile layer: its texture, depth, per-second scroll in
	 * face texels, emissive, and per-colour emissive overrides.
	 */
	public record Tile(class_2960 texture, double depth, double scrollX, double scrollY, double emissive,
			List<ColorEmissive> colors) {
		public Tile {
			colors = List.copyOf(colors);
		}
	}

	/** Emissive override for one RGB colour. */
	public record ColorEmissive(int rgb, double emissive) {}

	/** Null if valid, otherwise an explanation. */
	public String validationError() {
		if (tiles.isEmpty() || tiles.size() > MAX_TILES) {
			return "tiles must hold 1.." + MAX_TILES + " tile layers";
		}

		// within() uses inclusive bounds, so NaN fails every check.
		if (!within(baseEmissive, 0.0, 1.0) || !within(rimEmissive, 0.0, 1.0)) {
			return "emissive must be 0..1";
		}

		if (!within(strength, 0.0, MAX_STRENGTH)) {
			return "strength must be 0..32 face texels";
		}

		if (!within(maxOffset, 0.0, MAX_MAX_OFFSET)) {
			return "maxOffset must be 0..32 face texels";
		}

		if (!within(minView, MIN_MIN_VIEW, 1.0)) {
			return "minView must be 0.05..1";
		}

		if (!within(loop, MIN_LOOP, MAX_LOOP)) {
			return "loop must be 0.5..120 seconds";
		}

		if (rimColors.size() > MAX_COLORS) {
			return "colors holds at most " + MAX_COLORS + " colours";
		}

		for (Tile tile : tiles) {
			if (tile.texture() == null) {
				return "a tile's texture is missing";
			}

			if (!within(tile.depth(), 0.0, MAX_DEPTH)) {
				return "depth must be 0..4";
			}

			if (!within(tile.scrollX(), -MAX_SCROLL, MAX_SCROLL)
					|| !within(tile.scrollY(), -MAX_SCROLL, MAX_SCROLL)) {
				return "scroll must be [x, y] face texels per second, each -64..64";
			}

			if (!within(tile.emissive(), 0.0, 1.0)) {
				return "emissive must be 0..1";
			}

			if (tile.colors().size() > MAX_COLORS) {
				return "colors holds at most " + MAX_COLORS + " colours";
			}
		}

		return null;
	}

	private static boolean within(double value, double min, double max) {
		return value >= min && value <= max;
	}

	/** Every extra texture the stack uses: one per layer plus an optional elytra rim. */
	public List<class_2960> extraTextures() {
		ArrayList<class_2960> out = new ArrayList<>();

		for (Tile tile : tiles) {
			out.add(tile.texture());
		}

		if (this.elytraRim != null) {
			out.add(this.elytraRim);
		}

		return out;
	}

	/**
	 * Encodes a texel: alpha below 128 becomes 0; otherwise the RGB is kept and
	 * alpha 128..255 carries the emissive, taken from a matching colour override if any.
	 */
	public static int encodeTexel(int argb, double emissive, List<ColorEmissive> colors) {
		// The unsigned shift yields alpha as 0..255, even when the top bit is set.
		if (argb >>> 24 < OPAQUE_ALPHA) {
			return 0;
		}

		int rgb = argb & 0xffffff;
		double e = emissive;

		for (ColorEmissive entry : colors) {
			// The first override whose RGB matches wins; the rest are ignored.
			if (entry.rgb() == rgb) {
				e = entry.emissive();
				break;
			}
		}

		// Maps emissive 0..1 onto alpha 128..255. For example, 0 gives 128, 0.5 gives 192 (63.5
		// rounds to 64), and 1 gives 255.
		int alpha = OPAQUE_ALPHA + (int) Math.round(Math.max(0.0, Math.min(1.0, e)) * 127.0);
		return (alpha << 24) | rgb;
	}

	public static boolean opaque(int encoded) {
		return encoded >>> 24 >= OPAQUE_ALPHA;
	}

	public static float emissiveOf(int encoded) {
		// Inverse of encodeTexel: alpha 128 gives 0 and 255 gives 1.
		return ((encoded >>> 24) - OPAQUE_ALPHA) / 127.0f;
	}

	/** Packs two view components, clamped to -1..1, as signed 16-bit values into one int. */
	public static int packView(float vs, float vt) {
		// Non-finite input becomes 0. 1 maps to 32767 and -1 to -32767; the mask keeps the
		// two's-complement low 16 bits.
		int u = Math.round(Math.max(-1.0f, Math.min(1.0f, Float.isFinite(vs) ? vs : 0.0f)) * 32767.0f);
		int v = Math.round(Math.max(-1.0f, Math.min(1.0f, Float.isFinite(vt) ? vt : 0.0f)) * 32767.0f);
		return (u & 0xffff) | ((v & 0xffff) << 16);
	}

	/** The scroll of layer {@code i} at {@code seconds}, wrapped to the loop, in face texels; writes {@code out[0..1]}. */
	public void shift(int i, double seconds, float[] out) {
		// Floor-based wrap keeps t in [0, loop) even for negative seconds. For example, -1 with
		// loop 8 gives 7.
		double t = seconds - Math.floor(seconds / loop) * loop;
		Tile tile = tiles.get(i);
		out[0] = (float) (tile.scrollX() * t);
		out[1] = (float) (tile.scrollY() * t);
	}

	/**
	 * Fills {@code out}: per layer {@code {depth * strength, shiftX, shiftY}},
	 * then maxOffset at 3, minView at 7, the layer count at 11, and the base
	 * colour and emissive at 12..15.
	 */
	public void shaderParameters(double seconds, float[] out) {
		// Cleared so that slots of missing layers read as 0; out must hold at least 16 floats.
		Arrays.fill(out, 0.0f);
		float[] shift = new float[2];

		// Layer i uses slots 4i..4i+2, so slots 3, 7 and 11 stay free for the shared values.
		for (int i = 0; i < tiles.size() && i < MAX_TILES; i++) {
			shift(i, seconds, shift);
			int o = i * 4;
			out[o] = (float) (tiles.get(i).depth() * strength);
			out[o + 1] = shift[0];
			out[o + 2] = shift[1];
		}

		out[3] = (float) maxOffset;      // scale_clamp
		out[7] = (float) minView;        // view_epsilon
		out[11] = Math.min(tiles.size(), MAX_TILES); // layer_count
		out[12] = ((baseColor >> 16) & 0xff) / 255.0f;
		out[13] = ((baseColor >> 8) & 0xff) / 255.0f;
		out[14] = (baseColor & 0xff) / 255.0f;
		out[15] = (float) baseEmissive;
	}

	/** One baked image: opaque texels are {@code 0xAARRGGBB} with alpha 128..255; row-major. */
	public record Texels(int width, int height, int[] argb) {
		int at(int x, int y) {
			return argb[y * width + x];
		}
	}

	/**
	 * The colour shown at face point {@code px/py} for eye offset {@code ex/ey/ez}.
	 *
	 * <p>Each layer's fetch is offset by the view, floored to a texel and wrapped; the last
	 * opaque sample wins, and the rim, clamped to its edges, is checked last.</p>
	 *
	 * <p>{@code emissive} receives the emissive of the sample that won.</p>
	 */
	public int shade(float ex, float ey, float ez, double seconds, float px, float py,
			Texels[] tileTexels, Texels rim, float[] emissive) {
		float[] params = new float[16];
		shaderParameters(seconds, params);
		int color = baseColor;
		float e = params[15];
		float maxOff = params[3];
		// Flooring z at minView (at least 0.05) keeps the division finite and caps the offset at
		// grazing views, even when ez is negative.
		float z = Math.max(ez, params[7]);
		int count = (int) params[11];

		for (int i = 0; i < count; i++) {
			float scale = params[i * 4];
			float offX = clamp(-ex / z * scale, maxOff);
			float offY = clamp(-ey / z * scale, maxOff);
			// tileTexels needs at least one entry per layer.
			Texels tile = tileTexels[i];
			float qx = px + offX + params[i * 4 + 1];
			float qy = py + offY + params[i * 4 + 2];
			// floorMod wraps negative coordinates; for example, qx of -0.5 reads column width - 1.
			int tx = Math.floorMod((int) Math.floor(qx), tile.width());
			int ty = Math.floorMod((int) Math.floor(qy), tile.height());
			int texel = tile.at(tx, ty);

			// Later layers overwrite earlier ones, so the last opaque layer in list order wins.
			if (opaque(texel)) {
				color = texel & 0xffffff;
				e = emissiveOf(texel);
			}
		}

		// Unlike the tiles, the rim is clamped to its edge texels instead of wrapping.
		int rx = Math.max(0, Math.min(rim.width() - 1, (int) Math.floor(px)));
		int ry = Math.max(0, Math.min(rim.height() - 1, (int) Math.floor(py)));
		int rimTexel = rim.at(rx, ry);

		if (opaque(rimTexel)) {
			color = rimTexel & 0xffffff;
			e = emissiveOf(rimTexel);
		}

		emissive[0] = e;
		return color;
	}

	private static float clamp(float value, float limit) {
		return Math.max(-limit, Math.min(limit, value));
	}
}
