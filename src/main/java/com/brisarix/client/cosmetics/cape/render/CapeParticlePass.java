package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeHemParticles;
import com.brisarix.client.cosmetics.cape.CapeParticleSystem;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Draws one cape's particles into the layer's buffer: cubes, diamonds for shards and smoke
 * puffs in the default pass, camera-facing flame wisps in the wisp pass. Every quad is emitted
 * with both windings so it shows from either side.
 */
public final class CapeParticlePass implements class_11659.class_11660 {

	/**
	 * Mesh coordinates are in pixels; 16 pixels make one model unit, so 8 mesh pixels become 0.5.
	 */
	private static final float PX = 1f / 16f;

	private final boolean wisps;
	private CapeParticleSystem system;
	private CapeHemParticles spec;
	private float wispAspect = 1f;
	private boolean gui;
	/**
	 * Scratch buffers shared by every shape. quad holds four corners of xyz (12 floats) and is
	 * rebuilt before each quad is emitted.
	 */
	private final float[] corner = new float[3];
	private final float[] quad = new float[12];
	// Camera frame in mesh units, refreshed per dispatch once the draw matrix is known.
	private float rightX = 1f, rightY = 0f, rightZ = 0f;
	/**
	 * The default up is mesh -Y because vertex negates y: mesh y = -1 becomes model y = +1/16.
	 */
	private float upX = 0f, upY = -1f, upZ = 0f;

	/** Wisp variant: draws only the flame particles (kind 4) as camera-facing quads; the
	 *  default pass draws everything else. */
	public CapeParticlePass(boolean wisps) { this.wisps = wisps; }

	public CapeParticlePass() { this(false); }
	public boolean wisps() { return wisps; }

	/** A null {@code system} or {@code spec} makes {@link #render} draw nothing. */
	public void set(CapeParticleSystem system, CapeHemParticles spec) {
		set(system, spec, 1f);
	}

	/** {@code wispAspect} scales the wisp quads' height relative to their width; a
	 *  non-positive or non-finite value falls back to 1. Ignored by the default pass. */
	public void set(CapeParticleSystem system, CapeHemParticles spec, float wispAspect) {
		set(system, spec, wispAspect, false);
	}

	public void set(CapeParticleSystem system, CapeHemParticles spec,
	                float wispAspect, boolean gui) {
		this.gui = gui;
		this.system = system;
		this.spec = spec;
		// NaN fails both tests, so it also falls back to 1.
		this.wispAspect = (wispAspect > 0f && Float.isFinite(wispAspect)) ? wispAspect : 1f;
	}

	@Override
	public void render(class_4587.class_4665 entry, class_4588 consumer) {
		if (system == null || spec == null) return;
		if (wisps) {
			if (spec.flame() != null) {
				// The wisps read the right/up fields, so the basis must be re-aimed before
				// drawing.
				aimPuffs(entry.method_23761());
				drawWisps(entry, consumer, spec.flame());
			}
			return;
		}
		// Only the smoke puffs read the basis in this pass, so it is re-aimed only when smoke is
		// configured.
		if (spec.smoke() != null) aimPuffs(entry.method_23761());
		for (int i = 0; i < system.count(); i++) {
			float alpha = system.alpha(i);
			// Skips anything below about 3/255 opacity.
			if (alpha <= 0.01f) continue;
			int kind = system.kind(i);
			// flame wisps are drawn by the wisp pass
			if (kind == 4) continue;
			if (kind == 3) {
				// smoke: a camera-facing puff
				CapeHemParticles.Smoke smoke = spec.smoke();
				// For example, particle alpha 0.5 × smoke alpha 0.6 = 0.3, and 0.3 × 255 = 76.5
				// rounds to 77. Clamping to 1 keeps the byte at 255 or below.
				int bodyA = Math.round(Math.min(1f, alpha * smoke.alpha()) * 255f);
				if (bodyA <= 0) continue;
				puff(entry, consumer,
						system.x(i), system.y(i), system.z(i),
						system.size(i) / 2f, system.spin(i),
						bodyA, smoke.color() & 0xFFFFFF);
				continue;
			}
			// Kind 1 takes the ember colour, kind 2 the shard colour, and kind 0 or any other kind
			// the dust colour.
			int rgb = kind == 1 ? spec.emberColor() : kind == 2 ? spec.shardColor() : spec.dustColor();
			// blend toward a brighter ember colour while flashing
			float flash = system.flash(i);
			// The OR sets bit 0x20 in each channel of the target. mix clamps each channel at 255
			// only.
			if (flash > 0f) rgb = mix(rgb, spec.emberColor() | 0x202020, flash);
			// Dust tops out at 75% opacity: alpha 1 gives 0.75 × 255 = 191.25, which rounds to
			// 191.
			float max = kind == 0 ? 0.75f : 1f;
			int color = (Math.round(Math.min(1f, alpha * max) * 255f) << 24) | (rgb & 0xFFFFFF);
			float half = system.size(i) / 2f;
			// shards read as small diamonds rather than cubes; everything else a cube
			if (kind == 2) {
				diamond(entry, consumer, system.x(i), system.y(i), system.z(i),
						half, system.spin(i), color);
			} else {
				cube(entry, consumer, system.x(i), system.y(i), system.z(i),
						half, system.spin(i), color);
			}
		}
	}

