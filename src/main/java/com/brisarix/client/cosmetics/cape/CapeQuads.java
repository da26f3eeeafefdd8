/*
 * Collects textured, tinted quads into flat reusable arrays, so a batch can be rebuilt each frame
 * without new allocation once capacity is reached. Each quad takes FLOATS slots in data: sixteen
 * vertex values followed by four color values. Its lod key, depth and anchor live at the same
 * index in parallel arrays. clear only resets the count, add grows storage by doubling when full,
 * and the accessors read values back by quad index.
 */
package com.brisarix.client.cosmetics.cape;

import java.util.Arrays;

/**
 * Reusable quad-batch scratch that grows by doubling when its capacity is exceeded.
 */
public final class CapeQuads {
	/** Four (x,y,u,v) vertices plus RGBA color per quad. */
	public static final int FLOATS = 20;
	/** Lowest possible lod key. */
	public static final double ALWAYS = -1.0 / 0.0;
	/**
	 * Offset of the color values within a quad's slot, right after the 4 × 4 vertex floats.
	 */
	private static final int COLOR = 16;
	private static final int START = 16;

	private float[] data = new float[16 * FLOATS];
	private double[] keys = new double[16];
	private float[] depths = new float[16];
	private float[] anchorXs = new float[16];
	private float[] anchorYs = new float[16];
	private int count;

	public void clear() { count = 0; }
	/**
	 * Grows every parallel array to exactly the requested size while keeping existing quads;
	 * requests within capacity do nothing.
	 */
	public void reserve(int quads) {
		if (quads > keys.length) {
			data = Arrays.copyOf(data, quads * FLOATS);
			keys = Arrays.copyOf(keys, quads);
			depths = Arrays.copyOf(depths, quads);
			anchorXs = Arrays.copyOf(anchorXs, quads);
			anchorYs = Arrays.copyOf(anchorYs, quads);
		}
	}
	public int count() { return count; }

	public void add(double[] vertices, double red, double green, double blue, double alpha, double lod) {
		// Quads added this way get depth 0 and NaN anchors.
		add(vertices, red, green, blue, alpha, lod, 0, Double.NaN, Double.NaN);
	}
	public void add(double[] vertices, double red, double green, double blue, double alpha, double lod,
		double depth, double anchorX, double anchorY) {
		// Capacity doubles from 16: the 17th add grows it to 32.
		if (count == keys.length) reserve(Math.max(16, count * 2));
		int o = count * FLOATS;
		// vertices must hold at least 16 values, in x,y,u,v order for each of the four vertices.
		for (int i = 0; i < 16; i++) data[o + i] = (float) vertices[i];
		data[o + COLOR] = (float) red;
		data[o + COLOR + 1] = (float) green;
		data[o + COLOR + 2] = (float) blue;
		data[o + COLOR + 3] = (float) alpha;
		keys[count] = lod;
		depths[count] = (float) depth;
		anchorXs[count] = (float) anchorX;
		anchorYs[count] = (float) anchorY;
		count++;
	}
	public void vertices(int quad, float[] out) { System.arraycopy(data, quad * FLOATS, out, 0, 16); }
	public float x(int quad, int vertex) { return data[quad * FLOATS + vertex * 4]; }
	public float y(int quad, int vertex) { return data[quad * FLOATS + vertex * 4 + 1]; }
	public float u(int quad, int vertex) { return data[quad * FLOATS + vertex * 4 + 2]; }
	public float v(int quad, int vertex) { return data[quad * FLOATS + vertex * 4 + 3]; }
	public float red(int quad) { return data[quad * FLOATS + COLOR]; }
	public float green(int quad) { return data[quad * FLOATS + COLOR + 1]; }
	public float blue(int quad) { return data[quad * FLOATS + COLOR + 2]; }
	public float alpha(int quad) { return data[quad * FLOATS + COLOR + 3]; }
	public float depth(int quad) { return depths[quad]; }
	public float anchorX(int quad) { return anchorXs[quad]; }
	public float anchorY(int quad) { return anchorYs[quad]; }
	public double lod(int quad) { return keys[quad]; }
	/**
	 * Passes the stored lod key and the caller's detail to CapeSmokeLayer.lodFade.
	 */
	public float fade(int quad, float detail) { return (float) CapeSmokeLayer.lodFade(keys[quad], detail); }
}
