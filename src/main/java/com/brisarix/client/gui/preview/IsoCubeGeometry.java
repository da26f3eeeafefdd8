package com.brisarix.client.gui.preview;

/**
 * Screen-space geometry for an isometric cube: projected corners plus the
 * edges and faces that are visible from the view.
 */
public final class IsoCubeGeometry {
	public static final float ITEM_SIDE = 0.625F;

	/**
	 * Corner indices are positions in out divided by two; each bottom corner is its top corner
	 * plus 4.
	 */
	public static final int FAR_TOP = 0;
	public static final int LEFT_TOP = 1;
	public static final int NEAR_TOP = 2;
	public static final int RIGHT_TOP = 3;
	public static final int FAR_BOTTOM = 4;
	public static final int LEFT_BOTTOM = 5;
	public static final int NEAR_BOTTOM = 6;
	public static final int RIGHT_BOTTOM = 7;

	/** The visible cube edges, as corner index pairs. */
	public static final int[] VISIBLE_EDGES = {
			FAR_TOP, LEFT_TOP,
			LEFT_TOP, NEAR_TOP,
			NEAR_TOP, RIGHT_TOP,
			RIGHT_TOP, FAR_TOP,
			LEFT_TOP, LEFT_BOTTOM,
			NEAR_TOP, NEAR_BOTTOM,
			RIGHT_TOP, RIGHT_BOTTOM,
			LEFT_BOTTOM, NEAR_BOTTOM,
			NEAR_BOTTOM, RIGHT_BOTTOM
	};

	/** The three visible faces, three corners each. */
	public static final int[] VISIBLE_FACES = {
			LEFT_TOP, FAR_TOP, NEAR_TOP,
			LEFT_TOP, NEAR_TOP, LEFT_BOTTOM,
			NEAR_TOP, RIGHT_TOP, NEAR_BOTTOM
	};

	private static final float SIN_30 = 0.5F;
	private static final float COS_30 = (float) Math.cos(Math.toRadians(30.0));
	/**
	 * Turned 45 degrees, the cube spans half its face diagonal each side of centre: across = side
	 * * 0.707.
	 */
	private static final float HALF_DIAGONAL = (float) Math.sqrt(0.5);

	private IsoCubeGeometry() {
	}

	/**
	 * Projects a cube of the given {@code side}, centred at
	 * ({@code centerX}, {@code centerY}), into eight screen-space corners.
	 *
	 * @param out length 16, corner {@code i} written at {@code [2i]}, {@code [2i+1]}
	 */
	public static void corners(float centerX, float centerY, float side, float[] out) {
		float half = side / 2.0F;
		float across = side * HALF_DIAGONAL;
		// For side 16: half 8, across 11.31, flat 6.93, slope 5.66.
		float flat = half * COS_30;
		float slope = across * SIN_30;

		put(out, FAR_TOP, centerX, centerY - flat - slope);
		put(out, LEFT_TOP, centerX - across, centerY - flat);
		put(out, NEAR_TOP, centerX, centerY - flat + slope);
		put(out, RIGHT_TOP, centerX + across, centerY - flat);
		// FAR_BOTTOM is hidden and appears in neither list, but is still written.
		put(out, FAR_BOTTOM, centerX, centerY + flat - slope);
		put(out, LEFT_BOTTOM, centerX - across, centerY + flat);
		put(out, NEAR_BOTTOM, centerX, centerY + flat + slope);
		put(out, RIGHT_BOTTOM, centerX + across, centerY + flat);
	}

	/** Height of the projected cube: far top to near bottom on screen. */
	public static float projectedHeight(float side) {
		// Must match corners(): NEAR_BOTTOM y minus FAR_TOP y is 2 * (flat + slope), 25.2 for side
		// 16.
		return 2.0F * (side / 2.0F * COS_30 + side * HALF_DIAGONAL * SIN_30);
	}

	private static void put(float[] out, int corner, float x, float y) {
		out[corner * 2] = x;
		out[corner * 2 + 1] = y;
	}
}
