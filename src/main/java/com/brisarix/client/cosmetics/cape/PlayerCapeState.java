package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.model.ModelCape;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsState;
import com.brisarix.client.cosmetics.cape.render.CapeGlowPass;
import com.brisarix.client.cosmetics.cape.render.CapeMesh;
import com.brisarix.client.cosmetics.cape.render.CapeModelRenderer;
import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.brisarix.client.cosmetics.cape.render.CapeParticlePass;
import com.brisarix.client.cosmetics.cape.render.CapeParticleTrackPass;
import com.brisarix.client.cosmetics.cape.render.CapeSkeletonDebugMesh;
import com.brisarix.client.cosmetics.cape.render.ElytraGlowPass;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;
import com.brisarix.client.cosmetics.cape.texture.CapeTextureLoader;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.class_2960;

/**
 * Per-wearer cape runtime: the physics body plus its render scratch (mesh buffers, glow-pass,
 * elytra-pass and particle-pass instances).
 */
public final class PlayerCapeState {
    private final UUID wearer;
    private final CapePhysicsState physics = new CapePhysicsState();
    private final CapeMesh mesh = new CapeMesh();
    private CapeModelRenderer modelRenderer;
    private boolean modelActive;
    private CapeSkeletonDebugMesh debugMesh;
    private CapeGlowPass[] glowPasses = new CapeGlowPass[0];
    private int glowCount;
    private ElytraGlowPass[] elytraPasses = new ElytraGlowPass[0]; // two per cape glow pass: left, right
    private boolean drawBase = true;
    private double animationStart = Double.NaN;
    private CapeDefinition cape = CapeDefinition.NONE;
    private class_2960 texture;
    private int entityId = -1;
    private int lastRenderTick;
    private boolean resetLogged;

    // Particle runtime: built lazily, only for particle capes.
    private CapeParticleSystem particles;
    private CapeParticleTrackPass authoredParticles;
    private boolean authoredParticlesActive;
    private CapeParticlePass particlePass;
    private CapeParticlePass wispPass;
    private class_2960 wispTexture;
    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;
    private float lastBodyYaw;
    private boolean particlesActive;
    private boolean wispsActive;
    // Cape-space motion of the last step, written by stepMotion and read by stepParticles.
    private float moveX;
    private float moveY;
    private float moveZ;
    private float yawDelta;
    private float lean;

    // Flipbook reaction values, one forward/side pair per glow layer: stepMotion writes them, addGlow
    // reads them. They are reset whenever the cape changes.
    private double motionSeconds = Double.NaN;
    private float[] reactForward = new float[0];
    private float[] reactSide = new float[0];

    PlayerCapeState(UUID wearer) {
        this.wearer = wearer;
    }

    /**
     * Binds this state to an entity instance and its currently assigned cape. An entity change puts
     * the physics to sleep; an entity or cape change restarts the animation clock and clears the
     * particles, and a cape change also resets the reaction values.
     */
    void bind(int entityId, CapeDefinition cape, class_2960 texture, int renderTick) {
        if (this.entityId != entityId) {
            this.entityId = entityId;
            physics.sleep();
            animationStart = Double.NaN;
            resetParticles();
        }
        // The cape is compared by reference, so an equal but separate definition still counts as a
        // change and resets the clock, particles and reactions.
        if (this.cape != cape) {
            animationStart = Double.NaN;
            resetParticles();
            // A new cape's layer set may differ; reset the reaction slots to zero.
            int layers = cape.glowLayers().size();
            // The arrays are reallocated only when the layer count differs; otherwise they are
            // zeroed in place.
            if (reactForward.length != layers) {
                reactForward = new float[layers];
                reactSide = new float[layers];
            } else {
                Arrays.fill(reactForward, 0f);
                Arrays.fill(reactSide, 0f);
            }
            motionSeconds = Double.NaN; // reset the reaction clock too
        }
        this.cape = cape;
        this.texture = texture;
        // These run on every bind. Per-frame state is cleared, so glows, model and particles must
        // be re-registered after each bind, and the glow passes are reused from slot 0.
        mesh.setOutline(cape.outline());
        mesh.setPlates(cape.plates());
        modelActive = false;
        lastRenderTick = renderTick;
        glowCount = 0;
        drawBase = true;
        particlesActive = false;
        wispsActive = false;
        authoredParticlesActive = false;
    }

