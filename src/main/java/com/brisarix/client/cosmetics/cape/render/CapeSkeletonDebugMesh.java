/*
 * Draws a debug view of the cape skeleton into the given buffer. For each of nine joints, render
 * asks the mesh for three surface points: the centre at lateral 0 and the rails at -5 and 5. It
 * draws an axis-aligned cube at each point. Each cube passes through quad and then vertex, which
 * convert mesh pixels to model units with x and y mirrored.
 */
package com.brisarix.client.cosmetics.cape.render;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * Debug visualization of the cape skeleton: nine joint cubes (yellow at the anchor, green to
 * orange along the chain), each with a cyan cube at its left rail edge and a magenta one at
 * its right.
 */
public final class CapeSkeletonDebugMesh implements class_11659.class_11660 {

	private static final float PX = 1f / 16f;
	private static final int ANCHOR = 0xFFFFE000, LEFT_EDGE = 0xFF00FFFF, RIGHT_EDGE = 0xFFFF00FF,
			JOINT_TOP = 0xFF30FF30, JOINT_BOTTOM = 0xFFFF9020;

	private final CapeMesh mesh;
	/**
	 * Scratch output shared by every surfacePoint call; each cube is drawn straight after its
	 * query, before the next call overwrites it.
	 */
	private final float[] point = new float[3];

	public CapeSkeletonDebugMesh(CapeMesh mesh) {
		this.mesh = mesh;
	}

	@Override
	public void render(class_4587.class_4665 entry, class_4588 consumer) {
		float outside = 0.85f;   // clear of the surface
		for (int joint = 0; joint < 9; joint++) {
			// t steps by one eighth per joint, so joint 8 gets exactly JOINT_BOTTOM; joint 0 skips
			// the blend and uses ANCHOR.
			float t = joint / 8f;
			int keel = joint == 0 ? ANCHOR : lerpColor(JOINT_TOP, JOINT_BOTTOM, t);
			mesh.surfacePoint(joint, 0f, outside, point);
			cube(entry, consumer, point, joint == 0 ? 0.7f : 0.4f, keel);
			// Lateral offsets -5 and 5 mark the two rail edges; the same outside offset is used
			// for all three points.
			mesh.surfacePoint(joint, -5f, outside, point);
			cube(entry, consumer, point, 0.3f, LEFT_EDGE);
			mesh.surfacePoint(joint, 5f, outside, point);
			cube(entry, consumer, point, 0.3f, RIGHT_EDGE);
		}
	}

	private static int lerpColor(int from, int to, float t) {
		// Linear per-channel blend truncated toward zero, with alpha forced opaque. For example, t
		// = 0.5 gives red 48 + 207 × 0.5 = 151.5, which becomes 151.
		int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
		int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
		int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/** Six faces around {@code center}, each with its outward normal. */
	private static void cube(class_4587.class_4665 entry, class_4588 consumer,
							 float[] center, float half, int color) {
		float x0 = center[0] - half, x1 = center[0] + half;
		float y0 = center[1] - half, y1 = center[1] + half;
		float z0 = center[2] - half, z1 = center[2] + half;
		// Each face is sent once with one winding, with its normal along the face's axis.
		quad(entry, consumer, color, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);
		quad(entry, consumer, color, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
		quad(entry, consumer, color, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
		quad(entry, consumer, color, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);
		quad(entry, consumer, color, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0);
		quad(entry, consumer, color, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0);
	}

	private static void quad(class_4587.class_4665 entry, class_4588 consumer, int color,
							 float ax, float ay, float az, float bx, float by, float bz,
							 float cx, float cy, float cz, float dx, float dy, float dz,
							 float nx, float ny, float nz) {
		vertex(entry, consumer, color, ax, ay, az, 0, 0, nx, ny, nz);
		vertex(entry, consumer, color, bx, by, bz, 1, 0, nx, ny, nz);
		vertex(entry, consumer, color, cx, cy, cz, 1, 1, nx, ny, nz);
		vertex(entry, consumer, color, dx, dy, dz, 0, 1, nx, ny, nz);
	}

	private static void vertex(class_4587.class_4665 entry, class_4588 consumer, int color,
							   float x, float y, float z, float u, float v, float nx, float ny, float nz) {
		// Negating nx and ny along with x and y keeps each normal pointing outward after the
		// mirror. For example, a mesh x of 16 becomes -1.0 in model units.
		consumer.method_56824(entry, -x * PX, -y * PX, z * PX)
				.method_39415(color).method_22913(u, v)
				.method_22922(class_4608.field_21444)
				.method_60803(15728880)
				.method_60831(entry, -nx, -ny, nz);
	}
}