	/**
	 * Re-aims the camera-facing basis at this frame's camera, read from the draw matrix's
	 * normalized first two columns.
	 */
	private void aimPuffs(Matrix4f m) {
		// (m00, m10, m20) is JOML's row 0, the model-space direction the matrix sends to view x.
		// (m01, m11, m21) does the same for view y.
		float rx = m.m00(), ry = m.m10(), rz = m.m20();
		float ux = m.m01(), uy = m.m11(), uz = m.m21();
		float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
		float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		// The finiteness checks catch NaN or infinite lengths, which would slip past the <= test.
		if (rl <= 1e-6f || ul <= 1e-6f || !Float.isFinite(rl) || !Float.isFinite(ul)) {
			// degenerate draw matrix: fall back to the default basis
			rightX = 1f; rightY = 0f; rightZ = 0f;
			upX = 0f; upY = -1f; upZ = 0f;
			return;
		}
		// Negating x and y undoes vertex's (-x, -y, z) output mapping, so the basis is expressed
		// in mesh space.
		rightX = -rx / rl; rightY = -ry / rl; rightZ = rz / rl;
		upX = -ux / ul; upY = -uy / ul; upZ = uz / ul;
	}

	/** Flame: camera-facing quads sampling the wisp's two neighbouring animation frames,
	 *  cross-faded by framePosition. */
	private void drawWisps(class_4587.class_4665 entry, class_4588 consumer,
	                       CapeHemParticles.Flame flame) {
		// in the GUI the up vector can point the other way; flip it so the flame stays upright
		float vsign = gui && upY < 0f ? -1f : 1f;
		float ux = upX * vsign, uy = upY * vsign, uz = upZ * vsign;
		int rgb = flame.color() & 0xFFFFFF;
		int frames = flame.frames();
		// This is the size of one atlas cell in UV. For example, 4 columns give cw = 0.25.
		float cw = 1f / flame.cols();
		float ch = 1f / flame.rows();
		for (int i = 0; i < system.count(); i++) {
			if (system.kind(i) != 4) continue;
			float alpha = system.alpha(i) * flame.alpha();
			if (alpha <= 0.002f) continue;
			// For example, with 8 frames and position 5.3, frame 5 is drawn at 0.7 of the alpha
			// and frame 6 at 0.3. At 7.6 the next frame clamps to 7, so the last cell is drawn
			// twice and the two alphas add up to the full value.
			float position = system.framePosition(i, frames);
			int k0 = Math.min(frames - 1, (int) position);
			float f = position - k0;
			int k1 = Math.min(frames - 1, k0 + 1);
			float half = system.size(i) / 2f;
			float halfH = half * wispAspect;
			wisp(entry, consumer, system.x(i), system.y(i), system.z(i), half, halfH,
					ux, uy, uz, k0, cw, ch, flame.cols(), alpha * (1f - f), rgb);
			if (f > 0f) {
				wisp(entry, consumer, system.x(i), system.y(i), system.z(i), half, halfH,
						ux, uy, uz, k1, cw, ch, flame.cols(), alpha * f, rgb);
			}
		}
	}

