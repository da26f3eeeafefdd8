package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.external.ExternalCapeFolder;
import com.brisarix.client.cosmetics.cape.physics.CapeMotionSampler;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsController;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsInput;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsMode;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsProfile;
import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.brisarix.client.cosmetics.cape.texture.CapeDamageCycle;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;
import com.brisarix.client.cosmetics.cape.texture.CapeTextureLoader;
import com.brisarix.client.cosmetics.cape.texture.ElytraMask;
import com.brisarix.client.gui.title.TitleCinematic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3532;

public final class CapeManager {
    /**
     * At 20 ticks a second: a wearer unrendered for over 10 ticks (0.5 s) stops stepping physics,
     * and after 200 ticks (10 s) its state is dropped.
     */
    private static final int SLEEP_AFTER_TICKS = 10;
    private static final int EVICT_AFTER_TICKS = 200;
    /**
     * Values above LAYER_VIEW_BASE select a single glow layer by its 1-based position.
     */
    public static final int LAYER_VIEW_ALL = -1;
    public static final int LAYER_VIEW_BASE = 0;
    /**
     * One 8-bit colour step; glow at or below this adds nothing visible.
     */
    private static final float MIN_GLOW = 1.0F / 255.0F;
    private static final CapeManager INSTANCE = new CapeManager();

    private final CapeRegistry registry = new CapeRegistry();
    private final Map<UUID, PlayerCapeState> wearers = new HashMap<>();
    private final CapePhysicsInput input = new CapePhysicsInput();
    private final Set<String> warnedUnknownIds = new HashSet<>();
    private final CapeTextureLoader textures = new CapeTextureLoader();
    /**
     * The default provider equips nobody, so every player resolves to NONE.
     */
    private CapeProvider provider = uuid -> null;
    private BooleanSupplier visible = () -> false;
    private Supplier<CapePhysicsMode> physicsMode = () -> CapePhysicsMode.OFF;
    private BooleanSupplier showSkeleton = () -> false;
    private IntSupplier layerView = () -> LAYER_VIEW_ALL;
    private BooleanSupplier animationPaused = () -> false;
    private BooleanSupplier shaders = () -> false;
    private Path capesFolder;
    private List<CapeDefinition> folderCapes = List.of();
    private List<CapeDefinition> remoteCapes = List.of();
    private CapeAccess access = CapeAccess.LOCKED;
    private String previewCapeId;
    private int tickCounter;
    // model textures resolve to their current animation frame; textures of unknown size yield null
    private final UnaryOperator<class_2960> modelTextures = texture ->
            textures.textureSize(texture) == null ? null : textures.renderTexture(texture, tickCounter);
    private boolean paused;
    private double pausedSeconds;

    private CapeManager() {
    }

    public static CapeManager get() {
        return INSTANCE;
    }

    public CapeRegistry registry() {
        return registry;
    }

    public void setProvider(CapeProvider provider) {
        this.provider = provider == null ? uuid -> null : provider;
    }

    public void bindSettings(BooleanSupplier visible, Supplier<CapePhysicsMode> physicsMode,
            BooleanSupplier showSkeleton) {
        this.visible = visible;
        this.physicsMode = physicsMode;
        this.showSkeleton = showSkeleton;
    }

    /**
     * Debug toggles: which layer to show and whether the cape animation is paused.
     */
    public void bindDebug(IntSupplier layerView, BooleanSupplier animationPaused) {
        this.layerView = layerView;
        this.animationPaused = animationPaused;
    }

    /** whether shader-based capes can render at all on this renderer */
    public void bindShaders(BooleanSupplier available) {
        this.shaders = available == null ? () -> false : available;
    }

    public boolean shadersAvailable() {
        return shaders.getAsBoolean();
    }

    /**
     * the shared cape clock, for anything animating off-entity
     */
    public double clockSeconds() {
        return animationSeconds(class_310.method_1551().method_61966().method_60637(true));
    }

    /** the account's cape access; null means locked */
    public void setAccess(CapeAccess access) {
        this.access = access == null ? CapeAccess.LOCKED : access;
    }

