package com.brisarix.client.cosmetics.cape;

import java.util.Arrays;

/**
 * A validated cape hem outline, baked into face quads and wall segments.
 */
public final class CapeOutline {
	public static final int MIN_POINTS = 2;
	public static final int MAX_POINTS = 48;
	public static final float MIN_Y = 1.0f;
	public static final float MAX_FLUTTER_AMPLITUDE = 2.0f;
	public static final float DEFAULT_FLUTTER_WAVELENGTH = 4.0f;

	// Hem points: x from left to right, y down to the hem.
	private final float[] xs;
	private final float[] ys;
	private final float[] faceQuads;
	private final float[] walls;

	private final float flutterAmplitude;
	private final float flutterPeriod;
	private final float flutterWavelength;
	private final float stripTop;

	/**
	 * Longest allowed cape length in pixels; 16 is the default.
	 */
	public static final float MAX_LENGTH = 24.0F;

	private final float length;

	/** How much the detached strip thins toward the hem. */
	public static final float TIP_THINNING = 0.65f;

	/**
	 * Keeps the arrays it is given, which is why of() passes clones. A new outline starts with no
	 * flutter and the default length of 16.
	 */
	private CapeOutline(float[] xs, float[] ys) {
		this.xs = xs;
		this.ys = ys;

		// Breakpoints: integer columns, hem vertices, and the points where
		// the hem crosses a row boundary.
		float[] breaks = breakpoints(xs, ys);

		this.faceQuads = buildFace(breaks);
		this.walls = buildWalls(breaks);
		this.flutterAmplitude = 0.0f;
		this.flutterPeriod = 1.0f;
		this.flutterWavelength = DEFAULT_FLUTTER_WAVELENGTH;
		this.stripTop = stripTop(ys);
		this.length = 16.0f;
	}

	/** The row boundary forming the top edge of the flapping strip. */
	private static float stripTop(float[] ys) {
		float deepest = Float.MAX_VALUE;

		for (float y : ys) {
			deepest = Math.min(deepest, y);
		}

		// Rows are 2px tall, so this rounds the smallest hem y down to a row boundary. For
		// example, a smallest y of 5.3 gives 4. Since y is at least 1, the result is never
		// negative.
		return (float) Math.floor(deepest / 2.0f) * 2.0f;
	}

	/**
	 * Shares the source's points and baked geometry instead of rebuilding them; only flutter and
	 * length differ.
	 */
	private CapeOutline(CapeOutline shape, float amplitude, float period, float wavelength, float length) {
		this.xs = shape.xs;
		this.ys = shape.ys;
		this.faceQuads = shape.faceQuads;
		this.walls = shape.walls;
		this.flutterAmplitude = amplitude;
		this.flutterPeriod = period;
		this.flutterWavelength = wavelength;
		this.stripTop = shape.stripTop;
		this.length = length;
	}

	/** Null if valid, otherwise the reason. */
	public static String lengthError(float length) {
		// Written as a negated range test so that NaN is rejected too.
		if (!(length >= 16.0f && length <= MAX_LENGTH)) {
			return "length must be between 16 and 24 pixels";
		}

		return null;
	}

	/** A copy with the given length. */
	public CapeOutline withLength(float length) {
		String error = lengthError(length);

		if (error != null) {
			throw new IllegalArgumentException(error);
		}

		return new CapeOutline(this, flutterAmplitude, flutterPeriod, flutterWavelength, length);
	}

	public float length() {
		return this.length;
	}

	/** Length relative to the default 16; the whole cape scales by it. */
	public float lengthScale() {
		return this.length / 16.0f;
	}

	/**
	 * Null if valid, otherwise the reason.
	 *
	 * @param wavelength wave length along x, in pixels
	 */
	public static String flutterError(float amplitude, float period, float wavelength) {
		// The negated range tests also reject NaN.
		if (!(amplitude >= 0.0f && amplitude <= MAX_FLUTTER_AMPLITUDE)) {
			return "hemFlutter.amplitude must be between 0 and 2.0 pixels";
		}

		if (!(period >= 0.25f && period <= 60.0f)) {
			return "hemFlutter.period must be between 0.25 and 60 seconds";
		}

		if (!(wavelength >= 0.5f && wavelength <= 40.0f)) {
			return "hemFlutter.wavelength must be between 0.5 and 40 pixels";
		}

		return null;
	}

	/** A copy with the given hem flutter shape. Zero amplitude disables it. */
	public CapeOutline withFlutter(float amplitude, float period, float wavelength) {
		String error = flutterError(amplitude, period, wavelength);

		if (error != null) {
			throw new IllegalArgumentException(error);
		}

		return new CapeOutline(this, amplitude, period, wavelength, this.length);
	}

	public boolean flutters() {
		return this.flutterAmplitude > 0.0f;
	}

