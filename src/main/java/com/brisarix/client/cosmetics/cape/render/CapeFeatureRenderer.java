/*
 * Draws a cape and its extra layers as a feature of the player model. The cape state comes from
 * the player render state. It is skipped when there is no state, when a state flag is set, or when
 * the chest item has a certain layer. Otherwise the stack is moved onto the body part and its back
 * surface. A model cape then submits its own passes in order; any other cape submits an optional
 * base texture and then its glow passes. Particles go into the batch after the last pass. They use
 * a pose that particleFrame captures into the shared particlePosition and particleNormal fields,
 * so particleFrame must run before submitParticles in the same call.
 */
package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.PlayerCapeState;
import com.brisarix.client.mixin.RenderLayerAccessor;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10201;
import net.minecraft.class_10799;
import net.minecraft.class_11659;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Submits the attached cape, its glow passes and particles as a player feature.
 */
public final class CapeFeatureRenderer extends class_3887<class_10055, class_591> {
    // Solid white texture, used for the debug mesh and the plain particle pass.
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("brisarix-client", "textures/cosmetics/capes/debug/white.png");
    /**
     * Points at the same identifier as DEBUG_TEXTURE; the plain particle pass binds it through the
     * method_76014 layer.
     */
    private static final class_2960 WHITE_TEXTURE = DEBUG_TEXTURE;
    // The cape hangs from the back surface of the body.
    private static final float BACK_SURFACE_Z = 0.125F;