	private void wisp(class_4587.class_4665 entry, class_4588 consumer,
	                  float cx, float cy, float cz, float h, float hh,
	                  float ux, float uy, float uz,
	                  int cell, float cw, float ch, int cols, float alpha, int rgb) {
		int a = Math.round(Math.min(1f, alpha) * 255f);
		if (a <= 0) return;
		int color = (a << 24) | rgb;
		// For example, cell 5 with 4 columns is column 1, row 1, giving u0 = 0.25 and v0 = ch.
		float u0 = (cell % cols) * cw, v0 = (cell / cols) * ch;
		for (int k = 0; k < 4; k++) {
			// Corners run (-h,-hh), (h,-hh), (h,hh), (-h,hh).
			float sx = (k == 0 || k == 3) ? -h : h;   // vertex order 0,1,2,3
			float sy = k < 2 ? -hh : hh;
			quad[k * 3] = cx + rightX * sx + ux * sy;
			quad[k * 3 + 1] = cy + rightY * sx + uy * sy;
			quad[k * 3 + 2] = cz + rightZ * sx + uz * sy;
			quadU[k] = sx < 0 ? u0 : u0 + cw;
			// Corners below the centre along up take the cell's lower v edge (v0 + ch).
			quadV[k] = sy < 0 ? v0 + ch : v0;
		}
		for (int k = 0; k < 4; k++)
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2],
					color, quadU[k], quadV[k]);
		for (int k = 3; k >= 0; k--)   // reverse winding for the back face
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2],
					color, quadU[k], quadV[k]);
	}

	// Unit hexagon for the smoke puffs, laid out in the camera plane by setCorner.
	private static final int PUFF_POINTS = 6;
	/**
	 * Cos and sin of 0°, 60°, …, 300°, computed once for all puffs.
	 */
	private static final float[] PUFF_COS = new float[PUFF_POINTS];
	private static final float[] PUFF_SIN = new float[PUFF_POINTS];
	static {
		for (int k = 0; k < PUFF_POINTS; k++) {
			double a = 2 * Math.PI * k / PUFF_POINTS;
			PUFF_COS[k] = (float) Math.cos(a);
			PUFF_SIN[k] = (float) Math.sin(a);
		}
	}
	// Radius of the inner ring relative to the puff radius, and its alpha relative to the centre.
	private static final float PUFF_INNER = 0.5f;
	private static final float PUFF_INNER_ALPHA = 0.7f;
	private final int[] quadColor = new int[4];

	/** A six-sided puff: a centre fan out to the inner ring, then a ring out to a rim that
	 *  fades to zero alpha, all drawn with both windings. */
	private void puff(class_4587.class_4665 entry, class_4588 consumer,
	                  float cx, float cy, float cz, float r, float spin, int a, int rgb) {
		float co = (float) Math.cos(spin), si = (float) Math.sin(spin);
		int centre = (a << 24) | rgb;
		// For example, centre alpha 200 gives an inner alpha of 140.
		int inner = (Math.round(a * PUFF_INNER_ALPHA) << 24) | rgb;
		// Alpha 0, so the outer ring fades out to transparent.
		int rim = rgb;
		// Three quads of centre, k, k+1 and k+2 cover the six inner triangles. The last one
		// reaches k+2 = 6, which setCorner wraps to point 0.
		for (int k = 0; k < PUFF_POINTS; k += 2) {     // centre fan
			setCorner(0, cx, cy, cz, 0f, 0, co, si, centre);
			setCorner(1, cx, cy, cz, r * PUFF_INNER, k, co, si, inner);
			setCorner(2, cx, cy, cz, r * PUFF_INNER, k + 1, co, si, inner);
			setCorner(3, cx, cy, cz, r * PUFF_INNER, k + 2, co, si, inner);
			twoSidedShaded(entry, consumer);
		}
		for (int k = 0; k < PUFF_POINTS; k++) {        // sides: inner→outer, faded rim
			setCorner(0, cx, cy, cz, r * PUFF_INNER, k, co, si, inner);
			setCorner(1, cx, cy, cz, r, k, co, si, rim);
			setCorner(2, cx, cy, cz, r, k + 1, co, si, rim);
			setCorner(3, cx, cy, cz, r * PUFF_INNER, k + 1, co, si, inner);
			twoSidedShaded(entry, consumer);
		}
	}

	private void setCorner(int c, float cx, float cy, float cz, float r, int k,
	                       float co, float si, int color) {
		// The modulo lets k+1 and k+2 wrap back to point 0.
		int p = k % PUFF_POINTS;
		// Rotates the unit hexagon point by spin, then scales it to radius r.
		float a = (PUFF_COS[p] * co - PUFF_SIN[p] * si) * r;
		float b = (PUFF_SIN[p] * co + PUFF_COS[p] * si) * r;
		quad[c * 3] = cx + rightX * a + upX * b;
		quad[c * 3 + 1] = cy + rightY * a + upY * b;
		quad[c * 3 + 2] = cz + rightZ * a + upZ * b;
		quadColor[c] = color;
	}

	/**
	 * Same as twoSided but with a colour per corner, which gives the puff its gradient.
	 */
	private void twoSidedShaded(class_4587.class_4665 entry, class_4588 consumer) {
		for (int k = 0; k < 4; k++)
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2], quadColor[k]);
		for (int k = 3; k >= 0; k--)
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2], quadColor[k]);
	}

	/** A cube spun about the mesh Y axis, each face drawn with both windings. Corner order
	 *  0,1,2,3 per face. */
	private void cube(class_4587.class_4665 entry, class_4588 consumer,
	                  float cx, float cy, float cz, float half, float rot, int color) {
		// Cos and sin are pre-multiplied by half, so x and z come out scaled; y is scaled
		// separately below.
		float c = (float) Math.cos(rot) * half, s = (float) Math.sin(rot) * half;
		for (int face = 0; face < 6; face++) {
			// Faces 0 and 1 sit on -x and +x, faces 2 and 3 on -y and +y, and faces 4 and 5 on -z
			// and +z.
			int axis = face >> 1;
			float sign = (face & 1) == 0 ? -1f : 1f;
			for (int k = 0; k < 4; k++) {
				// corner k of this face on the (d1, d2) grid: standard winding 0,1,2,3
				float d1 = (k == 0 || k == 3) ? -1f : 1f;
				float d2 = k < 2 ? -1f : 1f;
				// local vertex: axis = ±half; the other two axes carry (d1, d2)
				float lx = axis == 0 ? sign : d1;
				// On a y face, x carries d1 and z carries d2.
				float ly = axis == 1 ? sign : (axis == 0 ? d1 : d2);
				float lz = axis == 2 ? sign : d2;
				// scale then spin about the mesh Y axis
				float rx = (lx * c + lz * s);
				float rz = (lz * c - lx * s);
				quad[k * 3] = cx + rx;
				quad[k * 3 + 1] = cy + ly * half;
				quad[k * 3 + 2] = cz + rz;
			}
			twoSided(entry, consumer, color);
		}
	}

	/** A flattened double pyramid spun about the mesh Y axis: each face a triangle sent as a
	 *  quad with a repeated last corner, drawn with both windings. */
	private void diamond(class_4587.class_4665 entry, class_4588 consumer,
	                     float cx, float cy, float cz, float half, float rot, int color) {
		float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
		// For example, half = 1 gives tips 1.6 above and below, an equator 2 wide in x and 0.7
		// deep in z.
		float tall = half * 1.6f, thin = half * 0.35f;
		// two pyramids (top and bottom) sharing the equator ring
		for (int top = -1; top <= 1; top += 2) {
			for (int q = 0; q < 4; q++) {
				quad[0] = cx;
				quad[1] = cy + top * tall;
				quad[2] = cz;
				equator(q, half, thin, c, s);
				quad[3] = cx + corner[0];
				quad[4] = cy;
				quad[5] = cz + corner[2];
				// + binds tighter than &, so this is (q + 1) & 3, which wraps 3 back to 0.
				equator(q + 1 & 3, half, thin, c, s);
				quad[6] = cx + corner[0];
				quad[7] = cy;
				quad[8] = cz + corner[2];
				// degenerate fourth vertex turns the quad into a triangle
				quad[9] = quad[6];
				quad[10] = quad[7];
				quad[11] = quad[8];
				twoSided(entry, consumer, color);
			}
		}
	}

	private void twoSided(class_4587.class_4665 entry, class_4588 consumer, int color) {
		for (int k = 0; k < 4; k++)
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2], color);
		for (int k = 3; k >= 0; k--) // reverse winding for the back face
			vertex(entry, consumer, quad[k * 3], quad[k * 3 + 1], quad[k * 3 + 2], color);
	}

	private void equator(int q, float half, float thin, float c, float s) {
		// Equator points q = 0..3 lie at +x, +z, -x and -z before the spin.
		float lx = q == 0 ? half : q == 2 ? -half : 0f;
		float lz = q == 1 ? thin : q == 3 ? -thin : 0f;
		corner[0] = lx * c + lz * s;
		corner[2] = lz * c - lx * s;
	}

	private static void vertex(class_4587.class_4665 entry, class_4588 consumer,
	                           float x, float y, float z, int color) {
		// Untextured shapes all sample UV (0.5, 0.5).
		vertex(entry, consumer, x, y, z, color, 0.5f, 0.5f);
	}

	private final float[] quadU = new float[4];
	private final float[] quadV = new float[4];

	/** Mesh pixels to model units, with x and y mirrored; full-bright, upward normal. */
	private static void vertex(class_4587.class_4665 entry, class_4588 consumer,
	                           float x, float y, float z, int color, float u, float v) {
		// 15728880 is 0xF000F0, which puts 240 in both light halves.
		consumer.method_56824(entry, -x * PX, -y * PX, z * PX)
				.method_39415(color).method_22913(u, v)
				.method_22922(class_4608.field_21444)
				.method_60803(15728880)
				.method_60831(entry, 0f, 1f, 0f);
	}

	private static int mix(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
		int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
		int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
		// Channels are clamped above only.
		return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, bl);
	}
}