	/**
	 * The displacement of the detached hem strip at (x, y) at the given time.
	 */
	public float flutterAt(float x, float y, double seconds) {
		if (this.flutterAmplitude <= 0.0f || y <= this.stripTop) {
			return 0.0f;
		}

		float t = stripDepth(x, y);
		// Gives 0..1 for non-negative seconds and -1..0 for negative ones. Both give the same
		// wave, because every sine term repeats when the phase shifts by a whole number.
		double normalizedTime = (seconds % this.flutterPeriod) / this.flutterPeriod;
		double phase = normalizedTime + x / this.flutterWavelength;
		double wave = Math.sin(2.0 * Math.PI * phase)
				+ 0.35 * Math.sin(2.0 * Math.PI * (2.0 * normalizedTime - x / (0.45 * this.flutterWavelength)) + 1.1);

		// t*t keeps the strip's top anchored; wave is normalized back to ±1.
		return (float) (this.flutterAmplitude * t * t * wave / 1.35);
	}

	/**
	 * Relative thickness: 1 above the strip, thinning toward the hem.
	 */
	public float thicknessAt(float x, float y) {
		if (y <= this.stripTop) {
			return 1.0f;
		}

		float t = stripDepth(x, y);
		// At the hem (t = 1) thickness is 1 - 0.65 = 0.35. At t = 0.25 it is 1 - 0.65 * 0.125,
		// about 0.92.
		return 1.0f - TIP_THINNING * t * (float) Math.sqrt(t);
	}

	/**
	 * 0 at the strip's top edge, 1 at this column's hem.
	 */
	private float stripDepth(float x, float y) {
		float columnHem = hemAt(x);
		// A column's hem is never above stripTop, but it can equal it; the 0.3 floor keeps the
		// division finite there.
		float span = Math.max(0.3f, columnHem - this.stripTop);
		return Math.max(0.0f, Math.min(1.0f, (y - this.stripTop) / span));
	}

	public float flutterAmplitude() {
		return this.flutterAmplitude;
	}

	public float flutterPeriod() {
		return this.flutterPeriod;
	}

	public float flutterWavelength() {
		return this.flutterWavelength;
	}

	public static String validationError(float[] xs, float[] ys) {
		if (xs == null || ys == null || xs.length != ys.length) {
			return "hem needs [x, y] points";
		}

		if (xs.length < MIN_POINTS || xs.length > MAX_POINTS) {
			return "hem needs " + MIN_POINTS + ".." + MAX_POINTS + " points, found " + xs.length;
		}

		// The face is always 10 columns wide, and both ends must sit exactly on its edges.
		if (xs[0] != 0.0f || xs[xs.length - 1] != 10.0f) {
			return "hem must start at x 0 and end at x 10";
		}

		for (int i = 0; i < xs.length; i++) {
			if (!Float.isFinite(xs[i]) || !Float.isFinite(ys[i]) || ys[i] < MIN_Y || ys[i] > 16.0f) {
				return "hem point " + i + " must have y between 1 and 16";
			}

			// Strictly rising x lets hemAt() binary-search and keeps its interpolation denominator
			// above zero.
			if (i > 0 && !(xs[i] > xs[i - 1])) {
				return "hem point " + i + " must have a larger x than the point before it";
			}
		}

		return null;
	}

	public static CapeOutline of(float[] xs, float[] ys) {
		String error = validationError(xs, ys);

		if (error != null) {
			throw new IllegalArgumentException(error);
		}

		return new CapeOutline(xs.clone(), ys.clone());
	}

	/**
	 * Hem height at column x, interpolated between points found by binary
	 * search; outside the points it holds the end values.
	 */
	public float hemAt(float x) {
		if (x <= this.xs[0]) {
			return this.ys[0];
		}

		int last = this.xs.length - 1;

		if (x <= this.xs[last]) {
			int lo = 1;
			int hi = last;

			// Finds the smallest lo in 1..last with x <= xs[lo], so xs[lo - 1] < x <= xs[lo].
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;

				if (x <= this.xs[mid]) {
					hi = mid;
				} else {
					lo = mid + 1;
				}
			}

			float t = (x - this.xs[lo - 1]) / (this.xs[lo] - this.xs[lo - 1]);
			return this.ys[lo - 1] + (this.ys[lo] - this.ys[lo - 1]) * t;
		}

