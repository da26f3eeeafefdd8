package com.brisarix.client.gui.preview;

import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_332;

import org.joml.Matrix3x2f;

/** Drawing primitives shared by the preview diagrams. */
public final class PreviewLines {
	/**
	 * Reused by every call; its values are multiplied into the pose at once and not needed
	 * afterward.
	 */
	private static final Matrix3x2f SHAPE = new Matrix3x2f();

	private PreviewLines() {
	}

	/** Stroke width scaled from a thickness setting, never below one pixel. */
	public static float strokeWidth(double thickness) {
		// Thickness 5 gives 3.0 px; thickness 1 gives 0.6, raised to 1.
		return Math.max(1.0F, (float) thickness * 0.6F);
	}

	/**
	 * Fills a straight stroke of the given width between two points.
	 *
	 * @param width stroke width, in pixels
	 */
	public static void segment(class_332 context, float x1, float y1, float x2, float y2,
			float width, int color) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// A near-zero length falls back to the +x direction, drawing a width-sized square instead
		// of dividing by zero.
		float ux = length < 0.0001F ? 1.0F : dx / length;
		float uy = length < 0.0001F ? 0.0F : dy / length;
		float half = width / 2.0F;
		// Extend half the width past each end for square caps.
		float ox = x1 - ux * half + uy * half;
		float oy = y1 - uy * half - ux * half;
		float along = length + width;
		// The second edge is the unit perpendicular scaled to the stroke width.
		parallelogram(context, ox, oy, ux * along, uy * along, -uy * width, ux * width, color);
	}

	/**
	 * Fills a parallelogram from its origin and two edge vectors, swapping the
	 * edges when needed so the fill always faces the viewer.
	 */
	public static void parallelogram(class_332 context, float x, float y,
			float ax, float ay, float bx, float by, int color) {
		// Swapping the edges spans the same area but flips the winding, so the cross product turns
		// positive.
		if (!facesViewer(ax, ay, bx, by)) {
			SHAPE.set(bx, by, ax, ay, x, y);
		} else {
			SHAPE.set(ax, ay, bx, by, x, y);
		}
		context.method_51448().pushMatrix();
		context.method_51448().mul(SHAPE);
		// The unit square, mapped through SHAPE, becomes the parallelogram.
		context.method_25294(0, 0, 1, 1, color);
		context.method_51448().popMatrix();
	}

	/** Draws a sprite mapped onto the parallelogram spanned by two edge vectors. */
	public static void sprite(class_332 context, class_1058 sprite, float x, float y,
			float ax, float ay, float bx, float by, int color) {
		// Edges are not swapped here, so the sprite's u runs along a and v along b.
		SHAPE.set(ax, ay, bx, by, x, y);
		context.method_51448().pushMatrix();
		context.method_51448().mul(SHAPE);
		context.method_52710(class_10799.field_56883, sprite, 0, 0, 1, 1, color);
		context.method_51448().popMatrix();
	}

	/** Whether the cross product of the two edges is positive. */
	public static boolean facesViewer(float ax, float ay, float bx, float by) {
		return ax * by - ay * bx > 0.0F;
	}
}