    /** Clears the live particles and forgets the last measured position. */
    private void resetParticles() {
        if (particles != null) {
            particles.clear();
        }
        // Only lastX is checked for "no previous sample", so the other last values may stay stale.
        lastX = Double.NaN; // the next step measures no movement
    }

    /**
     * Measures the entity's translation and body turn since the last call in cape space for
     * {@link #stepParticles}, and eases the flipbook reaction values via
     * {@link CapeFlipbookLayer.React#smooth}.
     */
    void stepMotion(double seconds, double x, double y, double z, float bodyYaw, float lean) {
        // Motion is zeroed first, so a call with no previous sample, or a preview call, reports no
        // movement.
        moveX = 0f;
        moveY = 0f;
        moveZ = 0f;
        yawDelta = 0f;
        this.lean = lean;
        // Preview poses carry NaN positions.
        preview = Double.isNaN(x);
        if (!Double.isNaN(x)) {
            if (!Double.isNaN(lastX)) {
                float[] m = CapeParticleSystem.toCapeSpace(x - lastX, y - lastY, z - lastZ, bodyYaw, lean,
                        moveScratch);
                moveX = m[0];
                moveY = m[1];
                moveZ = m[2];
                // Wrapping keeps a turn across ±180 small. For example, 179 to -179 gives a raw
                // -358, which wraps to 2 degrees.
                yawDelta = (float) Math.toRadians(wrapDegrees(bodyYaw - lastBodyYaw));
            }
            lastX = x;
            lastY = y;
            lastZ = z;
            lastBodyYaw = bodyYaw;
        }
        // The first sample after a reset, or a clock that went backwards, gives dt ≤ 0. Forward
        // and side then become 0.
        float dt = Double.isNaN(motionSeconds) ? -1f : (float) (seconds - motionSeconds);
        if (dt == 0f) {
            return; // same clock sample: the reaction values stay put
        }
        motionSeconds = seconds;
        float forward = dt > 0f ? CapeFlipbookLayer.React.forward(moveZ / dt) : 0f;
        float side = dt > 0f ? CapeFlipbookLayer.React.side(moveX / dt) : 0f;
        // A tiny dt can push the rate to infinity or NaN; any non-finite result zeroes both
        // values.
        if (!Float.isFinite(forward) || !Float.isFinite(side)) {
            forward = 0f;
            side = 0f;
        }
        List<CapeGlowLayer> layers = cape.glowLayers();
        // Bounded by both lengths, so a layer list longer than the reaction arrays never indexes
        // past them.
        for (int i = 0; i < reactForward.length && i < layers.size(); i++) {
            CapeFlipbookLayer flipbook = layers.get(i).mapping().flipbook();
            if (flipbook == null || flipbook.react() == null) {
                continue;
            }
            float ease = (float) flipbook.react().ease();
            reactForward[i] = CapeFlipbookLayer.React.smooth(reactForward[i], forward, dt, ease);
            reactSide[i] = CapeFlipbookLayer.React.smooth(reactSide[i], side, dt, ease);
        }
    }

    void stepParticles(double seconds, double squaredDistance, class_2960 wisps, int[] wispSize) {
        CapeHemParticles spec = cape.particles();
        if (spec == null) {
            return; // this cape has no particles
        }
        // When an authored track exists, the built-in system is not stepped this frame, and
        // particlesActive keeps the false set by bind.
        CapeParticleTrack track = wisps == null ? null : CapeTextureLoader.particleTrack(wisps);
        if (track != null) {
            if (authoredParticles == null) {
                authoredParticles = new CapeParticleTrackPass();
            }
            authoredParticles.set(track, seconds, mesh.joints(), cape.outline(),
                    spec.detailAt(squaredDistance), preview);
            authoredParticlesActive = authoredParticles.active();
            wispTexture = wisps;
            return; // an authored track replaces the built-in particle system
        }
        if (particles == null) {
            // The seed comes from the wearer's UUID, so a rebuilt system gets the same seed for
            // the same wearer.
            particles = new CapeParticleSystem(wearer.getMostSignificantBits() ^ wearer.getLeastSignificantBits());
            particlePass = new CapeParticlePass(false);
            wispPass = new CapeParticlePass(true);
        }
        float detail = spec.detailAt(squaredDistance);
        particles.step(seconds, spec, mesh.joints(), cape.outline(),
                moveX, moveY, moveZ, yawDelta, lean, detail);
        // When detail is 0, particles are still stepped but not drawn.
        particlesActive = detail > 0f && particles.count() > 0;
        if (particlesActive) {
            particlePass.set(particles, spec);
        }
        wispTexture = spec.flame() == null ? null : wisps;
        wispsActive = particlesActive && wispTexture != null;
        if (wispsActive) {
            CapeHemParticles.Flame flame = spec.flame();
            // The aspect is frame height over frame width. A 256×512 sheet with 4 columns and 8
            // rows gives 64/64 = 1.0. A missing or zero size falls back to 1.
            float aspect = wispSize != null && wispSize[0] > 0 && wispSize[1] > 0
                    ? (float) wispSize[1] / flame.rows() / ((float) wispSize[0] / flame.cols()) : 1f;
            wispPass.set(particles, spec, aspect, preview);
        }
    }