    /** whether cosmetics UI may select a cape */
    public boolean canUse(String capeId) {
        return access.canUse(capeId);
    }

    public CapeAccess access() {
        return access;
    }

    /**
     * Runs a draw with a preview cape id set, so capes render regardless of the visibility
     * toggle. The previous id is restored once the draw ends.
     */
    public void withPreviewCape(String capeId, Runnable draw) {
        // Saving and restoring in finally keeps nested previews correct even if the draw throws.
        String previous = previewCapeId;
        previewCapeId = capeId;
        try {
            draw.run();
        } finally {
            previewCapeId = previous;
        }
    }

    public String previewCapeId() {
        return previewCapeId;
    }

    /** a texture as of the current animation frame */
    public class_2960 guiTexture(class_2960 texture) {
        return textures.renderTexture(texture, tickCounter);
    }

    public ElytraMask elytraMask() {
        return textures.elytraMask();
    }

    public CapeRevealMask revealMask(class_2960 mask) {
        return textures.revealMask(mask);
    }

    public int[] textureSize(class_2960 texture) {
        return textures.textureSize(texture);
    }

    public boolean isSkeletonDebugEnabled() {
        return showSkeleton.getAsBoolean();
    }

    /**
     * The cape this player would actually render, or {@link CapeDefinition#NONE} when there is
     * none. A missing id must fall back here and never crash.
     */
    public CapeDefinition getEquippedCape(UUID player) {
        String id = provider.getEquippedCapeId(player);
        // The NONE id is answered directly so it is never logged as unknown.
        if (id == null || CapeDefinition.NONE.id().equals(id)) {
            return CapeDefinition.NONE;
        }
        CapeDefinition cape = registry.getOrNone(id);
        if (cape.isNone()) {
            // Each unknown id warns only once; the set is never cleared.
            if (warnedUnknownIds.add(id)) {
                BrisarixClient.LOGGER.warn("Unknown cape id '{}' requested; rendering no cape", id);
            }
            return CapeDefinition.NONE;
        }
        // a cape whose texture is missing renders as no cape
        return textures.isMissing(cape) ? CapeDefinition.NONE : cape;
    }

    /**
     * Once per visible player per frame. Advances the cape to the frame time, writes its pose
     * and returns the per-player state the cape layer will draw.
     *
     * @return null when no cape should render
     */
    public PlayerCapeState prepareForRender(class_11890 entity, class_10055 playerState, float tickProgress) {
        // Any non-null preview id, even outside withPreviewCape, bypasses the visibility toggle.
        boolean previewing = previewCapeId != null; // previews ignore the visibility toggle
        if (!visible.getAsBoolean() && !previewing) {
            return null;
        }
        UUID uuid = entity.method_5667();
        CapeDefinition cape = getEquippedCape(uuid);
        if (cape.isNone()) {
            return null;
        }
        PlayerCapeState state = wearers.computeIfAbsent(uuid, PlayerCapeState::new);
        state.bind(entity.method_5628(), cape, textures.renderTexture(cape, tickCounter), tickCounter);

        if (playerState.field_53333) {
            // bound, but motion, physics and particles are not advanced
            return state;
        }

        state.stepMotion(animationSeconds(tickProgress),
                class_3532.method_16436(tickProgress, entity.field_6014, entity.method_23317()),
                class_3532.method_16436(tickProgress, entity.field_6036, entity.method_23318()),
                class_3532.method_16436(tickProgress, entity.field_5969, entity.method_23321()),
                class_3532.method_17821(tickProgress, entity.field_6220, entity.field_6283),
                CapeMotionSampler.lean(entity));
        // model capes resolve their textures per frame; only capes without a model get glow layers
        state.bindModel(modelTextures);
        if (state.model() == null) {
            addGlowLayers(state, cape, playerState.field_53332, tickProgress);
        }
        // && binds tighter than ||, so this reads: a fluttering outline, or any plates, or any
        // model.
        if (cape.outline() != null && cape.outline().flutters()
                || cape.plates() != null || cape.model() != null) {
            state.mesh().setTime(animationSeconds(tickProgress));
        }

        CapePhysicsMode mode = physicsMode.get();
        // Either branch below writes the pose into this array in place.
        float[] joints = state.mesh().joints();
        if (mode.isSimulated()) {
            // An inactive simulation is settled first, so a cape waking from sleep or from
            // physics-off starts at the current motion.
            if (!state.physics().isActive()) {
                // waking from sleep: settle to the current motion instead of resuming a stale pose
                CapePhysicsProfile profile = mode.profile();
                CapeMotionSampler.sample(entity, profile, input);
                input.yawDeltaRad = 0.0F; // a cape opening from rest must not lag a turn
                CapePhysicsController.settle(state.physics(), input, profile);
            }
            state.physics().interpolate(tickProgress, joints);
        } else {
            // physics off: a straight pose from the render state's cape angles
            writeVanillaLikePose(playerState, joints);
            // Sleeping here sends the next simulated frame through the settle path above.
            state.physics().sleep();
        }
        if (cape.particles() != null) {
            // flame wisps draw only when the flame texture is loaded
            CapeHemParticles.Flame flame = cape.particles().flame();
            // A null texture size means the flame texture is not loaded; texture and size are then
            // both passed as null.
            boolean wisps = flame != null && textures.textureSize(flame.texture()) != null;
            state.stepParticles(animationSeconds(tickProgress), playerState.field_53332,
                    wisps ? textures.renderTexture(flame.texture(), tickCounter) : null,
                    wisps ? textures.textureSize(flame.texture()) : null);
        }
        return state;
    }

