package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeGlowLayer;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.CapeSurfaceAtlas;
import com.brisarix.client.cosmetics.cape.texture.CapeHdSurfaceTexture;
import com.brisarix.client.mixin.RenderLayerAccessor;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_12250;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

import org.joml.Matrix4f;

/**
 * Draws parallax capes through a custom core shader. When a mod replaces the render
 * path, or an Iris shader pack is active, the cape takes its baked base sheet instead.
 */
public final class CapeParallaxRenderer {
    /** Whether a mod that replaces the render path is loaded. */
    private static final boolean RENDERER_REPLACED = FabricLoader.getInstance().isModLoaded("vulkanmod")
        || FabricLoader.getInstance().isModLoaded("optifabric");
    /** Whether Iris is loaded; a shader pack is only asked about when it is. */
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");

    /**
     * The parallax pipeline: two-sided, with no blend set here.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder(class_10799.field_60128)
        .withLocation(class_2960.method_60655("brisarix-client", "pipeline/cape_parallax"))
        .withVertexShader(class_2960.method_60655("brisarix-client", "core/cape_parallax"))
        .withFragmentShader(class_2960.method_60655("brisarix-client", "core/cape_parallax"))
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .withSampler("Sampler3")
        .withSampler("Sampler4")
        .withSampler("Sampler5")
        .withCull(false)
        .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
        .build();

    /**
     * Static flags, so each kind of failure is logged once per run.
     */
    private static boolean compileFailureLogged;
    private static boolean irisFailureLogged;
    private static Object irisApi;
    /**
     * Cached after the first successful lookup. While the lookup keeps failing, it is retried on
     * every call.
     */
    private static Method irisPackInUse;

    private CapeParallaxRenderer() {
    }

    /**
     * Whether the parallax shader can be used: no replacing renderer, no active Iris
     * shader pack, and the pipeline compiles. A compile failure is logged once.
     */
    public static boolean available() {
        // Checked before anything else, so no compile is attempted when the render path is
        // replaced.
        if (RENDERER_REPLACED) {
            return false;
        }
        if (IRIS && irisShaderPackInUse()) {
            return false;
        }
        try {
            // precompilePipeline is called on every call to available(). An invalid result falls
            // back to the base sheet.
            if (!RenderSystem.getDevice().precompilePipeline(PIPELINE).isValid()) {
                if (!compileFailureLogged) {
                    compileFailureLogged = true;
                    BrisarixClient.LOGGER.warn("Cape parallax shader failed to compile (see the shader error above); parallax capes show their baked base sheet instead");
                }
                return false;
            }
        } catch (RuntimeException e) {
            // The error is logged only if no compile failure has been logged yet. The flag is set
            // either way.
            if (!compileFailureLogged) {
                BrisarixClient.LOGGER.error("Cape parallax shader could not be compiled", e);
            }
            compileFailureLogged = true;
            return false;
        }
        return true;
    }

