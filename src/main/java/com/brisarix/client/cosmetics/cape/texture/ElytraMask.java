/*
 * Turns the elytra image's alpha channel into a boolean mask once, then answers per-texel
 * questions from cape sheets of any size by scaling each texel's centre onto that image. The
 * static area method gives the part of a sheet worth testing. Callers build the mask from the
 * loaded pixels, then call keeps for texels inside the area.
 */
package com.brisarix.client.cosmetics.cape.texture;

/**
 * The elytra's wing shape, read from the game's own elytra texture: which texels of the wing block
 * ({@code x 22-45, y 0-21} of a 64×32 sheet) are part of a wing. Every reload builds a new instance,
 * so holders can tell a new shape by identity.
 */
public final class ElytraMask {
	/** The wing block on a 64×32 sheet: columns 22 up to 46, rows 0 up to 22. */
	private static final int SHEET_WIDTH = 64;
	private static final int SHEET_HEIGHT = 32;
	private static final int COLUMN_START = 22;
	private static final int COLUMN_END = 46;
	private static final int ROWS = 22;

	private final int width;
	private final int height;
	private final boolean[] opaque;

	/** From the elytra image's ARGB pixels, row-major; a texel with any alpha belongs to the wing. */
	public ElytraMask(int width, int height, int[] pixels) {
		// pixels may be longer than width*height, and only the first width*height entries are
		// read. A zero or negative size, or too few pixels, throws before any field is set.
		if (width <= 0 || height <= 0 || pixels.length < width * height) {
			throw new IllegalArgumentException("elytra image " + width + "x" + height
					+ " with " + pixels.length + " pixels");
		}
		this.width = width;
		this.height = height;
		this.opaque = new boolean[width * height];
		for (int i = 0; i < opaque.length; i++) {
			// The unsigned shift isolates the alpha byte, so any alpha from 1 to 255 counts as
			// wing and only fully transparent texels are left out.
			opaque[i] = pixels[i] >>> 24 != 0;
		}
	}

	/**
	 * Whether texel (x, y) of a {@code w}×{@code h} image lies on the wing. The texel's centre is
	 * scaled onto the elytra image, so a 64×32 sheet maps texel for texel onto a 64×32 elytra and
	 * a 128×64 sheet maps 2×2 texels onto each. Texels outside either image are not kept.
	 */
	public boolean keeps(int x, int y, int w, int h) {
		if (x < 0 || y < 0 || x >= w || y >= h) return false;
		// (2x + 1) / 2w is the texel centre as a fraction of the image.
		int ex = (int) ((2L * x + 1L) * width / (2L * w));
		int ey = (int) ((2L * y + 1L) * height / (2L * h));
		return opaque[ey * width + ex];
	}

	/**
	 * The wing block scaled to a {@code w}×{@code frameHeight} image, as {@code {colStart,
	 * colEndExclusive, rowCount}}: {22, 46, 22} at 64×32. The block is rounded outwards, so a
	 * texel that only partly covers it is still tested.
	 */
	public static int[] area(int w, int frameHeight) {
		int start = COLUMN_START * w / SHEET_WIDTH;
		// start rounds down and end rounds up. At w=100: start = 2200/64 = 34 and end =
		// ceil(4600/64) = 72, which the cap at w leaves unchanged.
		int end = Math.min(w, Math.ceilDiv(COLUMN_END * w, SHEET_WIDTH));
		int rows = Math.min(frameHeight, Math.ceilDiv(ROWS * frameHeight, SHEET_HEIGHT));
		return new int[] { start, end, rows };
	}
}
