package com.brisarix.client.cosmetics.cape.texture;

/**
 * Per-texel claw id, tear depth and outline flag for the reveal animation, decoded once from the
 * mask's ARGB pixels. Also records the deepest tear per claw and the row range holding tear texels.
 */
public final class CapeRevealMask {
	private final int width;
	private final int height;
	private final byte[] claw;
	private final float[] depth;
	private final boolean[] edge;
	private final float[] maxDepth;
	private final int firstRow;
	private final int lastRow;

	private CapeRevealMask(int width, int height, byte[] claw, float[] depth, boolean[] edge) {
		this.width = width;
		this.height = height;
		this.claw = claw;
		this.depth = depth;
		this.edge = edge;
		// Claw ids from fromArgb are 0-6, so every id indexes safely; 0 means no claw.
		this.maxDepth = new float[8];
		int first = height;
		int last = -1;
		for (int i = 0; i < claw.length; i++) {
			int tear = claw[i];
			if (tear <= 0 || edge[i]) continue;
			maxDepth[tear] = Math.max(maxDepth[tear], depth[i]);
			first = Math.min(first, i / width);
			last = Math.max(last, i / width);
		}
		this.firstRow = first;
		// With no tear texels, first stays height and lastRow equals it.
		this.lastRow = Math.max(first, last);
	}

	/** Decode from the mask's ARGB pixels: red / 40 = claw id 0-6, green = depth * 16, blue > 127 = outline. */
	public static CapeRevealMask fromArgb(int width, int height, int[] argb) {
		byte[] claw = new byte[width * height];
		float[] depth = new float[width * height];
		boolean[] edge = new boolean[width * height];
		// A short argb array leaves the remaining texels as claw 0, depth 0 and no outline; extra
		// pixels are ignored.
		for (int i = 0; i < argb.length && i < claw.length; i++) {
			int pixel = argb[i];
			int red = (pixel >> 16) & 255;
			int green = (pixel >> 8) & 255;
			int blue = pixel & 255;
			// Math.round rounds half up: red 100 gives 2.5, then 3. Red 255 gives 6.375, then 6.
			claw[i] = (byte) Math.min(6, Math.round(red / 40F));
			// Depth ranges from 0 to 255/16, about 15.94.
			depth[i] = green / 16F;
			edge[i] = blue > 127;
		}
		return new CapeRevealMask(width, height, claw, depth, edge);
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public int claw(int cell) {
		return claw[cell];
	}

	public boolean isTear(int cell) {
		return claw[cell] > 0 && !edge[cell];
	}

	public boolean isEdge(int cell) {
		return edge[cell];
	}

	public float depth(int cell) {
		return depth[cell];
	}

	/** Maximum tear depth of one claw; zero for ids out of range. */
	public float maxDepth(int claw) {
		return claw <= 0 || claw >= maxDepth.length ? 0F : maxDepth[claw];
	}

	public int firstRow() {
		return firstRow;
	}

	public int lastRow() {
		return lastRow;
	}
}
