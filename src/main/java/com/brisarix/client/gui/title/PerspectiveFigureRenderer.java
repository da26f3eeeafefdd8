package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.mixin.DiffuseLightingInvoker;
import com.brisarix.client.mixin.SpecialGuiElementRendererAccessor;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10366;
import net.minecraft.class_10789;
import net.minecraft.class_11231;
import net.minecraft.class_11239;
import net.minecraft.class_11241;
import net.minecraft.class_11246;
import net.minecraft.class_11256;
import net.minecraft.class_11286;
import net.minecraft.class_11684;
import net.minecraft.class_12075;
import net.minecraft.class_2874;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_8030;
import net.minecraft.class_898;
import net.minecraft.class_9848;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws entity render states for the title figure, one at a time, into the GUI. */
public final class PerspectiveFigureRenderer extends class_11239<PerspectiveFigureRenderer.Element> {
	/**
	 * Set once the figure has failed; it then stays hidden for the rest of the session while
	 * the rest of the UI carries on.
	 */
	private static boolean disabled;

	/** Whether {@link #FIGURE} compiled; null until the first frame tries. */
	@Nullable
	private static Boolean figureCompiled;

	/** Whether {@link #OUTLINE} compiled — separate so the figure survives without its outline. */
	private static boolean outlineCompiled;

	/**
	 * Asks the device to build a pipeline up front; a thrown RuntimeException is logged and
	 * counted as not compiled, so a broken shader only hides the figure.
	 */
	private static boolean compiled(RenderPipeline pipeline) {
		try {
			return RenderSystem.getDevice().precompilePipeline(pipeline).isValid();
		} catch (RuntimeException e) {
			BrisarixClient.LOGGER.error("The title screen's {} shader could not be compiled",
					pipeline.getLocation(), e);
			return false;
		}
	}

	/** The projection buffer the figure is drawn with. */
	private final class_11286 projection = new class_11286("Brisarix title figure");

	/** The scene light's direction, or null for a scene with no sun. */
	@Nullable
	private static org.joml.Vector3f sceneSun;

	/**
	 * One figure draw. The x1..y2 rectangle is the GUI area the figure's texture is drawn into;
	 * position, view, projection and cameraRotation place the entity inside it.
	 */
	public record Element(class_10017 renderState, Vector3f position, Matrix4f view, Matrix4f projection, Quaternionf cameraRotation, int x1, int y1, int x2, int y2, float scale,
			@Nullable class_8030 scissorArea, @Nullable class_8030 bounds, float alpha,
			float outline, int outlineColor) implements class_11256 {
		public Element(class_10017 renderState, Vector3f position,
			   Matrix4f view, Matrix4f projection, Quaternionf cameraRotation, int width, int height,
			   float alpha, float outline, int outlineColor) {
			// Fills the rectangle as (0, 0)-(width, height) at scale 1, with no scissor, and
			// derives bounds from that same rectangle.
			this(renderState, position, view, projection, cameraRotation, 0, 0, width, height, 1.0F, null, class_11256.method_71535(0, 0, width, height, null), alpha, outline, outlineColor);
		}

		@Override
		public int comp_4122() {
			return x1;
		}

		@Override
		public int comp_4123() {
			return y1;
		}

		@Override
		public int comp_4124() {
			return x2;
		}

		@Override
		public int comp_4125() {
			return y2;
		}

		public float comp_4133() {
			return scale;
		}

		@Nullable
		@Override
		public class_8030 comp_4128() {
			return scissorArea;
		}

		@Nullable
		public class_8030 comp_4274() {
			return bounds;
		}
	}

	/** Draws the outline rings through the mod's own fragment shader. */
	private static final RenderPipeline OUTLINE = RenderPipeline.builder()
			.withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_outline"))
			.withVertexShader(class_2960.method_60656("core/position_tex_color"))
			.withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_outline"))
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.withSampler("Sampler0")
			.withBlend(BlendFunction.TRANSLUCENT)
			.withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
			.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
			.build();

