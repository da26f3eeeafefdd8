package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeOutline;
import com.brisarix.client.cosmetics.cape.CapeParticleSystem;
import com.brisarix.client.cosmetics.cape.CapeParticleTrack;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Draws one cape's {@link CapeParticleTrack} as camera-facing, rotated sprite quads in the
 * cape mesh's own space.
 */
public final class CapeParticleTrackPass implements class_11659.class_11660 {

	private CapeParticleTrack track;
	private CapeParticleTrack.State state;
	// sampled particle positions in mesh space
	private final float[] x = new float[256];
	private final float[] y = new float[256];
	private final float[] z = new float[256];
	// scratch output for CapeParticleSystem.spatialPoint
	private final float[] point = new float[3];
	private float detail;
	private boolean gui;
	private int count;

	/**
	 * Samples {@code track} at {@code gameTime} and places its particles on the cape through
	 * the joints, scaled by the outline's length scale. {@code detail} is clamped to 0..1 and
	 * scales each particle's alpha; at 0 nothing is drawn.
	 */
	public void set(CapeParticleTrack track, double gameTime, float[] localToAnchor,
	                CapeOutline outline, float detail, boolean gui) {
		// count is reset first so every early return leaves nothing to draw.
		this.count = 0;
		// NaN and infinities become 0, which disables drawing.
		this.detail = Float.isFinite(detail) ? Math.max(0f, Math.min(1f, detail)) : 0f;
		this.gui = gui;
		if (track == null || this.detail <= 0f || localToAnchor == null) return;
		// The state is kept while the same track instance (by identity) is passed, and replaced
		// when it changes.
		if (this.track != track) {
			this.track = track;
			this.state = track.newState();
		}
		track.sample(gameTime, state);
		float lengthScale = outline == null ? 1f : outline.lengthScale();
		for (int i = 0; i < state.count(); i++) {
			CapeParticleSystem.spatialPoint(localToAnchor, lengthScale,
					state.x(i), state.y(i), state.z(i), point);
			x[i] = point[0];
			y[i] = point[1];
			z[i] = point[2];
		}
		// count is published only after every position is written.
		this.count = state.count();
	}

	public boolean active() {
		return count > 0;
	}

	public int count() {
		return count;
	}

	@Override
	public void render(class_4587.class_4665 entry, class_4588 consumer) {
		if (!active()) return;
		// aim at the camera: the camera's right and up in mesh space, read from the draw
		// matrix's normalized first two columns
		Matrix4f m = entry.method_23761();
		float rl = (float) Math.sqrt(m.m00() * m.m00() + m.m10() * m.m10() + m.m20() * m.m20());
		float ul = (float) Math.sqrt(m.m01() * m.m01() + m.m11() * m.m11() + m.m21() * m.m21());
		// A degenerate matrix draws nothing this frame; there is no fallback basis.
		if (rl <= 1e-6f || ul <= 1e-6f) return;
		float rx = -m.m00() / rl, ry = -m.m10() / rl, rz = m.m20() / rl;
		float ux = -m.m01() / ul, uy = -m.m11() / ul, uz = m.m21() / ul;
		float vsign = gui && uy < 0f ? -1f : 1f;
		ux *= vsign; uy *= vsign; uz *= vsign;

		for (int i = 0; i < count; i++) {
			int argb = state.color(i);
			// For example, source alpha 200 at detail 0.5 gives 100. With detail at most 1, the
			// byte stays at 255 or below.
			int a = Math.round((argb >>> 24) * detail);
			if (a <= 0) continue;
			int color = (a << 24) | (argb & 0xFFFFFF);
			int frame = state.frame(i);
			// Same cell layout as the wisps: frame % cols is the column and frame / cols is the
			// row.
			float u0 = (float) (frame % track.cols()) / track.cols();
			float v0 = (float) (frame / track.cols()) / track.rows();
			float u1 = u0 + 1f / track.cols();
			float v1 = v0 + 1f / track.rows();
			float co = (float) Math.cos(state.angle(i));
			float si = (float) Math.sin(state.angle(i));
			// emit both windings so the quad shows from either side
			for (int winding = 0; winding < 2; winding++) {
				for (int q = 0; q < 4; q++) {
					// The second winding visits 3, 2, 1, 0, giving the back face.
					int k = winding == 0 ? q : 3 - q;
					float s = k == 0 || k == 3 ? -0.5f : 0.5f;
					float t = k < 2 ? -0.5f : 0.5f;
					float a0 = s * state.width(i);
					float b0 = t * state.height(i);
					// Rotates the sprite's local offset by the particle angle within the camera
					// plane.
					float sx = a0 * co - b0 * si;
					float sy = a0 * si + b0 * co;
					// mesh pixels to model units, with x and y mirrored
					consumer.method_56824(entry,
									-(x[i] + rx * sx + ux * sy) / 16f,
									-(y[i] + ry * sx + uy * sy) / 16f,
									(z[i] + rz * sx + uz * sy) / 16f)
							.method_39415(color)
							.method_22913(k == 0 || k == 3 ? u0 : u1, k < 2 ? v1 : v0)
							.method_22922(class_4608.field_21444)
							.method_60803(15728880)
							.method_60831(entry, 0f, 1f, 0f);
				}
			}
		}
	}
}