    /**
     * Additive glow layers over the base. Layers out of range, missing, too dim or filtered by
     * the layer view are skipped; reveal layers draw only with a mask and outside the intact
     * phase.
     */
    private void addGlowLayers(PlayerCapeState state, CapeDefinition cape,
            double distanceToCameraSq, float tickProgress) {
        // View -1 draws the base and every layer, 0 draws only the base, and n > 0 draws only
        // layer n without the base.
        int view = layerView.getAsInt(); // LAYER_VIEW_BASE shows no additive layers either
        if (view > LAYER_VIEW_BASE) {
            state.hideBase(); // a single-layer view hides the base
        }
        if (cape.glowLayers().isEmpty() || view == LAYER_VIEW_BASE) {
            return;
        }
        double seconds = animationSeconds(tickProgress);
        float detail = CapeSmokeLayer.detailAt(distanceToCameraSq);
        // parallax views of the cape surfaces; NaN when there are none
        float[] views = CapeParallaxRenderer.surfaceViews(cape, this::guiTexture);
        // Both angles are NaN when the cape has no parallax surfaces.
        state.surfaceViews(views == null ? Float.NaN : views[0], views == null ? Float.NaN : views[1]);
        int layerIndex = 0;
        for (CapeGlowLayer layer : cape.glowLayers()) {
            // The index is counted before any filtering, so layer numbers match list positions
            // even when earlier layers are skipped.
            layerIndex++;
            if (view > LAYER_VIEW_ALL && view != layerIndex) {
                continue;
            }
            // Squared distances avoid a square root, and the cast computes the product in double.
            // For example, maxDistance 64 compares against 4096.
            if (distanceToCameraSq > (double) layer.maxDistance() * layer.maxDistance()
                    || textures.isMissing(layer)) {
                continue;
            }
            float intensity = layer.pulse().intensity(seconds) * layer.mapping().strength(seconds);
            if (intensity <= MIN_GLOW) {
                continue; // a fully-dark phase skips the layer instead of adding black
            }
            CapeReveal reveal = layer.reveal();
            if (reveal == null) {
                state.addGlow(textures.renderTexture(layer.texture(), tickCounter), intensity, layer.mapping(),
                        seconds, detail, layer.lit());
                continue;
            }
            CapeRevealMask revealMask = textures.revealMask(reveal.mask());
            double elapsed = state.animationElapsed(seconds);
            // reveal layers need their mask and draw only once the cycle leaves the intact phase
            if (revealMask != null && reveal.cycle().phase(elapsed) != CapeDamageCycle.Phase.INTACT) {
                state.addGlow(textures.renderTexture(layer.texture(), tickCounter), intensity, layer.mapping(),
                        seconds, detail, reveal, revealMask, elapsed);
            }
        }
    }

