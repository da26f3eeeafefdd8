package com.brisarix.client.gui.title;

import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * The oriented boxes that cast shadows in the title scene: the figure's six body parts first,
 * followed by the boxes of the scene's other creatures.
 */
public final class ShadowCasters {

	/** How many boxes are uploaded each frame. */
	public static final int BOXES = 40;

	/** The figure's parts, packed first. */
	static final int FIGURE_BOXES = 6;

	/**
	 * Each box takes sixteen floats in the layout box() writes; part() and all() both step through
	 * the arrays by this stride.
	 */
	private static final int FLOATS = 16;

	private static final float[] figure = new float[FIGURE_BOXES * FLOATS];
	private static float[] mobs = new float[0];

	private static final Vector3f at = new Vector3f();
	private static float bodyYaw;

	private ShadowCasters() {
	}

	/** Where the figure stands this frame, and which way. */
	static void figureAt(final Vector3f position, final float yaw) {
		// part() reads this position and yaw, so figureAt must be called before figure() in a
		// frame, or the boxes land where the figure last stood.
		at.set(position);
		bodyYaw = yaw;
	}

	/** Packs the figure's head, body, arms and legs from the model's current pose. */
	public static void figure(final class_572<?> model) {
		part(0, model.field_3398, 0, -4, 0, 4, 4, 4);
		part(1, model.field_3391, 0, 6, 0, 4, 6, 2);
		part(2, model.field_3401, -1, 4, 0, 2, 6, 2);
		part(3, model.field_27433, 1, 4, 0, 2, 6, 2);
		part(4, model.field_3392, 0, 6, 0, 2, 6, 2);
		part(5, model.field_3397, 0, 6, 0, 2, 6, 2);
	}

	private static void part(final int index, final class_630 bone,
			final float ox, final float oy, final float oz,
			final float hx, final float hy, final float hz) {
		box(figure, index * FLOATS, at.x, at.y, at.z, bodyYaw,
				bone.field_3657, bone.field_3656, bone.field_3655,
				bone.field_3654, bone.field_3675, bone.field_3674,
				ox, oy, oz, hx, hy, hz);
	}

	/** The boxes the scene's other creatures cast, as the {@linkplain #box box packing} writes them. */
	static void mobs(final float[] boxes) {
		mobs = boxes;
	}

	/**
	 * Packs one oriented box into sixteen floats: the rotation's three columns with the world
	 * centre in every fourth float, then the half extents in blocks and a trailing one.
	 */
	static void box(final float[] out, final int off,
			final float x, final float y, final float z, final float bodyYaw,
			final float px, final float py, final float pz,
			final float pitch, final float yaw, final float roll,
			final float ox, final float oy, final float oz, final float hx, final float hy, final float hz) {
		final Matrix3f part = new Matrix3f().rotationZYX(roll, yaw, pitch);
		// Pivot and offset are in pixels and come out in blocks. For example, offset (0, 6, 0)
		// with no rotation and a zero pivot gives a centre 0.375 blocks up.
		final Vector3f centre = part.transform(new Vector3f(ox, oy, oz)).add(px, py, pz).div(16.0F);

		// Turns by 180 - bodyYaw about Y, then negates X and Y, taking model space into world
		// space.
		final Matrix3f frame = new Matrix3f().rotationY((float) Math.toRadians(180.0F - bodyYaw)).scale(-1.0F, -1.0F, 1.0F);
		final Vector3f world = frame.transform(new Vector3f(centre.x, centre.y - 1.501F, centre.z)).add(x, y, z);

		// The part's own rotation joins the frame only after the world centre is found, so the
		// centre is not rotated by the part twice.
		frame.mul(part);
		final Vector3f column = new Vector3f();
		for (int c = 0; c < 3; c++) {
			frame.getColumn(c, column);
			out[off + c * 4 + 0] = column.x;
			out[off + c * 4 + 1] = column.y;
			out[off + c * 4 + 2] = column.z;
		}
		out[off + 3] = world.x;
		out[off + 7] = world.y;
		out[off + 11] = world.z;
		// Half extents go from pixels to blocks, so 4 becomes 0.25.
		out[off + 12] = hx / 16.0F;
		out[off + 13] = hy / 16.0F;
		out[off + 14] = hz / 16.0F;
		out[off + 15] = 1.0F;
	}

	/** All boxes for upload, the figure's first, sixteen floats each. */
	static float[] all() {
		final float[] out = new float[BOXES * FLOATS];
		System.arraycopy(figure, 0, out, 0, figure.length);
		// Creature boxes fill only the space left after the figure: 34 boxes or 544 floats when
		// BOXES is 40. Any beyond that are dropped, and an empty array leaves those slots as
		// zeros.
		System.arraycopy(mobs, 0, out, figure.length, Math.min(mobs.length, out.length - figure.length));
		return out;
	}
}
