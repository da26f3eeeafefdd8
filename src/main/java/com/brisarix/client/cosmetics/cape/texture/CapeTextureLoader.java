package com.brisarix.client.cosmetics.cape.texture;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeGlowLayer;
import com.brisarix.client.cosmetics.cape.CapeHdSurfaceAtlas;
import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.CapeParticleTrack;
import com.brisarix.client.cosmetics.cape.CapeSurfaceAtlas;
import com.brisarix.client.cosmetics.cape.model.ModelCape;
import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Loads cape textures and drives animated ones.
 *
 * Registers live copies of cape textures with Minecraft's texture manager:
 * still capes with the elytra shape clipped out, animated capes as one frame
 * sheet whose shown frame advances each tick, and glow layer, model, wisp and
 * parallax textures under their own live ids. Texture sizes are kept so the
 * render pipeline can size its buffers. See {@link CapeAnimationSpec} and
 * {@link CapeFrameTexture}.
 */
public final class CapeTextureLoader {

    private record Source(byte[] bytes, Path file, class_3298 resource) {
        InputStream open() throws IOException {
            // Downloaded bytes win over a file, and a file over a pack resource. Each call makes a
            // new stream, so one source can be read several times: once for .mcmeta checks and
            // again later for HD pages.
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            return file != null ? Files.newInputStream(file) : resource.method_14482();
        }

        // Whether the source comes from outside the resource packs
        // (downloaded bytes or a local file).
        boolean external() {
            return bytes != null || file != null;
        }
    }

    /** Local files (read fresh on load), keyed by the cape's texture id. */
    private Map<class_2960, Path> externalFiles = Map.of();
    /** Downloaded capes, keyed by the cape's texture id. */
    private Map<class_2960, byte[]> remoteFiles = Map.of();

    public void setExternalFiles(Map<class_2960, Path> files) {
        // Map.copyOf snapshots the map and throws on null keys or values, so later changes to the
        // caller's map are not seen.
        externalFiles = Map.copyOf(files);
    }

    public void setRemoteFiles(Map<class_2960, byte[]> files) {
        // Snapshotted like the local files; the arrays themselves are the caller's.
        remoteFiles = Map.copyOf(files);
    }

    /** An animated texture: its live frame sheet and the spec that picks the frame. */
    private static final class AnimatedCape {
        final class_2960 liveId;
        final CapeFrameTexture texture;
        final CapeAnimationSpec spec;
        /**
         * Starts half of Integer.MIN_VALUE below zero so that tick() sees a never-drawn animation
         * as idle without overflow. At tick 0 the gap is 1073741824, well past IDLE_TICKS.
         * Starting at Integer.MIN_VALUE itself, 100 - MIN_VALUE would wrap to a negative gap and
         * look freshly used.
         */
        int lastUsedTick = Integer.MIN_VALUE / 2;

        AnimatedCape(class_2960 liveId, CapeFrameTexture texture, CapeAnimationSpec spec) {
            this.liveId = liveId;
            this.texture = texture;
            this.spec = spec;
        }
    }

    /**
     * At 20 client ticks per second, 10 ticks is half a second.
     */
    private static final int IDLE_TICKS = 10; // stop advancing an animation after ~0.5s unused

    /** Capes whose texture is missing; reported once at load, not per frame. */
    private final Set<String> missing = new HashSet<>();
    /** The same, for custom layer textures, which render per frame. */
    private final Set<class_2960> missingLayers = new HashSet<>();
    /** Animated capes by source texture id; absent for still capes. */
    private final Map<class_2960, AnimatedCape> animated = new HashMap<>();

    /** Authored HD surfaces, keyed by their parallax rim texture. */
    private final Map<class_2960, CapeHdSurfaceTexture> hdSurfaces = new HashMap<>();

    /**
     * Width and height per source id. For an animated strip the height is one frame, and for HD
     * pages it is the atlas's GPU page size.
     */
    private final Map<class_2960, int[]> sizes = new HashMap<>();

    /** Still (non-animated) textures to actually render, keyed by source
     * id. Shared by every cape using the same picture, so the load and
     * register work is done once. */
    private final Map<class_2960, class_2960> faceLayers = new HashMap<>();

    /** Decoded reveal masks, by their (shared) mask texture id. */
    private final Map<class_2960, CapeRevealMask> revealMasks = new HashMap<>();

    /** The real pixel size of a loaded texture. */
    public int[] textureSize(class_2960 texture) {
        // Null for a texture never loaded or already unloaded. The stored array itself is
        // returned.
        return sizes.get(texture);
    }

    private ElytraMask elytraMask;

    /** Vanilla's elytra wing texture, read on each reload. */
    private static final class_2960 VANILLA_ELYTRA =
            class_2960.method_60656("textures/entity/equipment/wings/elytra.png");

    private static final String CAPE_TEXTURE_ROOT = "textures/cosmetics/capes/";

    public CapeTextureLoader() {
    }

