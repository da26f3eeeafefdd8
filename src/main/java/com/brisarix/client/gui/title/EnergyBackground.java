package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_10789;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5819;
import net.minecraft.class_6367;
import net.minecraft.class_7168;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

/**
 * The animated title-screen backdrop: a full-screen shader scene with a depth-of-field pass,
 * occasional lightning flashes, and a ream of embers rising over it.
 *
 * <p>Rendered straight into the framebuffer through the raw {@link RenderPass} API so the shaders
 * can read a custom uniform buffer and the block atlas. State is created lazily and released on
 * {@link #close()}.
 *
 * <p>If the shader cannot be used, the backdrop falls back to a plain gradient and stays that way
 * for the session.
 */
public final class EnergyBackground implements AutoCloseable {
    /** Skips the shader path when a mod that replaces the renderer is loaded. */
    private static final boolean RENDERER_REPLACED = FabricLoader.getInstance().isModLoaded("vulkanmod")
            || FabricLoader.getInstance().isModLoaded("optifabric");

    /**
     * All four pipelines share the vertex shader, the quad and the vertex format. The three that
     * declare TitleEnergy read the block packed by writeUniforms.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_energy"))
            .withVertexShader(class_2960.method_60655("brisarix-client", "core/title_energy"))
            .withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_energy"))
            .withUniform("TitleEnergy", class_10789.field_60031)
            .withSampler("Sampler0")
            .withoutBlend()
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .build();

    /** The cherry-blossom variant of the scene. */
    private static final RenderPipeline CHERRY_PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_cherry"))
            .withVertexShader(class_2960.method_60655("brisarix-client", "core/title_energy"))
            .withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_cherry"))
            .withUniform("TitleEnergy", class_10789.field_60031)
            .withSampler("Sampler0")
            .withoutBlend()
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * The depth-of-field pass, which reads the finished scene from its own target and writes the
     * blurred result into a second one.
     */
    private static final RenderPipeline DOF_PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_dof"))
            .withVertexShader(class_2960.method_60655("brisarix-client", "core/title_energy"))
            .withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_dof"))
            .withUniform("TitleEnergy", class_10789.field_60031)
            .withSampler("Sampler0")
            .withoutBlend()
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .build();