    /**
     * Scratch buffer for toCapeSpace, so stepMotion does not allocate a new array each call.
     */
    private final float[] moveScratch = new float[3];

    /** Wraps an angle in degrees into [-180, 180). */
    private static float wrapDegrees(float degrees) {
        // % keeps the dividend's sign. For example, 540 gives 180 and becomes -180, while -540
        // gives -180 and stays.
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) {
            wrapped -= 360f;
        } else if (wrapped < -180f) {
            wrapped += 360f;
        }
        return wrapped;
    }

    /**
     * These accessors return null unless the pass was activated since the last bind.
     */
    public CapeParticleTrackPass authoredParticlePass() {
        return authoredParticlesActive ? authoredParticles : null;
    }

    public CapeParticlePass particlePass() {
        return particlesActive ? particlePass : null;
    }

    public CapeParticlePass wispPass() {
        return wispsActive ? wispPass : null;
    }

    public class_2960 wispTexture() {
        return wispTexture;
    }

    private UnaryOperator<class_2960> textureLookup;
    private boolean preview;

    void bindTextureLookup(UnaryOperator<class_2960> resolve) {
        this.textureLookup = resolve;
    }

    void bindModel(UnaryOperator<class_2960> resolve) {
        ModelCape model = cape.model();
        if (model == null) {
            mesh.setModelLags(false);
            return;
        }
        if (modelRenderer == null) {
            modelRenderer = new CapeModelRenderer(mesh);
        }
        modelRenderer.bind(model.model());
        for (int i = 0; i < model.textures().size(); i++) {
            modelRenderer.setTexture(i, resolve.apply(model.textures().get(i)));
        }
        // The model is used only once the renderer reports ready; until then model() returns null
        // and model lag stays off.
        modelActive = modelRenderer.ready();
        mesh.setModelLags(modelActive && model.model().lags());
    }

    public CapeModelRenderer model() {
        return modelActive ? modelRenderer : null;
    }

    /**
     * Registers one glow layer for the current frame. Passes live across frames so they are not
     * allocated per frame; parallax layers are skipped when shaders or their surface are not ready.
     */
    void addGlow(class_2960 texture, float intensity, CapeLayerMapping mapping, double seconds, float detail) {
        addGlow(texture, intensity, mapping, seconds, detail, false);
    }

    void addGlow(class_2960 texture, float intensity, CapeLayerMapping mapping, double seconds, float detail,
            boolean lit) {
        addGlow(texture, intensity, mapping, seconds, detail, null, null, 0, lit);
    }

    void addGlow(class_2960 texture, float intensity, CapeLayerMapping mapping, double seconds, float detail,
            CapeReveal reveal, CapeRevealMask revealMask, double animationElapsed) {
        addGlow(texture, intensity, mapping, seconds, detail, reveal, revealMask, animationElapsed, false);
    }

    private void addGlow(class_2960 texture, float intensity, CapeLayerMapping mapping, double seconds, float detail,
            CapeReveal reveal, CapeRevealMask revealMask, double animationElapsed, boolean lit) {
        // Shaders are checked first, so prepareSurface is never called without them.
        if (mapping.isParallax() && !CapeManager.get().shadersAvailable()) {
            return; // no shaders: parallax layers are not drawn
        }
        if (mapping.isParallax() && !CapeParallaxRenderer.prepareSurface(texture, seconds)) {
            return; // parallax surface not ready yet
        }
        // The array grows by one only when every slot is in use. Passes are kept across frames and
        // are tied to this mesh.
        if (glowCount == glowPasses.length) {
            glowPasses = Arrays.copyOf(glowPasses, glowCount + 1);
            glowPasses[glowCount] = new CapeGlowPass(mesh);
        }
        CapeGlowPass pass = glowPasses[glowCount++];
        pass.set(texture, intensity, mapping, seconds, detail, reveal, revealMask, animationElapsed, lit);
        pass.registerViews(surfaceMinView, surfaceMaxView);
        if (mapping.isParallax()) {
            // Without a bound lookup, tiles resolve through CapeManager's guiTexture.
            pass.parallaxTiles(textureLookup != null ? textureLookup : CapeManager.get()::guiTexture);
        }
        if (mapping.isFlipbook() && mapping.flipbook().react() != null) {
            // layerIndex matches mappings by reference, so a mapping that is not in the cape's own
            // list gets no reaction.
            int layer = layerIndex(mapping);
            if (layer >= 0) {
                pass.react(reactForward[layer], reactSide[layer]);
            }
        }
    }

    // View bounds handed to every glow pass.
    private float surfaceMinView = Float.NaN, surfaceMaxView = Float.NaN;

    void surfaceViews(float minView, float maxView) {
        surfaceMinView = minView;
        surfaceMaxView = maxView;
    }

    /** The glow layer's slot in the cape's layer list — the reaction array index. */
    private int layerIndex(CapeLayerMapping mapping) {
        List<CapeGlowLayer> layers = cape.glowLayers();
        for (int i = 0; i < layers.size() && i < reactForward.length; i++) {
            if (layers.get(i).mapping() == mapping) {
                return i;
            }
        }
        return -1;
    }

    float reactForward(int layer) {
        return reactForward[layer];
    }

    float reactSide(int layer) {
        return reactSide[layer];
    }

    /**
     * Seconds since this state's animation clock started; the clock restarts when unset or when
     * {@code seconds} goes backwards.
     */
    double animationElapsed(double seconds) {
        // Restarting when time goes backwards keeps the elapsed time from ever being negative.
        if (Double.isNaN(animationStart) || seconds < animationStart) {
            animationStart = seconds;
        }
        return seconds - animationStart;
    }

    public boolean drawBase() {
        return drawBase;
    }

    void hideBase() {
        drawBase = false;
    }

    public CapeGlowPass[] glowPasses() {
        return glowPasses;
    }

    /**
     * The elytra pass for glow pass {@code index} on the given wing; slots per glow pass are fixed:
     * [2i] left wing, [2i+1] right wing.
     */
    public ElytraGlowPass elytraPass(int index, boolean left, ElytraWingFace face) {
        // For example, index 2 uses slot 4 for the left wing and slot 5 for the right. Growth
        // fills new slots with even = left. index should be below glowCount; older slots hold
        // passes from earlier frames.
        int slot = index * 2 + (left ? 0 : 1);
        if (slot >= elytraPasses.length) {
            int old = elytraPasses.length;
            elytraPasses = Arrays.copyOf(elytraPasses, (index + 1) * 2);
            for (int i = old; i < elytraPasses.length; i++) {
                elytraPasses[i] = new ElytraGlowPass(i % 2 == 0);
            }
        }
        elytraPasses[slot].set(glowPasses[index], face);
        return elytraPasses[slot];
    }

    public int glowCount() {
        return glowCount;
    }

    public UUID wearer() {
        return wearer;
    }

    public CapeDefinition cape() {
        return cape;
    }

    public class_2960 texture() {
        return texture;
    }

    public CapePhysicsState physics() {
        return physics;
    }

    public CapeMesh mesh() {
        return mesh;
    }

    public CapeSkeletonDebugMesh debugMesh() {
        if (debugMesh == null) {
            debugMesh = new CapeSkeletonDebugMesh(mesh);
        }
        return debugMesh;
    }

    int entityId() {
        return entityId;
    }

    int lastRenderTick() {
        return lastRenderTick;
    }

    /** One-shot latch: true only on the first call. */
    boolean claimResetLog() {
        // Nothing resets this, not even bind, so the log is claimed once per state.
        if (resetLogged) {
            return false;
        }
        resetLogged = true;
        return true;
    }
}