    /**
     * The cape animation clock in seconds; while animationPaused is set it holds the time at
     * which the pause began.
     */
    private double animationSeconds(float tickProgress) {
        // The first call after animationPaused turns on latches the time, and later calls return
        // it until the flag clears. For example, tickCounter 100 and tickProgress 0.5 latch (100 +
        // 0.5) / 20 = 5.025 s. Since this is called several times per frame, the first caller
        // fixes the held value.
        boolean stop = animationPaused.getAsBoolean();
        if (stop && !paused) {
            pausedSeconds = (tickCounter + tickProgress) / 20.0;
        }
        paused = stop;
        return stop ? pausedSeconds : (tickCounter + tickProgress) / 20.0;
    }

    /**
     * Straight pose from the render state's vanilla cape angles, used when physics is off.
     */
    private static void writeVanillaLikePose(class_10055 playerState, float[] joints) {
        // Pitch is clamped to 5..100 degrees and sideways swing to ±10 degrees, then converted
        // with π/180. For example, 6 + 20 / 2 + 0 = 16° ≈ 0.279 rad.
        float pitchDeg = 6.0F + playerState.field_53537 / 2.0F + playerState.field_53536;
        pitchDeg = class_3532.method_15363(pitchDeg, 5.0F, 100.0F);
        float sideDeg = class_3532.method_15363(playerState.field_53538 / 2.0F, -10.0F, 10.0F);
        CapeSkeleton.writeStraightPose(joints,
                pitchDeg * 0.017453292F,
                sideDeg * 0.017453292F);
    }

    /**
     * Advances the cape clock and steps physics for recently rendered wearers; wearers not
     * rendered for a while are evicted.
     */
    public void tick(class_310 client) {
        // Without a world every wearer is dropped, but the clock still ticks so textures drawn
        // outside a world keep animating.
        if (client.field_1687 == null) {
            clear();
            advanceTextures();
            return;
        }
        // While this holds, the clock, textures and physics all stay frozen.
        if (client.method_1493()) {
            return;
        }
        advanceTextures();

        CapePhysicsMode mode = physicsMode.get();
        CapePhysicsProfile profile = mode.profile();
        Iterator<PlayerCapeState> iterator = wearers.values().iterator();
        while (iterator.hasNext()) {
            PlayerCapeState state = iterator.next();
            int idle = tickCounter - state.lastRenderTick();
            if (idle > EVICT_AFTER_TICKS) {
                iterator.remove();
                continue;
            }
            // A null profile means physics is not simulated; idle wearers also sleep, so they
            // settle again once rendered.
            if (profile == null || idle > SLEEP_AFTER_TICKS) {
                state.physics().sleep();
                continue;
            }
            class_1297 entity = client.field_1687.method_8469(state.entityId());
            // The entity id is checked against the stored UUID because ids can be reused by
            // another entity.
            if (!(entity instanceof class_11890 player) || entity.method_31481()
                    || !state.wearer().equals(player.method_5667())) {
                // recycled id, logged-out wearer or missing entity: drop inertia so the next owner
                // starts from rest
                state.physics().sleep();
                continue;
            }
            CapeMotionSampler.sample(player, profile, input);
            // a reset is logged once per wearer
            if (!CapePhysicsController.step(state.physics(), input, profile) && state.claimResetLog()) {
                BrisarixClient.LOGGER.warn("Cape physics state for {} reset due to invalid values",
                        state.wearer());
            }
        }
    }

    /**
     * One tick of the shared cape clock; texture animation holds while animationPaused is set.
     */
    private void advanceTextures() {
        tickCounter++;
        // tickCounter keeps counting while paused; only the texture advance holds, so textures
        // resume from the current counter, not where they stopped.
        if (!animationPaused.getAsBoolean()) {
            textures.tick(tickCounter);
        }
    }

    public void clear() {
        wearers.clear();
    }

    /** Rescans the capes folder, then re-reads every cape texture. */
    public void reloadTextures(class_3300 resources) {
        reloadFolderCapes();
        textures.reload(resources, registry.all());
    }

