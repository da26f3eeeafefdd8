/*
 * Projects a 0.6 × 1.8 hitbox, its eye level and a look line from model units into screen points
 * for a preview rectangle. set() must run first, because it caches the yaw and tilt sines and
 * cosines, the scale, the centre and the pivot that project() reuses. boxCorners, eyeCorners and
 * lookLine each write x,y pairs through project(). arrowHead is static and needs no prior state.
 */
package com.brisarix.client.gui.preview;

public final class HitboxPreviewGeometry {
	public static final float WIDTH = 0.6F;
	public static final float HEIGHT = 1.8F;
	public static final float EYE_HEIGHT = 1.62F;
	public static final float LOOK_LENGTH = 2.0F;
	/**
	 * Corner indices use bit 0 for x, bit 1 for y and bit 2 for z, as in boxCorners; each pair
	 * differs in one bit, giving the 12 edges.
	 */
	public static final int[] BOX_EDGES = {
			0, 1, 2, 3,
			4, 5, 6, 7,
			0, 2, 1, 3,
			4, 6, 5, 7,
			0, 4, 1, 5,
			2, 6, 3, 7
	};

	private static final float MODEL_FEET = 1.5F;
	private static final float MODEL_SHIFT = 1.601F;
	private static final float PIVOT = 1.0625F;
	private static final float SCALE_PER_HEIGHT = 0.4564706F;

	private float sin;
	private float cos;
	private float tiltSin;
	private float tiltCos;
	private float scale;
	private float centerX;
	private float bottom;
	private float pivotY;

	/**
	 * A 144 px tall rectangle gives about 65.7 px per model unit.
	 */
	public static float modelScale(float boxHeight) {
		return boxHeight * SCALE_PER_HEIGHT;
	}

	public HitboxPreviewGeometry set(float yawDegrees, float tiltDegrees,
	                                 float left, float top, float right, float bottom) {
		double yaw = Math.toRadians(-yawDegrees);
		double tilt = Math.toRadians(tiltDegrees);
		this.sin = (float) Math.sin(yaw);
		this.cos = (float) Math.cos(yaw);
		this.tiltSin = (float) Math.sin(tilt);
		this.tiltCos = (float) Math.cos(tilt);
		this.scale = modelScale(bottom - top);
		this.centerX = (left + right) / 2.0F;
		this.bottom = bottom;
		// PlayerModelPreview passes the same 1.0625 offset, so the box and the drawn model tilt
		// about the same point.
		this.pivotY = top + PIVOT * scale;
		return this;
	}

	public float scale() {
		return scale;
	}

	/**
	 * Rotates about the vertical axis. screenY works out to bottom - (y + 0.101) * scale, so y = 0
	 * sits slightly above the rectangle's bottom. The tilt then rotates about pivotY using depth.
	 * out needs room at offset and offset+1.
	 */
	public void project(float x, float y, float z, float[] out, int offset) {
		float turnedX = x * cos + z * sin;
		float turnedZ = -x * sin + z * cos;
		float screenY = bottom + (MODEL_FEET - y - MODEL_SHIFT) * scale;
		float depth = -turnedZ * scale;
		out[offset] = centerX + turnedX * scale;
		out[offset + 1] = pivotY + (screenY - pivotY) * tiltCos - depth * tiltSin;
	}

	public void boxCorners(float[] out) {
		float half = WIDTH / 2.0F;
		// out must hold 16 floats.
		for (int i = 0; i < 8; i++) {
			project((i & 1) == 0 ? -half : half,
					(i & 2) == 0 ? 0.0F : HEIGHT,
					(i & 4) == 0 ? -half : half,
					out, i * 2);
		}
	}

	/**
	 * Writes the four eye-level corners in order around the square, so out needs 8 floats.
	 */
	public void eyeCorners(float[] out) {
		float half = WIDTH / 2.0F;
		project(-half, EYE_HEIGHT, -half, out, 0);
		project(half, EYE_HEIGHT, -half, out, 2);
		project(half, EYE_HEIGHT, half, out, 4);
		project(-half, EYE_HEIGHT, half, out, 6);
	}

	public void lookLine(float[] out) {
		project(0.0F, EYE_HEIGHT, 0.0F, out, 0);
		// The look line runs 2 units along negative z from the centre at eye height.
		project(0.0F, EYE_HEIGHT, -LOOK_LENGTH, out, 2);
	}

	/**
	 * Writes two arrow-head strokes at the line's end and returns whether the
	 * line was long enough to draw them.
	 */
	public static boolean arrowHead(float x1, float y1, float x2, float y2, float length, float[] out) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float lineLength = (float) Math.sqrt(dx * dx + dy * dy);
		// A line shorter than the head, including one of zero length, leaves out untouched and
		// avoids dividing by zero.
		if (lineLength < length) {
			return false;
		}
		float bx = -dx / lineLength * length;
		float by = -dy / lineLength * length;
		// These are cos 30° and sin 30°: the backward vector is turned by +30° and -30°, so each
		// of the two strokes starts at the tip.
		float c = 0.866F;
		float s = 0.5F;
		out[0] = x2;
		out[1] = y2;
		out[2] = x2 + bx * c - by * s;
		out[3] = y2 + bx * s + by * c;
		out[4] = x2;
		out[5] = y2;
		out[6] = x2 + bx * c + by * s;
		out[7] = y2 - bx * s + by * c;
		return true;
	}
}
