/*
 * Draws a list of mob render states and hand-built baby chickens into this GUI element's own
 * target, using the view and projection matrices the state supplies. If the depth-of-field
 * pipeline compiles and EnergyBackground has a scene texture, that target is then composited over
 * the scene with a custom shader. Otherwise the element is drawn the default way. Element and Near
 * hold the same data, but as separate classes they let two renderer instances coexist, told apart
 * by method_70903 and method_70906. The static disabled and blurs flags are shared by both
 * instances, so a failure seen by one affects the other.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.mixin.SpecialGuiElementRendererAccessor;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_10366;
import net.minecraft.class_10789;
import net.minecraft.class_11231;
import net.minecraft.class_11239;
import net.minecraft.class_11241;
import net.minecraft.class_11246;
import net.minecraft.class_11256;
import net.minecraft.class_11286;
import net.minecraft.class_11659;
import net.minecraft.class_11684;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_8030;
import net.minecraft.class_898;
import net.minecraft.class_9848;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the title screen's mobs and chicks as a GUI element, with depth of field when its shader is available. */
public final class CrowdRenderer<E extends class_11256 & CrowdRenderer.Crowd> extends class_11239<E> {
	/**
	 * What the renderer reads from a state. focus is divided by 25.5 before packing, so focus
	 * values from 0 to 25.5 map onto 0..1.
	 */
	public interface Crowd {
		List<class_10017> mobs();

		List<Chick> chicks();

		Matrix4f view();

		Matrix4f projection();

		float focus();
	}

	/** One baby chicken and its pose for this frame. */
	public record Chick(float x, float y, float z, float yaw, float walkPos, float walkSpeed, float flap, float tilt, int light) {
	}