    public void reload(class_3300 resources, Iterable<CapeDefinition> capes) {
        // The old live textures go first, so the ids re-registered below start from empty pools.
        closeAnimations();
        missing.clear();
        missingLayers.clear();
        // The wing shape comes from the game's own elytra texture.
        elytraMask = readElytraMask(resources);
        loadCapes(resources, capes);
    }

    /** The elytra shape read at the last reload, or null. */
    public ElytraMask elytraMask() {
        return elytraMask;
    }

    private static ElytraMask readElytraMask(class_3300 resources) {
        Optional<class_3298> resource = resources.method_14486(VANILLA_ELYTRA);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
            return new ElytraMask(image.method_4307(), image.method_4323(), image.method_61942());
        } catch (IOException | RuntimeException e) {
            // Not fatal: the cape is drawn unclipped.
            BrisarixClient.LOGGER.warn("Could not read the elytra shape; cape wings stay rectangular: {}", e.toString());
            // With no mask, maskElytra leaves every cape unclipped until the next reload.
            return null;
        }
    }

    /** Clears the wing area of a fitted cape image; a no-op without a mask. */
    private void maskElytra(class_1011 sheet) {
        maskElytra(sheet, 0, sheet.method_4323());
    }

    /**
     * Clears the wing area of one frame of a strip, starting at row
     * {@code top}; the mask is scaled to the frame size.
     */
    private void maskElytra(class_1011 strip, int top, int frameHeight) {
        if (elytraMask == null) {
            return;
        }
        int w = strip.method_4307();
        // area[0]..area[1] is the column range and area[2] the number of rows to test. Cleared
        // texels are written as 0, offset by top so each frame of a strip is masked in place.
        int[] area = ElytraMask.area(w, frameHeight);
        for (int y = 0; y < area[2]; y++) {
            for (int x = area[0]; x < area[1]; x++) {
                if (!elytraMask.keeps(x, y, w, frameHeight)) {
                    strip.method_61941(x, top + y, 0);
                }
            }
        }
    }

    /**
     * Loads every cape's textures, reporting missing ones and registering
     * live still and animated textures.
     */
    public void loadCapes(class_3300 resources, Iterable<CapeDefinition> capes) {
        int animatedCapes = 0;
        int animatedLayers = 0;
        for (CapeDefinition cape : capes) {
            if (cape.isNone()) {
                continue;
            }
            // A cape with a missing base texture is skipped whole: its model, wisps and glow
            // layers are not loaded either.
            Optional<Source> resource = find(cape.texture(), resources);
            if (resource.isEmpty()) {
                missing.add(cape.id());
                BrisarixClient.LOGGER.warn("Missing texture for cape '{}': {}; it will render as no cape", cape.id(), cape.texture());
                continue;
            }
            if (load(cape.id(), cape.texture(), resource.get(), resources, null)) {
                animatedCapes++;
            }
            // Model textures: registered once for all capes, pixels untouched.
            if (cape.model() != null) {
                loadModelTextures(cape, resources);
            }
            // Flame wisps: the authored sprite sheet and its particle track.
            if (cape.particles() != null && cape.particles().flame() != null) {
                loadWispTexture(cape, cape.particles().flame().texture(), resources);
            }
            for (CapeGlowLayer layer : cape.glowLayers()) {
                if (layer.mapping().isParallax()) {
                    loadParallax(cape, layer, resources);
                    continue;
                }
                Optional<Source> layerResource = find(layer.texture(), resources);
                if (layerResource.isEmpty()) {
                    missingLayers.add(layer.texture());
                    BrisarixClient.LOGGER.warn("Missing glow layer for cape '{}': {}; the cape renders without it", cape.id(), layer.texture());
                } else if (!animated.containsKey(layer.texture()) && !faceLayers.containsKey(layer.texture())) {
                    // A layer shared with an earlier cape (or the base texture)
                    // is already registered; only the new id needs the work.
                    if (load(cape.id(), layer.texture(), layerResource.get(), resources, layer.mapping())) {
                        animatedLayers++;
                    }
                }
                // Each mask file is read once, however many layers share it.
                if (layer.reveal() != null && !revealMasks.containsKey(layer.reveal().mask())) {
                    loadRevealMask(cape.id(), layer.reveal().mask(), resources);
                }
            }
        }
        if (animatedCapes > 0 || animatedLayers > 0) {
            BrisarixClient.LOGGER.info("Loaded {} animated cape(s) and {} animated glow layer(s)", animatedCapes, animatedLayers);
        }
    }

    /**
     * Registers one model's texture pages as live mip-mapped textures (each
     * model texture once, however many capes reference it).
     */
    private void loadModelTextures(CapeDefinition cape, class_3300 resources) {
        ModelCape model = cape.model();
        for (int i = 0; i < model.textures().size(); i++) {
            class_2960 texture = model.textures().get(i);
            if (faceLayers.containsKey(texture)) {
                continue;
            }
            Optional<Source> source = find(texture, resources);
            if (source.isEmpty()) {
                BrisarixClient.LOGGER.warn("Missing model texture for cape '{}': {}; the standard cape is drawn instead", cape.id(), texture);
                continue;
            }
            // The image is closed when this block ends; the mipmapped texture has to hold what it
            // needs by then.
            try (InputStream stream = source.get().open(); class_1011 image = class_1011.method_4309(stream)) {
                class_2960 liveId = liveId(texture);
                // model.textures() and the model's texture entries are read by the same index, so
                // the two lists must stay parallel.
                boolean linear = model.model().textures()[i].linear();
                CapeMipmappedTexture live = new CapeMipmappedTexture(liveId.toString(), image,
                        AddressMode.CLAMP_TO_EDGE,
                        linear ? FilterMode.LINEAR : FilterMode.NEAREST);
                class_310.method_1551().method_1531().method_4616(liveId, live);
                faceLayers.put(texture, liveId);
                sizes.put(texture, new int[] {image.method_4307(), image.method_4323()});
            } catch (IOException | RuntimeException e) {
                BrisarixClient.LOGGER.warn("Could not read model texture for cape '{}' ({}): {}", cape.id(), texture, e.toString());
            }
        }
    }

    /**
     * Registers a flame-wisp sprite sheet as a live linear texture,
     * validating the authored descriptor first: a bad descriptor rejects the
     * whole track and the wisps fall off the cape rather than rendering a
     * sheet the descriptor did not describe. Shares the faceLayers pool.
     */
    private void loadWispTexture(CapeDefinition cape, class_2960 texture, class_3300 resources) {
        if (faceLayers.containsKey(texture)) {
            return;
        }
        Optional<Source> source = find(texture, resources);
        if (source.isEmpty()) {
            missingLayers.add(texture);
            BrisarixClient.LOGGER.warn("Missing flame wisp sprite sheet for cape '{}': {}; the cape renders without wisps", cape.id(), texture);
            return;
        }
        // Descriptor first: an undrawable sheet never uploads a byte.
        CapeParticleTrack track;
        try {
            // readMcmeta may return null when no descriptor exists; the track may then be null and
            // the sheet loads without one.
            CapeParticleTrack.Result result = CapeParticleTrack.parseMcmeta(
                    readMcmeta(texture, source.get(), resources));
            if (!result.problems().isEmpty()) {
                missingLayers.add(texture);
                BrisarixClient.LOGGER.warn("Cape '{}' authored particles rejected: {}", cape.id(), result.problems());
                return;
            }
            track = result.track();
        } catch (IOException ex) {
            missingLayers.add(texture);
            BrisarixClient.LOGGER.warn("Cape '{}' particle descriptor {} unreadable: {}", cape.id(), texture, ex.toString());
            return;
        }
        try (InputStream stream = source.get().open(); class_1011 image = class_1011.method_4309(stream)) {
            // The descriptor is trusted only on a sheet it divides exactly;
            // anything else is a descriptor describing a different picture.
            if (track != null && (image.method_4307() % track.cols() != 0
                    || image.method_4323() % track.rows() != 0)) {
                missingLayers.add(texture);
                BrisarixClient.LOGGER.warn("Cape '{}' authored particles rejected: {}x{} sheet does not divide into a {}x{} grid",
                        cape.id(), image.method_4307(), image.method_4323(), track.cols(), track.rows());
                return;
            }
            if (track != null) {
                BrisarixClient.LOGGER.info("Cape '{}' authored particles: {} events per {}s loop, at most {} live",
                        cape.id(), track.eventCount(), track.loop(), track.max());
            }
            class_2960 liveId = liveId(texture);
            if (track != null) {
                // Keyed by the live id, the id the renderer draws with.
                PARTICLE_TRACKS.put(liveId, track);
            }
            CapeMipmappedTexture live = new CapeMipmappedTexture(liveId.toString(), image,
                    AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR);
            class_310.method_1551().method_1531().method_4616(liveId, live);
            faceLayers.put(texture, liveId);
            sizes.put(texture, new int[] {image.method_4307(), image.method_4323()});
        } catch (IOException | RuntimeException e) {
            missingLayers.add(texture);
            BrisarixClient.LOGGER.warn("Could not read flame wisp sprite sheet for cape '{}' ({}): {}",
                    cape.id(), texture, e.toString());
        }
    }

    /**
     * Registers a cape's parallax rim and depth tiles as live textures, each
     * texel encoded by {@link CapeParallaxLayer#encodeTexel}.
     * All-or-nothing: a missing or oversized texture leaves the cape without
     * the effect rather than with a half-shifted rim.
     */
    private void loadParallax(CapeDefinition cape, CapeGlowLayer layer, class_3300 resources) {
        CapeParallaxLayer parallax = layer.mapping().parallax();

        // The rim's .mcmeta is inspected first: an HD atlas selects the HD
        // surface pipeline, a surface atlas the page path. Parse errors
        // reject the whole surface; they never fall through to the plain
        // parallax read.
        Optional<Source> rimSource = find(layer.texture(), resources);
        if (rimSource.isPresent()) {
            List<String> materialProblems = new ArrayList<>();
            try {
                String metadata = readMcmeta(layer.texture(), rimSource.get(), resources);
                CapeHdSurfaceAtlas hd = CapeHdSurfaceAtlas.parse(metadata, materialProblems);
                if (hd != null) {
                    if (!loadHdSurface(cape, layer, hd, resources)) {
                        missingLayers.add(layer.texture());
                        BrisarixClient.LOGGER.warn("Cape '{}' HD surface {} is skipped (a page or rim is missing or unreadable); the cape shows its base sheet",
                                cape.id(), layer.texture());
                    }
                    return;
                }
                // A surface atlas is parsed only when the HD parse reported nothing. HD problems
                // with no HD atlas skip to the rejection below and never reach the plain parallax
                // read.
                CapeSurfaceAtlas atlas = materialProblems.isEmpty()
                        ? CapeSurfaceAtlas.parse(metadata, materialProblems) : null;
                if (atlas != null) {
                    // Exactly three tiles are required. With &= every page is still attempted
                    // after a failure, so pages that loaded stay registered even when the layer is
                    // marked missing.
                    boolean loaded = parallax.tiles().size() == 3;
                    for (CapeParallaxLayer.Tile tile : parallax.tiles()) {
                        loaded &= loadSurfacePage(cape, tile.texture(), atlas, resources);
                    }
                    // Surface rims are encoded with no emissive and no colours, unlike the plain
                    // path below.
                    if (loaded && loadParallaxTexture(cape, layer.texture(), 0.0, List.of(),
                            1024, resources)) {
                        CapeParallaxRenderer.registerSurface(faceLayers.get(layer.texture()), atlas);
                        if (parallax.elytraRim() != null
                                && !parallax.elytraRim().equals(layer.texture())) {
                            loaded = loadParallaxTexture(cape, parallax.elytraRim(), 0.0, List.of(),
                                    1024, resources);
                            if (loaded) {
                                CapeParallaxRenderer.registerSurface(faceLayers.get(parallax.elytraRim()), atlas);
                            }
                        }
                        if (loaded) return;
                    }
                    missingLayers.add(layer.texture());
                    return;
                }
            } catch (IOException | RuntimeException ex) {
                materialProblems.add(ex.toString());
            }
            if (!materialProblems.isEmpty()) {
                missingLayers.add(layer.texture());
                BrisarixClient.LOGGER.warn("Cape '{}' native surface rejected: {}", cape.id(), materialProblems);
                return;
            }
        }

        // All-or-nothing: a missing or oversized texture leaves the cape
        // without the effect rather than with a half-shifted rim.
        boolean ok = loadParallaxTexture(cape, layer.texture(), parallax.rimEmissive(),
                parallax.rimColors(), 1024, resources);
        // &= does not short-circuit, so every texture is tried and logged. Any that loaded stay
        // registered even when the layer is skipped.
        for (CapeParallaxLayer.Tile tile : parallax.tiles()) {
            ok &= loadParallaxTexture(cape, tile.texture(), tile.emissive(), tile.colors(),
                    256, resources);
        }
        if (parallax.elytraRim() != null) {
            ok &= loadParallaxTexture(cape, parallax.elytraRim(), parallax.rimEmissive(),
                    parallax.rimColors(), 1024, resources);
        }
        if (!ok) {
            missingLayers.add(layer.texture());
            BrisarixClient.LOGGER.warn("Cape '{}' parallax layer {} is skipped (a texture is missing, unreadable or too large); the cape shows its base sheet",
                    cape.id(), layer.texture());
        }
    }

    /**
     * Registers an authored HD surface's three pages as live textures.
     * Any missing page or rim makes the entire surface ineligible; no partial
     * depth field reaches the shader.
     */
    private boolean loadHdSurface(CapeDefinition cape, CapeGlowLayer layer,
            CapeHdSurfaceAtlas atlas, class_3300 resources) {
        CapeParallaxLayer parallax = layer.mapping().parallax();
        // Three tiles exactly, matching the three pages indexed below.
        if (parallax.tiles().size() != 3) {
            return false;
        }
        List<CapeHdSurfaceTexture.PageSource> sources = new ArrayList<>();
        for (CapeParallaxLayer.Tile tile : parallax.tiles()) {
            Optional<Source> source = find(tile.texture(), resources);
            if (source.isEmpty()) return false;
            Source stable = source.get();
            // The page is opened later by the HD surface, through the captured Source rather than
            // now.
            sources.add(stable::open);
        }
        // The rims are registered before the HD surface is built, so faceLayers holds their live
        // ids for registerHdSurface. A failed elytra rim still leaves the main rim registered.
        if (!loadParallaxTexture(cape, layer.texture(), 0.0, List.of(),
                1024, resources)) {
            return false;
        }
        if (parallax.elytraRim() != null
                && !parallax.elytraRim().equals(layer.texture())
                && !loadParallaxTexture(cape, parallax.elytraRim(), 0.0, List.of(),
                        1024, resources)) {
            return false;
        }
        CapeHdSurfaceTexture hd = new CapeHdSurfaceTexture(cape.id(), atlas, sources);
        for (int i = 0; i < 3; i++) {
            class_2960 original = parallax.tiles().get(i).texture();
            class_2960 live = liveId(original);
            class_310.method_1551().method_1531().method_4616(live, hd.pageTexture(i));
            faceLayers.put(original, live);
            // Pages record the atlas's GPU page size, not a decoded image size.
            sizes.put(original, new int[] {atlas.gpuPageWidth(), atlas.gpuPageHeight()});
        }
        // Keyed by the rim id, so unloading the layer texture closes the HD surface.
        hdSurfaces.put(layer.texture(), hd);
        CapeParallaxRenderer.registerHdSurface(faceLayers.get(layer.texture()), hd);
        if (parallax.elytraRim() != null) {
            CapeParallaxRenderer.registerHdSurface(faceLayers.get(parallax.elytraRim()), hd);
        }
        return true;
    }

    private boolean loadSurfacePage(CapeDefinition cape, class_2960 texture,
            CapeSurfaceAtlas atlas, class_3300 resources) {
        // A page already registered is checked against the size recorded at that time; with no
        // recorded size it is rejected.
        if (faceLayers.containsKey(texture)) {
            int[] size = sizes.get(texture);
            return size != null && atlas.validPageSize(size[0], size[1]);
        }
        Optional<Source> resource = find(texture, resources);
        if (resource.isEmpty()) return false;
        try (InputStream stream = resource.get().open(); class_1011 image = class_1011.method_4309(stream)) {
            if (!atlas.validPageSize(image.method_4307(), image.method_4323())) {
                return false;
            }
            registerStill(texture, image, null);
            return true;
        } catch (IOException | RuntimeException ex) {
            BrisarixClient.LOGGER.warn("Cape '{}' surface page {} rejected: {}", cape.id(), texture, ex.toString());
            return false;
        }
    }

    private boolean loadParallaxTexture(CapeDefinition cape, class_2960 texture,
            double emissive, List<CapeParallaxLayer.ColorEmissive> colors, int maxSize,
            class_3300 resources) {
        // The first cape to register a texture fixes its encoding and size check. Later capes with
        // other emissive, colours or limits get the same texture.
        if (faceLayers.containsKey(texture)) {
            // Shared with an earlier cape; already registered.
            return true;
        }
        Optional<Source> source = find(texture, resources);
        if (source.isEmpty()) {
            BrisarixClient.LOGGER.warn("Missing parallax texture for cape '{}': {}", cape.id(), texture);
            return false;
        }
        try (InputStream stream = source.get().open(); class_1011 image = class_1011.method_4309(stream)) {
            // The size is checked before any texel is rewritten. The rim limit is 1024, the tiles
            // 256.
            if (image.method_4307() > maxSize || image.method_4323() > maxSize) {
                BrisarixClient.LOGGER.warn("Parallax texture {} of cape '{}' is {}x{}; at most {} on a side",
                        texture, cape.id(), image.method_4307(), image.method_4323(), maxSize);
                return false;
            }
            for (int y = 0; y < image.method_4323(); y++) {
                for (int x = 0; x < image.method_4307(); x++) {
                    // The image is rewritten in place, so the registered texture holds encoded
                    // texels, not the authored colours.
                    image.method_61941(x, y, CapeParallaxLayer.encodeTexel(
                            image.method_61940(x, y), emissive, colors));
                }
            }
            registerStill(texture, image, null);
            return true;
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.warn("Could not read parallax texture for cape '{}' ({}): {}",
                    cape.id(), texture, e.toString());
            return false;
        }
    }

    /**
     * Drops a cape's own textures - base sheet, model textures, wisps, glow
     * layers, and any parallax extras - plus the live textures registered for
     * them, so capes installed and removed over a long session cannot
     * accumulate GPU memory.
     */
    public void unloadCape(CapeDefinition cape) {
        // Shared pools are keyed by texture id, so this drops the entries for every cape that
        // shares an id.
        missing.remove(cape.id());
        unloadTexture(cape.texture());
        if (cape.model() != null) {
            for (class_2960 texture : cape.model().textures()) {
                unloadTexture(texture);
            }
        }
        if (cape.particles() != null && cape.particles().flame() != null) {
            missingLayers.remove(cape.particles().flame().texture());
            unloadTexture(cape.particles().flame().texture());
        }
        for (CapeGlowLayer layer : cape.glowLayers()) {
            missingLayers.remove(layer.texture());
            unloadTexture(layer.texture());
            if (layer.mapping().isParallax()) {
                for (class_2960 texture : layer.mapping().parallax().extraTextures()) {
                    unloadTexture(texture);
                }
            }
            if (layer.reveal() != null) {
                revealMasks.remove(layer.reveal().mask());
            }
        }
    }

    /** Closes one source texture's animation and live texture, if owned. */
    private void unloadTexture(class_2960 texture) {
        sizes.remove(texture);
        // Coverage may sit under the source id or the live id (see loadIfAnimated), so both are
        // removed.
        COVERAGE.remove(texture);
        COVERAGE.remove(liveId(texture));
        CapeHdSurfaceTexture hd = hdSurfaces.remove(texture);
        if (hd != null) {
            hd.close();
        }
        AnimatedCape animation = animated.remove(texture);
        if (animation != null) {
            class_310.method_1551().method_1531().method_4615(animation.liveId);
        }
        class_2960 still = faceLayers.remove(texture);
        if (still != null) {
            CapeParallaxRenderer.unregisterSurface(still);
            // Particle tracks live under the live id, the same key as the still.
            PARTICLE_TRACKS.remove(still);
            class_310.method_1551().method_1531().method_4615(still);
        }
    }

    public boolean isMissing(CapeDefinition cape) {
        // Only a missing base texture counts here; layer failures are reported through
        // missingLayers.
        return missing.contains(cape.id());
    }

    /** The decoded reveal mask, or null if it failed to load. */
    public CapeRevealMask revealMask(class_2960 mask) {
        return revealMasks.get(mask);
    }

    private void loadRevealMask(String capeId, class_2960 mask, class_3300 resources) {
        Optional<Source> source = find(mask, resources);
        if (source.isEmpty()) {
            BrisarixClient.LOGGER.warn("Missing reveal mask for cape '{}': {}; its revealed layers are skipped", capeId, mask);
            return;
        }
        try (InputStream stream = source.get().open(); class_1011 image = class_1011.method_4309(stream)) {
            int width = image.method_4307();
            int height = image.method_4323();
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argb[y * width + x] = image.method_61940(x, y);
                }
            }
            revealMasks.put(mask, CapeRevealMask.fromArgb(width, height, argb));
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.warn("Could not read reveal mask for cape '{}' ({}): {}", capeId, mask, e.toString());
        }
    }

    /** Whether a custom layer texture failed to load. */
    public boolean isMissingTexture(class_2960 texture) {
        return missingLayers.contains(texture);
    }

    public boolean isMissing(CapeGlowLayer layer) {
        return missingLayers.contains(layer.texture());
    }

    /** The texture the cape layer should bind this frame. */
    public class_2960 renderTexture(CapeDefinition cape, int tick) {
        return renderTexture(cape.texture(), tick);
    }

    /**
     * The swapped-in live texture for one source id this frame: the shared
     * still, an animated layer's live strip, or the source itself otherwise.
     */
    public class_2960 renderTexture(class_2960 texture, int tick) {
        class_2960 face = faceLayers.get(texture);
        // Stills are checked before animations; an id absent from both comes back unchanged.
        if (face != null) {
            return face;
        }
        AnimatedCape animation = animated.get(texture);
        if (animation == null) {
            return texture;
        }
        // Only the animated path stamps the tick; stills and unknown ids have nothing to wake.
        animation.lastUsedTick = tick;
        return animation.liveId;
    }

    /** Advances animated frames. Call once per client tick. */
    public void tick(int tick) {
        for (CapeHdSurfaceTexture hd : hdSurfaces.values()) {
            hd.trimIdle();
        }
        for (AnimatedCape animation : animated.values()) {
            // Only animations drawn within the last IDLE_TICKS ticks get a new frame;
            // renderTexture refreshes lastUsedTick, so a skipped one resumes on its next draw.
            if (tick - animation.lastUsedTick > IDLE_TICKS) {
                continue; // nobody wears it right now; it wakes on draw
            }
            animation.texture.show(animation.spec.frameAt(tick));
        }
    }

    private Optional<Source> find(class_2960 texture, class_3300 resources) {
        Path file = externalFiles.get(texture);
        if (file != null) {
            // A configured local file that is not a regular file yields empty, never falling
            // through to downloaded bytes or the resource packs. The order is local file, then
            // downloaded bytes, then resource packs.
            return Files.isRegularFile(file)
                    ? Optional.of(new Source(null, file, null))
                    : Optional.empty();
        }
        byte[] bytes = remoteFiles.get(texture);
        if (bytes != null) {
            return Optional.of(new Source(bytes, null, null));
        }
        return resources.method_14486(texture).map(resource -> new Source(null, null, resource));
    }

    /** Reads the strip, registers its live texture, and returns true if animated. */
    private boolean load(String capeId, class_2960 texture, Source resource,
            class_3300 resources, CapeLayerMapping mapping) {
        try {
            return loadIfAnimated(capeId, texture, resource, resources, mapping);
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.warn("Could not read cape texture '{}' ({}): {}", capeId, texture, e.toString());
            return false;
        }
    }

    private boolean loadIfAnimated(String capeId, class_2960 texture, Source resource,
            class_3300 resources, CapeLayerMapping mapping) throws IOException {
        class_1011 strip;
        try (InputStream stream = resource.open()) {
            strip = class_1011.method_4309(stream);
        }
        try {
            int width = strip.method_4307();
            int height = strip.method_4323();

            // Custom layer textures that are not sheets are arbitrary art,
            // registered as one picture with the layer's own wrap and filter.
            // They still get a coverage mask, read by mapped-mode shading.
            if (mapping != null && !mapping.isSheet()) {
                class_2960 liveId = liveId(texture);
                CapeMipmappedTexture live = new CapeMipmappedTexture(liveId.toString(), strip,
                        mapping.repeat() ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE,
                        mapping.smooth() ? FilterMode.LINEAR : FilterMode.NEAREST);
                class_310.method_1551().method_1531().method_4616(liveId, live);
                faceLayers.put(texture, liveId);
                sizes.put(texture, new int[] {width, height});
                // Single-picture layers have one frame as tall as the image.
                COVERAGE.put(liveId, CapeCoverage.of(strip, height, 1));
                return false;
            }

            int frameCount = CapeAnimationSpec.frameCountFor(width, height);
            // A negative count means the shape is not 2:1 frames. It is only warned about and then
            // handled as a still picture by the next check.
            if (frameCount < 0) {
                BrisarixClient.LOGGER.warn("Cape '{}' texture {} is {}x{}: expected a 2:1 sheet (64x32, 128x64...) or a vertical strip of 2:1 frames; it may look stretched",
                        capeId, texture, width, height);
            }
            if (frameCount <= 1) {
                if (mapping == null) {
                    maskElytra(strip);
                    registerStill(texture, strip, null);
                    return false; // still cape: nothing animates
                }
                // Only downloaded or local single-frame layers get a live copy. A resource-pack
                // one is drawn from its own id and lands in no pool, so every cape sharing it
                // reads it again.
                if (resource.external()) {
                    registerStill(texture, strip, samplerFor(mapping));
                }
                // Keyed by whatever renderTexture returns, so this line must follow registerStill.
                // An external layer gets its live id. A resource-pack layer is in neither
                // faceLayers nor animated, so it is keyed by its own source id, which is why
                // unloadTexture removes both keys.
                COVERAGE.put(renderTexture(texture, 0), CapeCoverage.of(strip, height, 1));
                return false;
            }

            int maxFrames = CapeAnimationSpec.maxFramesFor(width);
            boolean tooLong = frameCount > maxFrames;
            if (tooLong) {
                BrisarixClient.LOGGER.warn("Cape '{}' texture {} has {} frames of {}x{}; the limit at that size is {} (max {} frames, {} MB of RGBA frames); showing its first frame only",
                        capeId, texture, frameCount, width, width / 2, maxFrames,
                        128, 48L);
            }
            List<String> problems = new ArrayList<>();
            // An over-long strip is still registered as animated (true is returned), but the spec
            // keeps it on its first frame.
            CapeAnimationSpec spec = tooLong
                    ? CapeAnimationSpec.sequential(1, 2)
                    : CapeAnimationSpec.parse(frameCount, readMcmeta(texture, resource, resources), problems);
            if (!problems.isEmpty()) {
                BrisarixClient.LOGGER.warn("Cape '{}' animation {}: {}", capeId, texture, String.join("; ", problems));
            }

            // Clip the wing shape out of every frame of a base cape. Custom
            // layers simply draw their full source strips, as authored.
            int frameHeight = width / 2;
            if (mapping == null) {
                // Only the frames the spec uses are masked.
                for (int i = 0; i < spec.frameCount(); i++) {
                    maskElytra(strip, i * frameHeight, frameHeight);
                }
            }
            register(texture, strip, frameHeight, spec,
                    mapping == null ? null : samplerFor(mapping));
            if (mapping != null) {
                COVERAGE.put(liveId(texture), CapeCoverage.of(strip, frameHeight, spec.frameCount()));
            }
            return true;
        } finally {
            // The decoded strip is closed on every path, after the live texture and coverage mask
            // were built from it.
            strip.close();
        }
    }

    /**
     * The sampler a custom layer maps with: its scaling and wrap, so a stretch
     * texture goes edge-to-edge and a repeating layer can actually repeat.
     */
    private static class_12137 samplerFor(CapeLayerMapping mapping) {
        // Both axes share one wrap mode, and minification and magnification share one filter.
        AddressMode address = mapping.repeat() ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
        FilterMode filter = mapping.smooth() ? FilterMode.LINEAR : FilterMode.NEAREST;
        return RenderSystem.getSamplerCache().method_75293(address, address, filter, filter, false);
    }

    /** Live flame-wisp textures -> their authored particle tracks, so the
     *  renderer emits wisps off the same swapped-in texture it draws with. */
    private static final Map<class_2960, CapeParticleTrack> PARTICLE_TRACKS = new HashMap<>();

    public static CapeParticleTrack particleTrack(class_2960 liveTexture) {
        return PARTICLE_TRACKS.get(liveTexture);
    }

    /** Live coverage masks, so mapped-mode shading can tell the live outline
     *  from the painted margin. Keyed by the LIVE id. */
    private static final Map<class_2960, CapeCoverage> COVERAGE = new HashMap<>();

    /** The coverage mask a mapped glow layer's normal reads, or null. */
    public static CapeCoverage coverage(class_2960 renderTexture) {
        return COVERAGE.get(renderTexture);
    }

    private void register(class_2960 texture, class_1011 strip, int frameHeight,
            CapeAnimationSpec spec, class_12137 sampler) {
        class_2960 liveId = liveId(texture);
        CapeFrameTexture live = new CapeFrameTexture(liveId.toString(), strip,
                frameHeight, spec.frameCount(), sampler);
        class_310.method_1551().method_1531().method_4616(liveId, live);
        // The live frame sheet stays registered until unloadTexture or the next reload removes it.
        animated.put(texture, new AnimatedCape(liveId, live, spec));
        sizes.put(texture, new int[] {strip.method_4307(), frameHeight});
    }

    /** A non-animated texture served from a dedicated live texture. */
    private void registerStill(class_2960 texture, class_1011 image, class_12137 sampler) {
        class_2960 liveId = liveId(texture);
        CapeLayerTexture live = new CapeLayerTexture(liveId::toString,
                image.method_4307(), image.method_4323(), sampler);
        // Pixels go into the live texture's own image before it is registered, so the caller may
        // close its image afterwards.
        live.method_4525().method_4317(image);
        live.method_4524();
        class_310.method_1551().method_1531().method_4616(liveId, live);
        faceLayers.put(texture, liveId);
        sizes.put(texture, new int[] {image.method_4307(), image.method_4323()});
    }

    private static class_2960 liveId(class_2960 texture) {
        // Every live id sits under one namespace, with the source namespace kept as the first
        // path segment. Under the cape root, ns:textures/cosmetics/capes/a/b.png becomes
        // dynamic/capes/ns/cape/a/b. Elsewhere the whole path stays, so ns:textures/x/y.png becomes
        // dynamic/capes/ns/path/textures/x/y, and distinct sources map to distinct live ids.
        return class_2960.method_60655("brisarix-client", "dynamic/capes/" + fileName(texture));
    }

    private static String fileName(class_2960 texture) {
        String path = texture.method_12832();
        String name = path.startsWith(CAPE_TEXTURE_ROOT) ? "cape/" + path.substring(CAPE_TEXTURE_ROOT.length()) : "path/" + path;
        return texture.method_12836() + "/" + (name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
    }

    private String readMcmeta(class_2960 texture, Source source, class_3300 resources) throws IOException {
        if (source.bytes() != null) {
            // Downloaded descriptors are looked up among the downloaded files by the texture path
            // plus .mcmeta, e.g. cape.png.mcmeta. Nothing in the packs is consulted.
            byte[] meta = remoteFiles.get(texture.method_45136(texture.method_12832() + ".mcmeta"));
            return meta == null ? null : new String(meta, StandardCharsets.UTF_8);
        }
        if (source.file() != null) {
            // A local file's descriptor is its sibling with .mcmeta appended to the full name, so
            // cape.png pairs with cape.png.mcmeta.
            Path meta = source.file().resolveSibling(source.file().getFileName() + ".mcmeta");
            return Files.isRegularFile(meta) ? Files.readString(meta, StandardCharsets.UTF_8) : null;
        }
        class_2960 metaId = texture.method_45136(texture.method_12832() + ".mcmeta");
        Optional<class_3298> meta = resources.method_14486(metaId);
        if (meta.isEmpty()) {
            // A missing descriptor yields null, not an error.
            return null;
        }
        try (InputStream stream = meta.get().method_14482()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void closeAnimations() {
        for (CapeHdSurfaceTexture hd : hdSurfaces.values()) {
            hd.close();
        }
        hdSurfaces.clear();
        for (AnimatedCape animation : animated.values()) {
            class_310.method_1551().method_1531().method_4615(animation.liveId);
        }
        animated.clear();
        sizes.clear();
        // Particle tracks are static, so each loader removes its own live ids here. Sizes and
        // masks are cleared with the pools.
        for (class_2960 liveId : faceLayers.values()) {
            CapeParallaxRenderer.unregisterSurface(liveId);
            PARTICLE_TRACKS.remove(liveId);
            class_310.method_1551().method_1531().method_4615(liveId);
        }
        faceLayers.clear();
        revealMasks.clear();
    }
}