    /**
     * Builds the ordered layer for a texture from the field_56912 pipeline, with that texture
     * bound to Sampler0; glowLayer and the particle passes fall back to it when the additive layer
     * is not available.
     */
    private static final Function<class_2960, class_1921> ORDERED_EYES = class_156.method_34866(texture ->
            RenderLayerAccessor.brisarix$of("brisarix_ordered_eyes", class_12247.method_75927(class_10799.field_56912)
                    .method_75934("Sampler0", texture).method_75938()));
    // The custom additive pipeline is not used under VulkanMod or Iris; those hosts stay on the ordered path.
    private static final boolean ADDITIVE_SUPPORTED = !FabricLoader.getInstance().isModLoaded("vulkanmod")
            && !FabricLoader.getInstance().isModLoaded("iris");
    /**
     * Stays null when ADDITIVE_SUPPORTED is false, and every caller checks for null before using
     * ADDITIVE_EYES. Colour blends as src*alpha + dest, so a 0.5 grey texel at alpha 0.5 adds 0.25
     * to the pixel below. Alpha blends as zero*src + one*dest, which keeps the destination alpha.
     * Depth writes are off, so stacked glow layers do not hide each other.
     */
    private static final RenderPipeline ADDITIVE_EYES_PIPELINE = !ADDITIVE_SUPPORTED ? null : class_10799.method_67887(RenderPipeline.builder(class_10799.field_60127)
            .withLocation(class_2960.method_60655("brisarix-client", "pipeline/additive_eyes"))
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withSampler("Sampler0")
            .withBlend(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE))
            .withDepthWrite(false)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build());
    // Additive emissive eyes: black contributes nothing, white adds at full brightness.
    private static final Function<class_2960, class_1921> ADDITIVE_EYES = class_156.method_34866(texture ->
            RenderLayerAccessor.brisarix$of("brisarix_additive_eyes",
                    class_12247.method_75927(ADDITIVE_EYES_PIPELINE)
                            .method_75934("Sampler0", texture)
                            .method_75938()));

    /**
     * Read only by hasLayer to look up the layers of the chest item's equippable asset.
     */
    private final class_10201 equipmentModels;
    /**
     * Scratch pose written by particleFrame and read by submitParticles later in the same
     * method_4199 call.
     */
    private final Matrix4f particlePosition = new Matrix4f();
    private final Matrix3f particleNormal = new Matrix3f();

    public CapeFeatureRenderer(class_3883<class_10055, class_591> context, class_10201 equipmentModels) {
        super(context);
        this.equipmentModels = equipmentModels;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
        // Null when no cape data is attached to this player's render state.
        PlayerCapeState wearer = state.getData(CapeRenderStateBridge.CAPE);
        // No cape when the state flag is set or the chest item brings its own wings layer.
        if (wearer == null || state.field_53333 || hasLayer(state.field_53418, class_10186.class_10190.field_54127)) {
            return;
        }

        // Both exits below close this with method_22909, so the stack is left balanced for the
        // features drawn after this one.
        matrices.method_22903();
        // When the chest item has a field_54125 layer, the cape and the particle frame are both
        // shifted by (0, -0.053125, 0.06875), because particleFrame reads the stack after this
        // step.
        if (hasLayer(state.field_53418, class_10186.class_10190.field_54125)) {
            matrices.method_46416(0.0F, -0.053125F, 0.06875F);
        }
        // Runs before the body transform, so it can rebuild that transform itself from the current
        // stack; it pops what it pushed and leaves the stack as it found it.
        particleFrame(matrices);
        method_17165().field_3391.method_22703(matrices);
        matrices.method_46416(0.0F, 0.0F, BACK_SURFACE_Z);
        CapeMesh mesh = wearer.mesh();
        // Prepares the shared mesh with the light and the field_21444 overlay before any pass or
        // glow pass draws from it.
        mesh.prepare(light, class_4608.field_21444);
        // A model cape submits its own passes; otherwise the base texture plus glow passes are drawn.
        CapeModelRenderer model = wearer.model();
        if (model != null) {
            model.prepare(state.field_53332);
            for (int i = 0; i < model.passCount(); i++) {
                CapeModelRenderer.Pass pass = model.pass(i);
                // Pass i goes into batch i, so the passes keep their order.
                queue.method_73529(i).method_73483(matrices, pass.renderLayer(), pass);
            }
            // Particles take batch passCount, one past the last model pass.
            submitParticles(matrices, queue, wearer, model.passCount(), particlePosition, particleNormal);
            if (CapeManager.get().isSkeletonDebugEnabled()) {
                queue.method_73483(matrices, class_12249.method_75994(DEBUG_TEXTURE), wearer.debugMesh());
            }
            matrices.method_22909();
            return;
        }
        // A cape without a base texture still draws its glow passes and particles.
        if (wearer.drawBase()) {
            queue.method_73483(matrices, wearer.cape().translucent()
                    ? class_12249.method_76000(wearer.texture())
                    : class_12249.method_75994(wearer.texture()), mesh);
        }
        CapeGlowPass[] glow = wearer.glowPasses();
        // Only the first glowCount entries of the array are drawn.
        for (int i = 0; i < wearer.glowCount(); i++) {
            // Glow passes start at batch 1 so they follow the base draw. With two glow passes they
            // fill batches 1 and 2, and particles go into batch 3.
            queue.method_73529(i + 1).method_73483(matrices, glowLayer(glow[i]), glow[i]);
        }
        submitParticles(matrices, queue, wearer, wearer.glowCount() + 1, particlePosition, particleNormal);
        if (CapeManager.get().isSkeletonDebugEnabled()) {
            queue.method_73483(matrices, class_12249.method_75994(DEBUG_TEXTURE), wearer.debugMesh());
        }
        matrices.method_22909();
    }

    /**
     * Tests in a fixed order: parallax, then lit, then additive (only when the pipeline exists),
     * then the layer-quad mappings, then method_76014. An additive mapping under Iris therefore
     * falls through to the mapping check; if it is not rig, smoke, flame or flipbook it gets
     * method_76014.
     */
    private static class_1921 glowLayer(CapeGlowPass pass) {
        CapeLayerMapping mapping = pass.mapping();
        if (mapping.isParallax()) {
            return CapeParallaxRenderer.layer(mapping.parallax(), pass.texture(),
                    pass.parallaxTile(0), pass.parallaxTile(1), pass.parallaxTile(2));
        }
        if (pass.lit()) {
            return class_12249.method_76000(pass.texture());
        }
        if (mapping.isAdditive() && ADDITIVE_EYES_PIPELINE != null) {
            return ADDITIVE_EYES.apply(pass.texture());
        }
        return mapping.isRig() || mapping.isSmoke() || mapping.isFlame() || mapping.isFlipbook()
                ? ORDERED_EYES.apply(pass.texture())
                : class_12249.method_76014(pass.texture());
    }

    /** Captures the body part's pose at the back surface so particles follow the body. */
    private void particleFrame(class_4587 matrices) {
        // Pivot values are divided by 16, so a pivot y of 24 becomes a translation of 1.5. Only
        // the X rotation field_3654 is applied. Scale is applied only when some axis differs from
        // 1.
        class_630 body = method_17165().field_3391;
        matrices.method_22903();
        matrices.method_46416(body.field_3657 / 16.0F, body.field_3656 / 16.0F, body.field_3655 / 16.0F);
        if (body.field_3654 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationX(body.field_3654));
        }
        if (body.field_37938 != 1.0F || body.field_37939 != 1.0F || body.field_37940 != 1.0F) {
            matrices.method_22905(body.field_37938, body.field_37939, body.field_37940);
        }
        matrices.method_46416(0.0F, 0.0F, BACK_SURFACE_Z);
        // The pose is copied before the pop, which is the only way to keep it once the stack entry
        // is gone.
        particlePosition.set(matrices.method_23760().method_23761());
        particleNormal.set(matrices.method_23760().method_23762());
        matrices.method_22909();
    }

    private static void submitParticles(class_4587 matrices, class_11659 queue, PlayerCapeState wearer,
                                        int batch, Matrix4f position, Matrix3f normal) {
        // Returns before pushing when there are no particle passes, so no stack entry is left
        // open.
        if (wearer.particlePass() == null && wearer.wispPass() == null && wearer.authoredParticlePass() == null) {
            return;
        }
        matrices.method_22903();
        // Replaces the top pose with the captured frame. Particles therefore skip the full body
        // transform applied before the mesh and use only the pivot, X rotation and scale that
        // particleFrame rebuilt.
        matrices.method_23760().method_23761().set(position);
        matrices.method_23760().method_23762().set(normal);
        submitParticlePasses(matrices, queue, wearer, batch);
        matrices.method_22909();
    }

    private static void submitParticlePasses(class_4587 matrices, class_11659 queue,
            PlayerCapeState wearer, int batch) {
        CapeParticleTrackPass track = wearer.authoredParticlePass();
        // The authored track is drawn only when a wisp texture exists, because it binds that
        // texture.
        if (track != null && wearer.wispTexture() != null) {
            queue.method_73529(batch).method_73483(matrices,
                    ORDERED_EYES.apply(wearer.wispTexture()), track);
        }
        CapeParticlePass particles = wearer.particlePass();
        if (particles != null) {
            queue.method_73529(batch).method_73483(matrices,
                    class_12249.method_76014(WHITE_TEXTURE), particles);
        }
        CapeParticlePass wisps = wearer.wispPass();
        if (wisps != null) {
            class_2960 texture = wearer.wispTexture();
            // The three particle kinds share one batch. Wisps use the additive layer when its
            // pipeline was built and the ordered layer otherwise.
            queue.method_73529(batch).method_73483(matrices,
                    ADDITIVE_EYES_PIPELINE != null ? ADDITIVE_EYES.apply(texture) : ORDERED_EYES.apply(texture), wisps);
        }
    }

    /** Whether the stack's equippable asset has a model layer of the given type. */
    private boolean hasLayer(class_1799 stack, class_10186.class_10190 layerType) {
        // Returns false when the stack has no equippable component or the component has no asset
        // id; otherwise it checks whether the model's layer list for that type is non-empty.
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null || equippable.comp_3176().isEmpty()) {
            return false;
        }
        return !equipmentModels.method_64087(equippable.comp_3176().get()).method_63996(layerType).isEmpty();
    }
}