		return this.ys[last];
	}

	/** True if the point (column x, texel y) lies inside the hem. */
	public boolean contains(float x, float y) {
		return x >= 0.0f && x <= 10.0f && y >= 0.0f && y <= hemAt(x);
	}

	public int faceQuadCount() {
		return this.faceQuads.length / 8;
	}

	/** Flat quads {x1,y1,x2,y2,x3,y3,x4,y4} in texture coordinates. */
	public float[] faceQuads() {
		return this.faceQuads;
	}

	public int wallCount() {
		return this.walls.length / 6;
	}

	/** Wall segments {x1,y1,x2,y2,nx,ny} in cape-local pixels; normals in plane. */
	public float[] walls() {
		return this.walls;
	}

	public float[] hemX() {
		return this.xs.clone();
	}

	public float[] hemY() {
		return this.ys.clone();
	}

	public int hemPoints() {
		return this.xs.length;
	}

	public float hemPointX(int i) {
		return this.xs[i];
	}

	public float hemPointY(int i) {
		return this.ys[i];
	}

	private static float[] breakpoints(float[] xs, float[] ys) {
		// Room for 9 integer columns, every point, and up to 7 row crossings per segment, which
		// always fits in 10 per point plus 10.
		float[] out = new float[xs.length * 10 + 10];
		int n = 0;

		for (int i = 1; i < 10; i++) {
			out[n++] = i;
		}

		for (int i = 0; i < xs.length; i++) {
			if (i > 0) {
				for (int row = 1; row < 8; row++) {
					float y = row * 2.0f;

					// A strictly negative product means the segment crosses the boundary. An end
					// lying exactly on a boundary is skipped because it is already added as a
					// vertex.
					if ((ys[i - 1] - y) * (ys[i] - y) < 0.0f) {
						out[n++] = xs[i - 1] + (xs[i] - xs[i - 1]) * (y - ys[i - 1]) / (ys[i] - ys[i - 1]);
					}
				}
			}

			out[n++] = xs[i];
		}

		// Duplicates can remain, for example a point at an integer column; consumers skip gaps
		// under 1e-4.
		float[] sorted = Arrays.copyOf(out, n);
		Arrays.sort(sorted);
		return sorted;
	}

	private float[] buildFace(float[] breaks) {
		float minHem = Float.MAX_VALUE;

		for (float y : this.ys) {
			minHem = Math.min(minHem, y);
		}

		float[] out = new float[8 * 8 * breaks.length];
		int n = 0;

		for (int row = 0; row < 8; row++) {
			float y0 = row * 2.0f;
			float y1 = y0 + 2.0f;

			// The shallowest hem is at or below this row's bottom, so every column fills the whole
			// row.
			if (y1 <= minHem) {
				// Row entirely above the hem: full width.
				for (int i = 1; i < breaks.length; i++) {
					if (breaks[i] - breaks[i - 1] < 1.0e-4f) {
						continue;
					}

					n = quad(out, n, breaks[i - 1], y0, y1, breaks[i], y1);
				}
			} else {
				for (int i = 1; i < breaks.length; i++) {
					float xa = breaks[i - 1];
					float xb = breaks[i];

					if (xb - xa < 1.0e-4f) {
						continue;
					}

					// Quads follow the hem inside the row; where the hem lies above the row's top
					// they collapse onto y0.
					float ya = clamp(hemAt(xa), y0, y1);
					float yb = clamp(hemAt(xb), y0, y1);

					// Skips spans where the hem is at or above the row's top at both ends.
					if (ya > y0 || yb > y0) {
						n = quad(out, n, xa, y0, ya, xb, yb);
					}
				}
			}
		}

		return Arrays.copyOf(out, n);
	}

	/**
	 * Vertex order is top-left, hem-left, hem-right, top-right.
	 */
	private static int quad(float[] out, int n, float xa, float y0, float ya, float xb, float yb) {
		out[n++] = xa;
		out[n++] = y0;
		out[n++] = xa;
		out[n++] = ya;
		out[n++] = xb;
		out[n++] = yb;
		out[n++] = xb;
		out[n++] = y0;
		return n;
	}

	private float[] buildWalls(float[] breaks) {
		// Each side has at most 8 row segments, giving 16, plus one per gap between breakpoints.
		float[] out = new float[6 * (breaks.length + 16)];
		int n = 0;

		// Left side (x=0), normal -x; right side (x=10), normal +x.
		n = side(out, n, 0.0f, this.ys[0], -1.0f);

		for (int i = 1; i < breaks.length; i++) {
			float xa = breaks[i - 1];
			float xb = breaks[i];

			if (xb - xa < 1.0e-4f) {
				continue;
			}

			float ya = hemAt(xa);
			float yb = hemAt(xb);
			float dx = xb - xa;
			float dy = yb - ya;
			float len = (float) Math.sqrt(dx * dx + dy * dy);

			out[n++] = xa;
			out[n++] = ya;
			out[n++] = xb;
			out[n++] = yb;
			// Normal of the hem segment: (-dy, dx) / len.
			out[n++] = -dy / len;
			out[n++] = dx / len;
		}

		n = side(out, n, 10.0f, this.ys[this.ys.length - 1], 1.0f);
		return Arrays.copyOf(out, n);
	}

	/** Splits a vertical side above the hem into segments no taller than 2px. */
	private static int side(float[] out, int n, float x, float hem, float outward) {
		for (int i = 0; i < 8; i++) {
			// The left side runs rows top to bottom and the right side bottom to top, so the walls
			// form one chain: down the left, along the hem, up the right.
			int row = outward < 0.0f ? i : 7 - i;
			float y0 = row * 2.0f;

			// Rows starting at or below the hem are skipped; the last row is cut off at the hem.
			if (y0 >= hem) {
				continue;
			}

			float y1 = Math.min(hem, y0 + 2.0f);
			out[n++] = x;
			out[n++] = outward < 0.0f ? y0 : y1;
			out[n++] = x;
			out[n++] = outward < 0.0f ? y1 : y0;
			out[n++] = outward;
			out[n++] = 0.0f;
		}

		return n;
	}

	private static float clamp(float v, float lo, float hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}