	/** Draws the figure's texture with premultiplied-alpha blending. */
	private static final RenderPipeline FIGURE = RenderPipeline.builder()
			.withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_figure"))
			.withVertexShader(class_2960.method_60656("core/position_tex_color"))
			.withFragmentShader(class_2960.method_60656("core/position_tex_color"))
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.withSampler("Sampler0")
			.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
			.withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
			.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
			.build();

	private final class_898 entities;

	public PerspectiveFigureRenderer(class_4597.class_4598 vertexConsumers, class_898 entities) {
		super(vertexConsumers);
		this.entities = entities;
	}

	public Class<Element> method_70903() {
		return Element.class;
	}

	@Override
	protected void method_70905(Element element, class_4587 ignored) {
		class_310 client = class_310.method_1551();
		// Every element sets its own projection before drawing, so one figure's perspective never
		// carries over to the next.
		RenderSystem.setProjectionMatrix(projection.method_71123(element.projection()), class_10366.field_54953);

		lightFromAbove(client, element.view());

		// A fresh stack seeded with the element's view; the stack passed in is not used.
		class_4587 matrices = new class_4587();
		matrices.method_34425(element.view());

		class_12075 camera = new class_12075();
		camera.field_63081 = element.cameraRotation();

		class_11684 dispatcher = client.field_1773.method_72911();
		Vector3f at = element.position();
		// Recorded before the disabled check, so ShadowCasters still gets the figure's position
		// after the figure has been hidden.
		if (element.renderState() instanceof class_10042 living) {
			ShadowCasters.figureAt(at, living.field_53446);
		}
		// A failure can land at any depth of the render, so the dispatcher is always flushed.
		if (disabled) {
			return;
		}
		// Any exception or linkage error from the entity render hides the figure for the session
		// instead of escaping into the menu.
		try {
			entities.method_72976(element.renderState(), camera, at.x, at.y, at.z, matrices,
					dispatcher.method_73003());
		} catch (RuntimeException | LinkageError e) {
			disable("drawing", e);
		} finally {
			// The flush runs even after a failed draw so nothing half-queued is left in the
			// dispatcher; a failure here is handled the same way.
			try {
				dispatcher.method_73002();
			} catch (RuntimeException | LinkageError e) {
				disable("drawing", e);
			}
		}
	}

	/** Lights the figure with the scene's sun turned into the figure's view space. */
	static void lightFromAbove(class_310 client, Matrix4f view) {
		lightFromAbove(client, view, sceneSun);
	}

	static void lightFromAbove(class_310 client, Matrix4f view, @Nullable org.joml.Vector3f sun) {
		class_308 lighting = client.field_1773.method_71114();
		// transformDirection ignores the view's translation, so only the sun's direction turns
		// with the camera.
		org.joml.Vector3f light0 = sun == null ? null : view.transformDirection(new org.joml.Vector3f(sun)).normalize();
		// A zero-length sun normalizes to NaN, and isFinite rejects it, so that case falls through
		// to the branches below.
		if (light0 != null && light0.isFinite()) {
			// A fixed fill light, about (0.17, 0.51, 0.85) once normalized.
			org.joml.Vector3f light1 = new org.joml.Vector3f(0.2F, 0.6F, 1.0F).normalize();
			((DiffuseLightingInvoker) lighting).brisarix$updateBuffer(
					class_308.class_11274.field_60025, light0, light1);
		} else if (client.field_1687 == null) {
			// Only outside a world; in-world the shared lighting already holds the world's own lights.
			lighting.method_71036(class_2874.class_12325.field_64380);
		}
		// Runs on every path. With no usable sun inside a world, the buffer is left as the world
		// set it.
		lighting.method_71034(class_308.class_11274.field_60025);
	}