    /**
     * Whether an Iris shader pack is active, asked by reflection against Iris's v0 API.
     * Any failure to ask counts as a pack in use.
     */
    private static boolean irisShaderPackInUse() {
        try {
            if (irisPackInUse == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisPackInUse = api.getMethod("isShaderPackInUse");
            }
            // A null result fails the unboxing and is caught, which counts as a pack in use.
            return (Boolean) irisPackInUse.invoke(irisApi);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!irisFailureLogged) {
                irisFailureLogged = true;
                BrisarixClient.LOGGER.warn("Could not ask Iris whether a shader pack is in use; parallax capes show their base sheet: {}", e.toString());
            }
            // Showing the base sheet is the answer whenever Iris cannot be asked.
            return true;
        }
    }

    /**
     * Cache key for one render layer.
     */
    private record Key(CapeParallaxLayer parallax, class_2960 rim,
                       class_2960 tile0, class_2960 tile1, class_2960 tile2,
                       CapeSurfaceAtlas atlas, CapeHdSurfaceTexture hd, boolean wing) {
    }

    /**
     * Animated surface atlases, keyed by the rim texture the layer is built from.
     */
    private static final Map<class_2960, CapeSurfaceAtlas> SURFACES = new HashMap<>();

    /**
     * HD surfaces, keyed the same way.
     */
    private static final Map<class_2960, CapeHdSurfaceTexture> HD_SURFACES = new HashMap<>();

    public static void registerHdSurface(class_2960 rim, CapeHdSurfaceTexture hd) {
        // Replaces any surface already registered for this rim. The surface is part of the layer
        // key, so later lookups get a new layer.
        HD_SURFACES.put(rim, hd);
    }

    public static CapeHdSurfaceTexture hdSurface(class_2960 rim) {
        return HD_SURFACES.get(rim);
    }

    /**
     * The minimum and maximum view of the HD surface behind the cape's first parallax
     * layer, or {@code null} when it has no HD surface or fewer than two views.
     */
    public static float[] surfaceViews(CapeDefinition cape, UnaryOperator<class_2960> live) {
        // Only the first parallax glow layer is considered. Later ones are never reached.
        for (CapeGlowLayer layer : cape.glowLayers()) {
            if (!layer.mapping().isParallax()) {
                continue;
            }
            CapeHdSurfaceTexture hd = HD_SURFACES.get(live.apply(layer.texture()));
            if (hd == null || hd.atlas().views() < 2) {
                return null;
            }
            return new float[] { (float) hd.atlas().minView(), (float) hd.atlas().maxView() };
        }
        return null;
    }

    /**
     * Prepares the HD surface registered for {@code rim}; true when there is none.
     */
    public static boolean prepareSurface(class_2960 rim, double seconds) {
        CapeHdSurfaceTexture hd = HD_SURFACES.get(rim);
        // Returns the HD surface's own result when one is registered.
        return hd == null || hd.prepare(seconds);
    }

    public static void registerSurface(class_2960 rim, CapeSurfaceAtlas atlas) {
        SURFACES.put(rim, atlas);
    }

    public static void unregisterSurface(class_2960 rim) {
        // Clears both the animated and the HD surface for this rim.
        SURFACES.remove(rim);
        HD_SURFACES.remove(rim);
    }

    private static final Function<Key, class_1921> LAYERS = class_156.method_34866(CapeParallaxRenderer::create);

    private static class_1921 create(Key key) {
        CapeParallaxLayer parallax = key.parallax();
        /*
         * Shader parameters, refilled in place each time the transform is read.
         */
        float[] parameters = new float[16];
        class_12250 transform = new class_12250("brisarix_cape_parallax", () -> {
            // The HD surface wins over the animated atlas, and the parallax's own parameters are
            // used only when neither exists.
            if (key.hd() != null) {
                key.hd().shaderParameters(key.wing(), parameters);
                // Both surface paths put the base emissive in slot 13 and -1 in slot 15.
                parameters[13] = (float) parallax.baseEmissive();
                parameters[15] = -1f;
            } else if (key.atlas() == null) {
                parallax.shaderParameters(CapeManager.get().clockSeconds(), parameters);
            } else {
                key.atlas().shaderParameters(CapeManager.get().clockSeconds(), key.wing(), parameters);
                parameters[13] = (float) parallax.baseEmissive();
                parameters[15] = -1f;
            }
            return new Matrix4f().set(parameters);
        });
        class_12247 setup = class_12247.method_75927(PIPELINE)
            .method_75934("Sampler0", key.rim())
            .method_75934("Sampler3", key.tile0())
            .method_75934("Sampler4", key.tile1())
            .method_75934("Sampler5", key.tile2())
            .method_75928()
            .method_75933(transform)
            .method_75938();
        return RenderLayerAccessor.brisarix$of("brisarix_cape_parallax", setup);
    }

    public static class_1921 layer(CapeParallaxLayer parallax, class_2960 rim) {
        return layer(parallax, rim, false);
    }

    /**
     * Resolves up to three tile textures; missing tiles fall back to the rim texture.
     * {@code wing} is passed on to the surface's shader parameters.
     */
    public static class_1921 layer(CapeParallaxLayer parallax, class_2960 rim, boolean wing) {
        // Missing tiles use the rim. With one tile, tile1 and tile2 are both the rim.
        class_2960[] tiles = new class_2960[3];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = i < parallax.tiles().size()
                ? CapeManager.get().guiTexture(parallax.tiles().get(i).texture()) : rim;
        }
        return layer(parallax, rim, tiles[0], tiles[1], tiles[2], wing);
    }

    /** The resolved-texture form, for callers that resolve their own tiles. */
    public static class_1921 layer(CapeParallaxLayer parallax, class_2960 rim,
                                   class_2960 tile0, class_2960 tile1, class_2960 tile2) {
        return layer(parallax, rim, tile0, tile1, tile2, false);
    }

    /** The resolved-texture form with the {@code wing} flag. */
    public static class_1921 layer(CapeParallaxLayer parallax, class_2960 rim,
                                   class_2960 tile0, class_2960 tile1, class_2960 tile2,
                                   boolean wing) {
        // The surfaces are looked up on each call, so registering or unregistering one changes the
        // key.
        return LAYERS.apply(new Key(parallax, rim, tile0, tile1, tile2, SURFACES.get(rim), HD_SURFACES.get(rim), wing));
    }
}