    /** Sets the folder scanned for external capes. */
    public void setCapesFolder(Path folder) {
        this.capesFolder = folder;
    }

    /**
     * Rescans the capes folder and registers its capes. Invalid capes are reported and skipped.
     */
    public void reloadFolderCapes() {
        if (capesFolder == null) {
            return;
        }
        ExternalCapeFolder.Scan scan = ExternalCapeFolder.scan(capesFolder);
        for (String problem : scan.problems()) {
            BrisarixClient.LOGGER.warn("Skipping cape: {}", problem);
        }
        folderCapes = scan.capes();
        textures.setExternalFiles(scan.files());
        registerExternal();
        // Stays quiet when the folder holds no capes and reported no problems.
        if (!folderCapes.isEmpty() || !scan.problems().isEmpty()) {
            BrisarixClient.LOGGER.info("Loaded {} cape(s) from {}", folderCapes.size(), capesFolder);
        }
    }

    /**
     * cape id to collection names; capes without an entry fall back to their own collections.
     */
    private Map<String, List<String>> collections = Map.of();

    /** replaces the cape-to-collections map */
    public void setCollections(Map<String, List<String>> byCape) {
        // Map.copyOf takes an unmodifiable snapshot and rejects a null map, keys or values.
        this.collections = Map.copyOf(byCape);
    }

    public boolean inCollection(CapeDefinition cape, String collection) {
        List<String> set = collections.get(cape.id());
        // An entry here replaces the cape's own collections entirely, even when its list is empty.
        return set != null ? set.contains(collection) : cape.inCollection(collection);
    }

    /**
     * Replaces the capes fetched from the service and their files. A folder cape with the same id
     * wins, so such remote capes are dropped. The local player's own cape loads at once; other
     * new capes load after the title cinematic.
     */
    public void setRemoteCapes(List<CapeDefinition> capes, Map<class_2960, byte[]> files) {
        // Shadowed remote capes are filtered before the diff below, so one newly hidden by a
        // folder cape counts as removed and has its textures unloaded.
        Set<String> folderIds = folderIds();
        capes = capes.stream().filter(cape -> !folderIds.contains(cape.id())).toList();
        List<CapeDefinition> added = new ArrayList<>();
        for (CapeDefinition cape : capes) {
            if (!remoteCapes.contains(cape)) {
                added.add(cape);
            }
        }
        // Membership uses equals, so a remote cape missing from the new list releases its
        // textures.
        for (CapeDefinition old : remoteCapes) {
            if (!capes.contains(old)) {
                textures.unloadCape(old);
            }
        }
        remoteCapes = List.copyOf(capes);
        // registerExternal must run after remoteCapes is replaced, and before getEquippedCape
        // below, so the local player's cape resolves against the new registry.
        textures.setRemoteFiles(files);
        registerExternal();
        var client = class_310.method_1551();
        var me = client.method_1548().method_44717();
        var own = me == null ? CapeDefinition.NONE : getEquippedCape(me);
        var later = new ArrayList<>(added);
        // remove returns false when own is NONE or not newly added, so nothing extra loads now.
        if (later.remove(own)) {
            textures.loadCapes(client.method_1478(), List.of(own));
        }
        if (!later.isEmpty()) {
            TitleCinematic.afterwards(
                    () -> textures.loadCapes(client.method_1478(), later));
        }
    }

    private Set<String> folderIds() {
        Set<String> ids = new HashSet<>();
        for (CapeDefinition cape : folderCapes) {
            ids.add(cape.id());
        }
        return ids;
    }

    private void registerExternal() {
        Set<String> folderIds = folderIds();
        List<CapeDefinition> all = new ArrayList<>();
        // Remote capes are filtered again because the folder may have been rescanned since
        // setRemoteCapes; folder capes always win on a shared id.
        for (CapeDefinition cape : remoteCapes) {
            if (!folderIds.contains(cape.id())) {
                all.add(cape);
            }
        }
        all.addAll(folderCapes);
        registry.replaceExternal(all);
    }

}