	/** Sets the scene light used by later draws; null for a scene with no sun. */
	static void sceneSun(@Nullable org.joml.Vector3f sun) {
		sceneSun = sun;
	}

	/** Whether the figure is off for the rest of the session (see {@link #disable}). */
	public static boolean disabled() {
		return disabled;
	}

	/**
	 * Hides the figure after a failure, logging why once, so a GUI element does not bring down
	 * the whole menu.
	 */
	public static void disable(String doing, Throwable cause) {
		// Only the first failure is logged; later calls, such as the per-frame shader check, do
		// nothing.
		if (!disabled) {
			disabled = true;
			BrisarixClient.LOGGER.error("The title screen's character failed while {} it,"
					+ " likely a conflict with another mod; it's hidden for the rest of this"
					+ " session and the menu carries on", doing, cause);
		}
	}

	/** Queues the outline rings and then the figure's texture, both faded by the element's alpha. */
	@Override
	protected void method_72114(Element element, class_11246 state) {
		// Both pipelines are tried once, on the first frame, and the results are kept for the
		// session.
		if (figureCompiled == null) {
			figureCompiled = compiled(FIGURE);
			outlineCompiled = compiled(OUTLINE);
		}
		if (!figureCompiled) {
			// Not a per-draw failure — the pipeline is dead, so the figure is gone for the
			// session rather than errored on every frame.
			disable("compiling the shader for", new IllegalStateException(
					"pipeline " + FIGURE.getLocation() + " did not compile"));
			return;
		}
		// The figure's own render target, sampled with NEAREST filtering.
		class_11231 texture = class_11231.method_70900(
				((SpecialGuiElementRendererAccessor) (Object) this).brisarix$textureView(),
				RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST));

		// Outline first, so the figure lands on top of it; it fades along with the figure.
		float outline = class_3532.method_15363(element.outline(), 0f, 1f)
				* class_3532.method_15363(element.alpha(), 0f, 1f);
		// Two rings of offset copies, the outer one fainter.
		if (outline > 0.01F && outlineCompiled) for (int ring = 2; ring >= 1; ring--) {
			// The strength is clamp(outline) times clamp(alpha). For example, 1 × 0.5 gives 0.5,
			// so the inner ring gets alpha 115 and the outer ring 45.
			int color = class_9848.method_61330(
					java.lang.Math.round(outline * (ring == 1 ? 230 : 90)), element.outlineColor());
			// The outer ring is queued first, so the brighter inner ring lands on top of it.
			for (int dx = -ring; dx <= ring; dx += ring) {
				for (int dy = -ring; dy <= ring; dy += ring) {
					// Eight copies per ring at ±ring pixels, covering the 3×3 offsets minus the
					// centre, so 16 in all.
					if (dx == 0 && dy == 0) continue;
					state.method_71996(new class_11241(OUTLINE, texture, element.method_72127(),
							element.comp_4122() + dx, element.comp_4123() + dy,
							element.comp_4124() + dx, element.comp_4125() + dy,
							0.0F, 1.0F, 1.0F, 0.0F, color, element.comp_4128(), null));
				}
			}
		}

		// The figure itself, faded by its alpha.
		int a = java.lang.Math.round(class_3532.method_15363(element.alpha(), 0f, 1f) * 255f);
		// Premultiplied blending needs colour scaled by alpha. All four channels are a, so alpha
		// 0.5 gives 128 in each.
		state.method_71996(new class_11241(FIGURE, texture, element.method_72127(),
				element.comp_4122(), element.comp_4123(),
				element.comp_4124(), element.comp_4125(),
				0.0F, 1.0F, 1.0F, 0.0F,
				class_9848.method_61324(a, a, a, a), element.comp_4128(), null));
	}

	protected String method_70906() {
		return "brisarix_title_figure";
	}

	@Override
	public void close() {
		super.close();
		// Frees the projection buffer this renderer created.
		projection.close();
	}
}