	/**
	 * x1..y2 give the element's rectangle. Each comp_ method just returns the matching record
	 * component.
	 */
	public record Element(
			List<class_10017> mobs,
			List<Chick> chicks,
			Matrix4f view,
			Matrix4f projection,
			float focus,
			int x1,
			int y1,
			int x2,
			int y2,
			float scale,
			@Nullable class_8030 scissorArea,
			@Nullable class_8030 bounds
	) implements class_11256, Crowd {
		/**
		 * Covers 0,0 to width,height at scale 1 with no scissor area, and computes bounds from
		 * that rectangle.
		 */
		public Element(List<class_10017> mobs, List<Chick> chicks, Matrix4f view, Matrix4f projection, float focus, int width, int height) {
			this(mobs, chicks, view, projection, focus, 0, 0, width, height, 1.0F, null, class_11256.method_71535(0, 0, width, height, null));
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

		@Override
		@Nullable
		public class_8030 comp_4128() {
			return scissorArea;
		}

		@Nullable
		public class_8030 comp_4274() {
			return bounds;
		}
	}

	/** Same as {@link Element}, for the near crowd, which gets a renderer of its own. */
	public record Near(
			List<class_10017> mobs,
			List<Chick> chicks,
			Matrix4f view,
			Matrix4f projection,
			float focus,
			int x1,
			int y1,
			int x2,
			int y2,
			float scale,
			@Nullable class_8030 scissorArea,
			@Nullable class_8030 bounds
	) implements class_11256, Crowd {
		/**
		 * Same defaults as the Element constructor.
		 */
		public Near(List<class_10017> mobs, List<Chick> chicks, Matrix4f view, Matrix4f projection, float focus, int width, int height) {
			this(mobs, chicks, view, projection, focus, 0, 0, width, height, 1.0F, null, class_11256.method_71535(0, 0, width, height, null));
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

		@Override
		@Nullable
		public class_8030 comp_4128() {
			return scissorArea;
		}

		@Nullable
		public class_8030 comp_4274() {
			return bounds;
		}
	}

	private static final class_2960 CHICK_TEXTURE = class_2960.method_60655("brisarix-client", "textures/entity/title_chick.png");

	/** Baby chicken model, built by hand. */
	private static final class_5607 CHICK_MODEL = chickModel();

	/** Composites the rendered crowd over the backdrop scene with depth of field. */
	private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
			.withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_crowd"))
			.withVertexShader(class_2960.method_60656("core/position_tex_color"))
			.withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_crowd"))
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.withSampler("Sampler0")
			.withSampler("Sampler1")
			.withSampler("Sampler2")
			.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
			.withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
			.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
			.build();

	/**
	 * Static, so one failure hides both the near and the far crowd. It is set only through disable
	 * and never cleared.
	 */
	private static boolean disabled;
	/**
	 * Null until the first method_72114 call tries to compile the composite pipeline. After that
	 * it caches the result, so compilation is attempted once.
	 */
	private static @Nullable Boolean blurs;
	private final Class<E> type;
	private final class_898 entities;
	/**
	 * Owned by this renderer and released in close.
	 */
	private final class_11286 projection = new class_11286("Brisarix title crowd");
	/**
	 * One model instance per chick index, kept across frames so each chick's part angles stay
	 * separate. The list only grows.
	 */
	private final List<class_630> chickModels = new ArrayList<>();

	public CrowdRenderer(class_4597.class_4598 vertexConsumers, class_898 entities, Class<E> type) {
		super(vertexConsumers);
		this.entities = entities;
		this.type = type;
	}

	/** Body, legs and wings of a baby chicken on a 16x16 texture. */
	private static class_5607 chickModel() {
		class_5609 data = new class_5609();
		class_5610 root = data.method_32111().method_32117("root", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));
		root.method_32117("body",
				class_5606.method_32108().method_32101(0, 0).method_32097(-2.0F, -2.25F, -0.75F, 4.0F, 4.0F, 4.0F)
						.method_32101(10, 8).method_32097(-1.0F, -0.25F, -1.75F, 2.0F, 1.0F, 1.0F),
				class_5603.method_32090(0.0F, -3.75F, -1.25F));
		root.method_32117("left_leg",
				class_5606.method_32108().method_32101(2, 2).method_32097(-0.5F, 0.0F, 0.0F, 1.0F, 2.0F, 0.0F)
						.method_32101(0, 1).method_32097(-0.5F, 2.0F, -1.0F, 1.0F, 0.0F, 1.0F),
				class_5603.method_32090(1.0F, -2.0F, 0.5F));
		root.method_32117("right_leg",
				class_5606.method_32108().method_32101(0, 2).method_32097(-0.5F, 0.0F, 0.0F, 1.0F, 2.0F, 0.0F)
						.method_32101(0, 0).method_32097(-0.5F, 2.0F, -1.0F, 1.0F, 0.0F, 1.0F),
				class_5603.method_32090(-1.0F, -2.0F, 0.5F));
		root.method_32117("right_wing",
				class_5606.method_32108().method_32101(6, 8).method_32097(0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 2.0F),
				class_5603.method_32090(2.0F, -4.0F, 0.0F));
		root.method_32117("left_wing",
				class_5606.method_32108().method_32101(4, 8).method_32097(-1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 2.0F),
				class_5603.method_32090(-2.0F, -4.0F, 0.0F));
		// The 16x16 size matches the texture coordinates given to the cuboids above.
		return class_5607.method_32110(data, 16, 16);
	}

	@Override
	public Class<E> method_70903() {
		return type;
	}

	/** Submits the mobs and chicks; any failure hides them for the session instead of breaking the menu. */
	protected void method_70905(E state, class_4587 matrices) {
		if (disabled) return;
		class_310 client = class_310.method_1551();
		// Set before any mob is submitted, so every mob and chick in this element uses the state's
		// projection.
		RenderSystem.setProjectionMatrix(projection.method_71123(state.projection()), class_10366.field_54953);
		PerspectiveFigureRenderer.lightFromAbove(client, state.view(), EnergyBackground.CHERRY_SUN);
		class_4587 entityMatrices = new class_4587();
		// The view matrix sits at the base of the stack, so the mob and chick coordinates below
		// are transformed by it.
		entityMatrices.method_34425(state.view());
		class_12075 camera = new class_12075();
		// Identity rotation for the camera passed to each mob.
		camera.field_63081 = new Quaternionf();
		class_11684 dispatcher = client.field_1773.method_72911();
		try {
			for (class_10017 mob : state.mobs()) entities.method_72976(mob, camera, mob.field_53325, mob.field_53326, mob.field_53327, entityMatrices, dispatcher.method_73003());
			for (int i = 0; i < state.chicks().size(); i++) {
				// Appends exactly when the index reaches the list size, creating models only as
				// the chick count grows.
				if (i == chickModels.size()) chickModels.add(CHICK_MODEL.method_32109());
				drawChick(chickModels.get(i).method_32086("root"), state.chicks().get(i), entityMatrices, dispatcher.method_73003());
			}
		} catch (RuntimeException | LinkageError e) {
			disable(e);
		} finally {
			try {
				// Reached after a failure too. A failure here also disables the crowd, so a broken
				// frame is not repeated.
				dispatcher.method_73002();
			} catch (RuntimeException | LinkageError e) {
				disable(e);
			}
		}
	}

	private static void drawChick(class_630 root, Chick chick, class_4587 matrices, class_11659 queue) {
		// The pose is set from scratch every frame
		root.field_3654 = chick.tilt() * 0.017453292F;
		// A wave of walkPos scaled by 1.4 × walkSpeed, so a walkSpeed of 0 keeps both legs
		// straight. The legs take opposite signs.
		float legs = class_3532.method_15362(chick.walkPos() * 0.6662F) * 1.4F * chick.walkSpeed();
		root.method_32086("right_leg").field_3654 = legs;
		root.method_32086("left_leg").field_3654 = -legs;
		root.method_32086("right_wing").field_3674 = chick.flap();
		root.method_32086("left_wing").field_3674 = -chick.flap();
		matrices.method_22903();
		matrices.method_46416(chick.x(), chick.y(), chick.z());
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - chick.yaw()));
		// Flips x and y before the model offset.
		matrices.method_22905(-1.0F, -1.0F, 1.0F);
		// The usual model offset that puts the feet on the ground
		matrices.method_46416(0.0F, -1.501F, 0.0F);
		// Uses the chick's own light value and a fixed 0xF000F0.
		queue.method_73494(root, matrices, class_12249.method_75994(CHICK_TEXTURE), 0xF000F0, class_4608.field_21444, null, false, false, chick.light(), null, 0);
		matrices.method_22909();
	}

	@Override
	protected void method_72114(E state, class_11246 guiRenderState) {
		// The compile is tried only once. An exception is treated like an invalid pipeline, so
		// both fall back to sharp mobs.
		if (blurs == null) {
			try {
				blurs = RenderSystem.getDevice().precompilePipeline(COMPOSITE).isValid();
			} catch (RuntimeException e) {
				BrisarixClient.LOGGER.error("The title crowd's depth of field shader could not be compiled", e);
				blurs = false;
			}
			if (!blurs) BrisarixClient.LOGGER.warn("The title crowd's depth of field is off: its shader failed to compile; the mobs are drawn sharp");
		}
		GpuTextureView scene = EnergyBackground.sceneView();
		// Without the shader or a scene texture, the superclass draws the element normally.
		if (!blurs || scene == null) {
			super.method_72114(state, guiRenderState);
			return;
		}
		// Cast through Object, since the accessor interface is only known to be present at run
		// time.
		SpecialGuiElementRendererAccessor target = (SpecialGuiElementRendererAccessor) (Object) this;
		// The crowd's colour, its depth and the scene are bound in that order. The scene is
		// sampled with linear filtering.
		class_11231 textures = new class_11231(
				target.brisarix$textureView(),
				target.brisarix$depthTextureView(),
				scene,
				RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR),
				RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST),
				RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST)
		);
		Matrix4f lens = state.projection();
		// The shader's parameters travel in the vertex colour: blur strength (full while an old crowd is shown),
		// focus distance, lens scale and horizontal lens offset.
		int parameters = class_9848.method_61324(
				SceneSnap.oldCrowd() != null ? 255 : color(EnergyBackground.dof()),
				color(state.focus() / 25.5F),
				color(1.0F / lens.m11()),
				color(lens.m20() * 0.5F + 0.5F));
		// The composite quad covers the element's rectangle and keeps its scissor area.
		guiRenderState.method_71996(new class_11241(
				COMPOSITE,
				textures,
				state.method_72127(),
				state.comp_4122(),
				state.comp_4123(),
				state.comp_4124(),
				state.comp_4125(),
				0.0F,
				1.0F,
				1.0F,
				0.0F,
				parameters,
				state.comp_4128(),
				null
		));
	}

	/**
	 * Clamps to 0..1 and rounds to a byte. 0.5 gives 127.5, which rounds to 128, and anything
	 * above 1 gives 255.
	 */
	private static int color(float component) {
		return Math.round(class_3532.method_15363(component, 0.0F, 1.0F) * 255.0F);
	}

	/** Whether the mobs have been hidden for this session after a drawing failure. */
	public static boolean disabled() {
		return disabled;
	}

	/** Hides the mobs for the rest of the session, logging only the first cause. */
	public static void disable(Throwable cause) {
		// Later calls return early, so only the first cause is logged.
		if (disabled) return;
		disabled = true;
		BrisarixClient.LOGGER.error("The title screen's mobs failed to draw, likely a conflict with another mod; they're hidden for the rest of this session and the menu carries on", cause);
	}

	@Override
	protected String method_70906() {
		// The name follows the state type, so the near and far renderers stay apart.
		return type == Near.class ? "brisarix_title_crowd_near" : "brisarix_title_crowd";
	}

	@Override
	public void close() {
		super.close();
		// Released after the superclass has closed its own resources.
		this.projection.close();
	}
}