    /** A plain full-screen copy of the blurred scene onto the main framebuffer. */
    private static final RenderPipeline BLIT_PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("brisarix-client", "pipeline/title_blit"))
            .withVertexShader(class_2960.method_60655("brisarix-client", "core/title_energy"))
            .withFragmentShader(class_2960.method_60655("brisarix-client", "core/title_blit"))
            .withSampler("Sampler0")
            .withoutBlend()
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
            .build();

    /** Depth-of-field strength for the cherry scene. */
    private static final float CHERRY_DOF = 0.15F;

    /** The sun direction the cherry scene is lit by, shared with the figure renderer. */
    static final Vector3f CHERRY_SUN = new Vector3f(0.5F, 0.5F, -0.75F).normalize();

    /** This frame's scene target, before the depth-of-field pass. */
    @Nullable
    private static GpuTextureView sceneView;

    /** The depth-of-field strength used on this frame. */
    private static float dof = 1.0F;

    /** This frame's scene target, before the depth-of-field pass. */
    @Nullable
    static GpuTextureView sceneView() {
        // Static, so it holds the target of whichever instance drew last. It is null before the
        // first shader frame and after close().
        return sceneView;
    }

    /** The depth-of-field strength used on this frame, {@link #CHERRY_DOF} in the cherry scene. */
    static float dof() {
        return dof;
    }

    /**
     * Appends count vec4 slots, so the size calculation repeats table entries the same way
     * writeUniforms writes them.
     */
    private static Std140SizeCalculator vec4s(Std140SizeCalculator size, int count) {
        for (int i = 0; i < count; i++) size.putVec4();
        return size;
    }

    /**
     * The atlas sprites the plasma scene samples, uploaded in this order as the shader's tile table.
     */
    private static final class_2960[] SPRITES = {
            class_2960.method_60656("block/grass_block_top"),
            class_2960.method_60656("block/grass_block_side"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt_path_top"),
            class_2960.method_60656("block/oak_log"),
            class_2960.method_60656("block/oak_log_top"),
            class_2960.method_60656("block/oak_leaves"),
            class_2960.method_60656("block/dark_oak_log"),
            class_2960.method_60656("block/dark_oak_log_top"),
            class_2960.method_60656("block/dark_oak_leaves"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt"),
    };

    /**
     * The atlas sprites the cherry scene samples, in the same slots as {@link #SPRITES}.
     */
    private static final class_2960[] CHERRY_SPRITES = {
            class_2960.method_60656("block/grass_block_top"),
            class_2960.method_60656("block/carrots_stage3"),
            class_2960.method_60656("block/dirt"),
            class_2960.method_60656("block/dirt_path_top"),
            class_2960.method_60656("block/cherry_log"),
            class_2960.method_60656("block/dandelion"),
            class_2960.method_60656("block/cherry_leaves"),
            class_2960.method_60656("block/pink_petals"),
            class_2960.method_60656("block/cherry_planks"),
            class_2960.method_60656("block/short_grass"),
            class_2960.method_60656("block/oak_planks"),
            class_2960.method_60656("block/cobblestone"),
            class_2960.method_60656("block/oak_log"),
            class_2960.method_60656("block/glass"),
            class_2960.method_60656("block/hay_block_side"),
            class_2960.method_60656("block/hay_block_top"),
            class_2960.method_60656("block/grass_block_side_overlay"),
            class_2960.method_60656("block/oak_door_bottom"),
            class_2960.method_60656("block/oak_door_top"),
            class_2960.method_60656("block/poppy"),
            class_2960.method_60656("block/farmland_moist"),
            class_2960.method_60656("block/water_still"),
            class_2960.method_60656("block/wheat_stage7"),
            class_2960.method_60656("block/wheat_stage3"),
            class_2960.method_60656("block/potatoes_stage3"),
    };

    /** Floats in the mob table, packed four to a vec4. */
    private static final int MOBS = 40;

    /** Size of the {@code TitleEnergy} block, laid out with std140 padding in the order it is written. */
    private static final int UBO_SIZE = vec4s(vec4s(vec4s(new Std140SizeCalculator()
            .putFloat().putFloat().putFloat().putFloat()
            .putVec3().putFloat().putFloat().putFloat().putFloat().putVec3().putVec2(),
            SPRITES.length).putFloat().putFloat().putFloat(), MOBS / 4)
            .putFloat().putFloat().putFloat(), 160).get();

    /** The number of embers in the ream; a fixed pool reuses slots and never allocates per frame. */
    private static final int EMBERS = 90;

    /** Flipped on the first failure so a broken backend does not retry (and spam the log) every frame. */
    private static boolean failed;

    private long lastNanos;
    /** Seconds of animation since the menu opened. */
    private float time;

    private final class_5819 random = class_5819.method_43047();
    /**
     * Parallel arrays indexed by ember slot.
     */
    private final float[] emberX = new float[EMBERS];
    private final float[] emberY = new float[EMBERS];
    private final float[] emberSpeed = new float[EMBERS];
    private final float[] emberLife = new float[EMBERS];

    private GpuBuffer quad;
    private GpuBuffer uniforms;
    /** Uniforms for the previous theme's scene while a theme change fades out; created lazily. */
    private GpuBuffer oldUniforms;
    /** The scene before the depth-of-field pass. */
    private class_6367 scene;
    /** The depth-of-field result that is copied to the screen. */
    private class_6367 blurred;

    /** Resolution scale of the scene, lowered in steps toward 0.5 while frames run slow. */
    private float adaptiveScale = 1;
    /** The counters that spot a machine the GPU has stopped keeping up with (see {@link LowEndProbe}). */
    private final LowEndProbe probe = new LowEndProbe();

    /** The timer queries in flight, oldest first; only their answers feed the low-end probe. */
    private final ArrayDeque<GpuQuery> queries = new ArrayDeque<>();
    /**
     * The query opened for this frame, or null when none is.
     */
    @Nullable
    private GpuQuery timing;
    /** Toggled each frame so an idle scene is redrawn only every other frame. */
    private boolean alternate;

    /** Seconds the frames have run over budget, decaying when they do not. */
    private float slowFrames;

    /** Lightning flash in [0, 1], set by each strike and decayed every frame. */
    private float flash;

    /** This frame's motion step in seconds, for surfaces drawn after the backdrop. */
    private float dt;

    /** Random offset chosen per strike, for the shader's lightning layout. */
    private float seed;

    /** Animation time at which the next idle lightning strike fires. */
    private float nextStrike = 12f;

    private boolean embersSeeded;

    /** Whether the cherry blossom theme was active when this backdrop was created. */
    private final boolean cherry = TitleTheme.current() == TitleTheme.CHERRY_BLOSSOM;

    /** Seconds of animation since the menu opened, for figures that share the backdrop's clock. */
    float time() {
        return time;
    }

    /** The current lightning flash strength. */
    float flash() {
        return flash;
    }

    /** Detonate the lightning flash; a no-op in the cherry scene or while the game option turns it off. */
    void strike() {
        // An early return leaves flash and seed unchanged.
        if (cherry || class_310.method_1551().field_1690.method_41784().method_41753()) return;
        flash = 1f;
        seed = random.method_43057() * 100f;
    }

    /** Sends a handful of embers up from a point. */
    void burst(float x, float y, int count) {
        for (int i = 0; i < count; i++) {
            // Slots are picked at random and may repeat, so a burst can overwrite its own embers
            // or any live one. A count of zero or less does nothing.
            int e = random.method_43048(EMBERS);
            emberX[e] = x + (random.method_43057() - 0.5f) * 40f;
            emberY[e] = y - random.method_43057() * 10f;
            emberSpeed[e] = 30f + random.method_43057() * 60f;
            emberLife[e] = 1f;
        }
    }

    void render(class_332 context, int width, int height, float[] camera, float figureX, float figureY,
                float figureZ, float aura, float ring, float speed, float focus, boolean idle,
                float@Nullable[] mobs) {
        long now = System.nanoTime();
        // lastNanos is 0 until the first frame, so that frame advances nothing.
        float frame = lastNanos == 0 ? 0 : (now - lastNanos) / 1_000_000_000f;
        // Only frames between 0 and 0.5 s feed the adaptive scale, so the first frame and long
        // stalls never count as slow rendering.
        if (frame > 0 && frame < 0.5f) adapt(frame);
        // The step is capped at 0.1 s before the speed factor. A 0.3 s hitch at speed 1 therefore
        // moves the animation 0.1 s instead of jumping.
        float dt = Math.min(0.1f, frame) * speed;
        lastNanos = now;
        time += dt;
        // The flash loses 2.2 per second of animation, so a full strike fades in about 0.45 s.
        flash = Math.max(0, flash - dt * 2.2f);
        // while the menu is in use, keep the next strike at least six seconds away
        if (!idle) nextStrike = Math.max(nextStrike, time + 6f);
        else if (time > nextStrike) {
            // Idle strikes come every 10 to 24 s of animation time. The schedule moves on even
            // when strike() returns early.
            nextStrike = time + 10f + random.method_43057() * 14f;
            strike();
        }

        // low-end mode releases the GPU resources and draws the plain gradient
        boolean reduced = LowEndMode.active();
        // close() checks each resource for null, so calling it on every low-end frame releases
        // things once. drawShader recreates them lazily when the mode ends.
        if (reduced) close();
        if (!reduced && drawShader(camera, figureX, figureY, figureZ, aura, ring, focus, idle, mobs)) {
            // Timings are fed only on frames the shader drew.
            measure(frame);
        } else {
            context.method_25296(0, 0, width, height, cherry ? 0xFF7FA6DE : 0xFF120406, cherry ? 0xFFF4D6D8 : 0xFF3A0A0E);
        }
        // Stored so lastDelta() gives later surfaces the same step the embers use.
        this.dt = dt;
        PerspectiveFigureRenderer.sceneSun(cherry ? CHERRY_SUN : null);
        // the embers are drawn over the backdrop
        if (!cherry) drawEmbers(context, width, height, dt);
    }

    /** The motion step the decoration ran on, so the figure stays in step with it on a busy frame. */
    float lastDelta() {
        return dt;
    }

    /**
     * The scene's resolution relative to the framebuffer: capped by a target height, scaled by the
     * adaptive scale, and lowered further while a theme change composites two scenes.
     */
    private float sceneScale(int screenHeight, boolean idle) {
        // For a 2160-pixel-high framebuffer at full adaptive scale, the factor is 1440/2160 ≈ 0.67
        // while idle and 900/2160 ≈ 0.42 in use. During a theme change, the 0.7 factor takes the
        // in-use height to 630. Screens at or below the target height render at the adaptive scale
        // alone.
        float want = idle ? 1440f : 900f;
        float seam = SceneSnap.oldTheme() != null ? 0.7f : 1f;
        return Math.min(1f, want / screenHeight) * adaptiveScale * seam;
    }

    /**
     * Lowers the scene's resolution in steps once frames have run over budget for a while.
     */
    private void adapt(float frame) {
        // Frames slower than 1/45 s (about 22 ms) add their length to the counter, and faster
        // frames drain it by theirs. After 1.2 s of net overrun the scale drops by 0.1, so five
        // such stretches take it from 1.0 to the 0.5 floor.
        slowFrames = frame > 1f / 45f ? slowFrames + frame : Math.max(0f, slowFrames - frame);
        if (slowFrames > 1.2f && adaptiveScale > 0.5f) {
            adaptiveScale = Math.max(0.5f, adaptiveScale - 0.1f);
            slowFrames = 0;
            // The low-end counters start over at the new resolution.
            probe.restart();
        }
    }

    /**
     * Feeds the low-end counters, or restarts them where the reading would be meaningless (long
     * frames, an unfocused window, a theme change in progress).
     */
    private void measure(float frame) {
        OptionalLong value;
        // Finished queries are drained oldest first, stopping at the first without an answer, so
        // samples reach the probe in frame order. Each query is closed once read.
        while (!queries.isEmpty() && (value = queries.peek().getValue()).isPresent()) {
            queries.poll().close();
            probe.sample(value.getAsLong());
        }
        if (frame <= 0 || frame >= 0.5f || !class_310.method_1551().method_1569()
                || SceneSnap.oldTheme() != null) probe.restart();
        else if (LowEndMode.probing() && probe.frame(frame)) LowEndMode.detected();
    }

    /**
     * Starts a GPU timer query for this frame's draws while probing, keeping at most four in flight.
     */
    private void beginTiming() {
        // Once four queries are queued, further frames go untimed instead of piling up more.
        if (!LowEndMode.probing() || queries.size() >= 4
                || class_7168.method_41719().method_74961()) return;
        try {
            // A device that refuses the query throws IllegalStateException. The frame then goes
            // untimed and endTiming does nothing.
            timing = RenderSystem.getDevice().createCommandEncoder()
                    .timerQueryBegin();
        } catch (IllegalStateException unsupported) {
            timing = null;
        }
    }

    /**
     * Ends the query opened for this frame and queues it for measure(); does nothing when none was
     * opened.
     */
    private void endTiming() {
        if (timing == null) return;
        RenderSystem.getDevice().createCommandEncoder().timerQueryEnd(timing);
        queries.add(timing);
        timing = null;
    }

    /**
     * Compiles the backdrop's pipelines ahead of the first title screen; failures are only logged here.
     */
    public static void precompile() {
        // Each pipeline is tried separately so one failure does not stop the rest. drawShader
        // checks validity again before drawing.
        if (RENDERER_REPLACED) return;
        for (RenderPipeline pipeline : new RenderPipeline[]{PIPELINE, CHERRY_PIPELINE, DOF_PIPELINE, BLIT_PIPELINE}) {
            try {
                RenderSystem.getDevice().precompilePipeline(pipeline);
            } catch (RuntimeException e) {
                BrisarixClient.LOGGER.warn("Could not prebuild the title shader {}: {}", pipeline.getLocation(), e.toString());
            }
        }
    }

    /** Packs one frame's worth of {@code TitleEnergy} into {@code buffer} (see {@link #UBO_SIZE}). */
    private void writeUniforms(GpuBuffer buffer, boolean cherryScene, class_1059 atlas,
                              float[] camera, float figureX, float figureY, float figureZ, float aura, float ring,
                              float focus, float@Nullable[] mobs, int sceneWidth, int sceneHeight, float decay) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The write order here must match UBO_SIZE field for field, or every later value lands
            // in the wrong std140 slot. Camera entries 0-5 and 7 go here and entry 6 goes after
            // focus, so the array needs at least eight entries.
            Std140Builder data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putFloat(time)
                    .putFloat(flash)
                    .putFloat(aura)
                    .putFloat(seed)
                    .putVec3(camera[0], camera[1], camera[2])
                    .putFloat(camera[3])
                    .putFloat(camera[4])
                    .putFloat(camera[5])
                    .putFloat(camera[7])
                    .putVec3(figureX, figureY, figureZ)
                    .putVec2(sceneWidth, sceneHeight);
            // each sprite's UV bounds in the atlas
            for (class_2960 id : cherryScene ? CHERRY_SPRITES : SPRITES) {
                // Both sprite tables hold 25 entries, the count UBO_SIZE reserves from
                // SPRITES.length. A table of any other length would shift every field after it.
                class_1058 tile = atlas.method_4608(id);
                data.putVec4(tile.method_4594(), tile.method_4593(), tile.method_4577(), tile.method_4575());
            }
            data.putFloat(focus)
                    .putFloat(camera[6])
                    .putFloat(ring);
            // A vec4 is filled only when all four of its floats are present; otherwise it is
            // zeros. A null array gives ten zero vec4s. With six floats, the first vec4 takes
            // entries 0-3 and the rest are zero.
            for (int i = 0; i < MOBS; i += 4) {
                boolean present = mobs != null && i + 3 < mobs.length;
                data.putVec4(present ? mobs[i] : 0, present ? mobs[i + 1] : 0,
                        present ? mobs[i + 2] : 0, present ? mobs[i + 3] : 0);
            }
            data.putFloat(cherryScene ? CHERRY_DOF : 1)
                    .putFloat(decay)
                    .putFloat(SceneSnap.seed());
            // Four floats are read per step, so the array length is taken to be a multiple of
            // four. UBO_SIZE reserves 160 vec4s (640 floats) for these boxes.
            float[] boxes = ShadowCasters.all();
            for (int i = 0; i < boxes.length; i += 4) {
                data.putVec4(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
            }
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data.get());
        }
    }

    /**
     * Draws the scene, depth-of-field and blit passes through the raw render-pass API so the shaders
     * can receive custom uniforms. Returns {@code false} when the shader path is unavailable; a failure
     * is remembered so it is not re-attempted every frame.
     */
    private boolean drawShader(float[] camera, float figureX, float figureY, float figureZ, float aura, float ring,
                              float focus, boolean idle, float@Nullable[] mobs) {
        // failed is static, so after one failure every backdrop draws the gradient for the rest of
        // the session.
        if (failed || RENDERER_REPLACED) return false;
        try {
            var cherryScene = cherry;
            var scenePipeline = cherryScene ? CHERRY_PIPELINE : PIPELINE;
            // Validate the two pipelines this pass always draws; the device has already logged any compile error.
            if (!RenderSystem.getDevice().precompilePipeline(scenePipeline).isValid()
                    || !RenderSystem.getDevice().precompilePipeline(DOF_PIPELINE).isValid()) {
                failed = true;
                BrisarixClient.LOGGER.warn("Title background shader failed to compile (see the shader error above); using a gradient");
                return false;
            }

            // quad and uniforms are created and released together, so quad alone tells whether
            // both exist.
            if (quad == null) {
                quad = uploadQuad();
                uniforms = RenderSystem.getDevice().createBuffer(() -> "Brisarix title energy UBO",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
            }
            class_310 client = class_310.method_1551();
            class_1059 atlas = client.method_72703().method_73025(class_10725.field_56382);

            class_276 framebuffer = client.method_1522();
            // Width and height both use the factor taken from the screen height, so the aspect
            // ratio is kept. max(1, ...) keeps a target from shrinking to zero pixels.
            int sceneWidth = Math.max(1, Math.round(framebuffer.field_1482 * sceneScale(framebuffer.field_1481, idle)));
            int sceneHeight = Math.max(1, Math.round(framebuffer.field_1481 * sceneScale(framebuffer.field_1481, idle)));
            writeUniforms(uniforms, cherryScene, atlas, camera, figureX, figureY, figureZ,
                    aura, ring, focus, mobs, sceneWidth, sceneHeight, 0f);
            // Published for the figure renderer through dof().
            dof = cherryScene ? CHERRY_DOF : 1f;

            float decay = SceneSnap.decay();
            // Reallocated only when the scene size changes. An idle scene keeps its last image on
            // alternate frames; strike and theme-change frames always redraw.
            boolean fresh = scene == null
                    || scene.field_1482 != sceneWidth || scene.field_1481 != sceneHeight;
            // A size change resizes both targets together. fresh then forces a redraw, because the
            // resized targets hold no valid image.
            if (scene == null) {
                scene = new class_6367("Brisarix title scene",
                        sceneWidth, sceneHeight, false);
                blurred = new class_6367("Brisarix title scene, blurred",
                        sceneWidth, sceneHeight, false);
            } else if (fresh) {
                scene.method_1234(sceneWidth, sceneHeight);
                blurred.method_1234(sceneWidth, sceneHeight);
            }
            // Published each frame for sceneView().
            sceneView = scene.method_71639();
            alternate = !alternate;
            // An idle scene redraws every other frame when it has no flash, no size change and no
            // theme change. On skipped frames the scene and blurred targets keep the last image
            // and only the blit runs. Uniforms are still written every frame.
            boolean redraw = fresh || !idle || flash > 0F || alternate || decay >= 0F;

            RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(
                    VertexFormat.class_5596.field_27382);

            // Timing starts before the first pass and ends after the blit, so a query covers all
            // of this frame's draws.
            beginTiming();
            if (redraw) {
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Brisarix title scene", scene.method_71639(), OptionalInt.empty())) {
                pass.setPipeline(scenePipeline);
                pass.setUniform("TitleEnergy", uniforms);
                pass.bindTexture("Sampler0", atlas.method_71659(), atlas.method_75484());
                pass.setVertexBuffer(0, quad);
                pass.setIndexBuffer(indices.method_68274(6), indices.method_31924());
                pass.drawIndexed(0, 0, 6, 1);
            }

            // During a theme change, draw the previous theme's scene over the same target with its decay.
            TitleTheme old = SceneSnap.oldTheme();
            // This block sits inside the redraw branch opened above, so the previous theme's scene
            // is drawn only on frames that redraw. Any decay of zero or more forces a redraw
            // anyway. Blending is off, so whatever this pass outputs replaces what the current
            // scene's pass wrote.
            if (decay >= 0F && old != null) {
                 boolean oldCherry = old == TitleTheme.CHERRY_BLOSSOM;
                 if (oldUniforms == null) oldUniforms = RenderSystem.getDevice().createBuffer(
                        () -> "Brisarix title energy UBO, old scenery", GpuBuffer.USAGE_UNIFORM
                                | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
                 writeUniforms(oldUniforms, oldCherry, atlas, camera, figureX, figureY, figureZ,
                        aura, ring, focus, mobs, sceneWidth, sceneHeight, Math.max(decay, 0.001F));
                 try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                         .createRenderPass(() -> "Brisarix title scene, old scenery",
                                 scene.method_71639(), OptionalInt.empty())) {
                    pass.setPipeline(oldCherry ? CHERRY_PIPELINE : PIPELINE);
                    pass.setUniform("TitleEnergy", oldUniforms);
                    pass.bindTexture("Sampler0", atlas.method_71659(),
                            atlas.method_75484());
                    pass.setVertexBuffer(0, quad);
                    pass.setIndexBuffer(indices.method_68274(6), indices.method_31924());
                    pass.drawIndexed(0, 0, 6, 1);
                }
            }
            }
            // The depth-of-field pass reads the finished scene, old scenery included, with linear
            // filtering.
            if (redraw) try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Brisarix title depth of field",
                            blurred.method_71639(), OptionalInt.empty())) {
                pass.setPipeline(DOF_PIPELINE);
                pass.setUniform("TitleEnergy", uniforms);
                pass.bindTexture("Sampler0", scene.method_71639(),
                        RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
                pass.setVertexBuffer(0, quad);
                pass.setIndexBuffer(indices.method_68274(6), indices.method_31924());
                pass.drawIndexed(0, 0, 6, 1);
            }
            // The blit writes the main framebuffer with its depth attachment bound, but never
            // tests or writes depth. Linear filtering smooths the upscale when the scene is
            // smaller than the screen.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Brisarix title backdrop", framebuffer.method_71639(),
                            OptionalInt.empty(), framebuffer.method_71640(), OptionalDouble.empty())) {
                pass.setPipeline(BLIT_PIPELINE);
                pass.bindTexture("Sampler0", blurred.method_71639(),
                        RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
                pass.setVertexBuffer(0, quad);
                pass.setIndexBuffer(indices.method_68274(6), indices.method_31924());
                pass.drawIndexed(0, 0, 6, 1);
            }
            endTiming();
            return true;
        } catch (RuntimeException e) {
            // Ending the timer here keeps a query begun before the failure from being left open.
            endTiming();
            failed = true;
            BrisarixClient.LOGGER.error("Title background shader failed; using a gradient", e);
            return false;
        }
    }

    /** Uploads the full-screen quad the shaders draw on. */
    private static GpuBuffer uploadQuad() {
        // The allocator is sized for exactly the four vertices below.
        try (class_9799 allocator = class_9799.method_72201(class_290.field_1592.getVertexSize() * 4)) {
            class_287 builder = new class_287(allocator, VertexFormat.class_5596.field_27382, class_290.field_1592);
            // Corners at -1 and 1 span the whole target. Six indices draw these four vertices as
            // two triangles.
            builder.method_22912(-1, -1, 0);
            builder.method_22912(1, -1, 0);
            builder.method_22912(1, 1, 0);
            builder.method_22912(-1, 1, 0);
            try (class_9801 data = builder.method_60800()) {
                return RenderSystem.getDevice().createBuffer(() -> "Brisarix title energy quad",
                        GpuBuffer.USAGE_VERTEX, data.method_60818());
            }
        }
    }

    /**
     * Draws the ream of embers rising from the bottom of the screen. Pure flat rectangles
     * (overdraw-cheap).
     */
    private void drawEmbers(class_332 context, int width, int height, float dt) {
        // Seeding waits for the first draw so embers use the real screen size. Each y is then
        // spread over the whole height so the field is not empty at start.
        if (!embersSeeded) {
            embersSeeded = true;
            for (int i = 0; i < EMBERS; i++) {
                respawn(i, width, height);
                emberY[i] = random.method_43057() * height; // start them spread across the field
            }
        }
        for (int i = 0; i < EMBERS; i++) {
            emberY[i] -= emberSpeed[i] * dt;
            emberX[i] += (float) Math.sin(emberY[i] * 0.03f + i) * 8f * dt;
            // Life falls 0.25 per second, so a respawned ember (life 0.6 to 1.0) lasts 2.4 to 4 s
            // unless it leaves the top first.
            emberLife[i] -= dt * 0.25f;
            if (emberY[i] < -4 || emberLife[i] <= 0) respawn(i, width, height);
            // Alpha stays at 220 down to life 2/3 and then fades; at life 0.4 it is 132.
            int alpha = (int) (Math.min(1f, emberLife[i] * 1.5f) * 220);
            int x = (int) emberX[i];
            int y = (int) emberY[i];
            // a faint halo around a one- or two-pixel spark
            int size = emberSpeed[i] > 60 ? 2 : 1;
            // The halo uses a quarter of the spark's alpha. Alpha is at most 220, so it fits the
            // top byte.
            context.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, (alpha / 4) << 24 | 0xE8323C);
            context.method_25294(x, y, x + size, y + size, alpha << 24 | (emberSpeed[i] > 70 ? 0xFFB070 : 0xFF4A3A));
        }
    }

    /**
     * New embers get a speed of 12 to 52 and a life of 0.6 to 1.0.
     */
    private void respawn(int i, int width, int height) {
        emberX[i] = random.method_43057() * width;
        emberY[i] = height + random.method_43057() * 20f; // rise from just below the bottom edge
        emberSpeed[i] = 12f + random.method_43057() * 40f;
        emberLife[i] = 0.6f + random.method_43057() * 0.4f;
    }

    /**
     * Releases every GPU resource this backdrop holds. Each step checks for null, so it may be
     * called repeatedly, and later frames rebuild what they need.
     */
    @Override
    public void close() {
        // release any timer queries still in flight
        while (!queries.isEmpty()) queries.poll().close();
        if (quad != null) {
            quad.close();
            uniforms.close();
            uniforms = null;
            quad = null;
        }
        if (oldUniforms != null) {
            oldUniforms.close();
            oldUniforms = null;
        }
        // sceneView is cleared along with the targets, so the figure renderer never reads a
        // released one.
        if (this.scene != null) {
            scene.method_1238();
            scene = null;
            sceneView = null;
            blurred.method_1238();
            blurred = null;
        }
    }
}
