package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.model.ModelCape;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

/**
 * One selectable back cape: its art texture, the glow layers drawn over it, the collections it is
 * listed in, and an optional outline, plates, model and hem particles.
 */
public record CapeDefinition(
        String id,
        String displayName,
        class_2960 texture,
        List<CapeGlowLayer> glowLayers,
        List<String> collections,
        /** Shape of the panel's outer edge. Null = the standard outline. */
        CapeOutline outline,
        /** Art with see-through regions: the cape renders translucent. */
        boolean translucent,
        /** Optional plates; null = none. */
        CapePlates plates,
        /** Optional cape model; null = none. */
        ModelCape model,
        /** Optional hem particles; null = none. */
        CapeHemParticles particles
) {

    /** The collections a cape can be listed in. */
    public static final List<String> COLLECTIONS = List.of("creators", "kingdomsmp");
    /**
     * Declared after COLLECTIONS because static fields initialize in textual order; placed above
     * it, Set.copyOf would be handed null and throw. Set.copyOf also collapses any duplicate
     * names.
     */
    private static final Set<String> KNOWN_COLLECTIONS = Set.copyOf(COLLECTIONS);
    /**
     * Ids become part of the bundled texture path, so only lowercase letters, digits, underscore,
     * dot and hyphen pass. matches() needs the whole id to fit, so an empty id fails.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+");
    private static final String TEXTURE_ROOT = "textures/cosmetics/capes/";

    /** The "no cape" entry; the only definition allowed to have no texture. */
    public static final CapeDefinition NONE = new CapeDefinition("none", "None", null);

    /**
     * Null lists become empty and any other list is copied, so a definition never shares a mutable
     * list with its caller. List.copyOf throws on a null element.
     */
    public CapeDefinition {
        glowLayers = glowLayers == null ? List.of() : List.copyOf(glowLayers);
        collections = collections == null ? List.of() : List.copyOf(collections);
    }

    /** Constructor without hem particles. */
    public CapeDefinition(String id, String displayName, class_2960 texture,
                          List<CapeGlowLayer> glowLayers, List<String> collections,
                          CapeOutline outline, boolean translucent, CapePlates plates, ModelCape model) {
        this(id, displayName, texture, glowLayers, collections, outline, translucent, plates, model, null);
    }

    /** Constructor: a model-less, particle-less cape. */
    public CapeDefinition(String id, String displayName, class_2960 texture,
                          List<CapeGlowLayer> glowLayers, List<String> collections,
                          CapeOutline outline, boolean translucent, CapePlates plates) {
        this(id, displayName, texture, glowLayers, collections, outline, translucent, plates, null);
    }

    /** Constructor: standard outline, opaque, no plates, model or particles. */
    public CapeDefinition(String id, String displayName, class_2960 texture,
                          List<CapeGlowLayer> glowLayers, List<String> collections) {
        this(id, displayName, texture, glowLayers, collections, null, false, null);
    }

    /** Constructor: no plates, model or particles. */
    public CapeDefinition(String id, String displayName, class_2960 texture,
                          List<CapeGlowLayer> glowLayers, List<String> collections,
                          CapeOutline outline, boolean translucent) {
        this(id, displayName, texture, glowLayers, collections, outline, translucent, null);
    }

    /** Constructor: no collections. */
    public CapeDefinition(String id, String displayName, class_2960 texture,
                          List<CapeGlowLayer> glowLayers) {
        this(id, displayName, texture, glowLayers, List.of());
    }

    /** Constructor: no glow layers, no collections. */
    public CapeDefinition(String id, String displayName, class_2960 texture) {
        this(id, displayName, texture, List.of());
    }

    /** A cape whose art ships with the client under the bundled cape texture root. */
    public static CapeDefinition bundled(String id, String displayName) {
        // For id "ember" this names "brisarix-client:textures/cosmetics/capes/ember.png".
        return new CapeDefinition(id, displayName,
                class_2960.method_12829("brisarix-client:" + TEXTURE_ROOT + id + ".png"));
    }

    /**
     * Each with-method returns a new definition and leaves this one unchanged. List.of throws on a
     * null array or a null element.
     */
    public CapeDefinition withGlowLayers(CapeGlowLayer... layers) {
        return new CapeDefinition(id, displayName, texture, List.of(layers), collections, outline, translucent, plates, model, particles);
    }

    /**
     * Names are stored as given; isKnownCollection is the separate check against COLLECTIONS.
     */
    public CapeDefinition inCollections(String... names) {
        return new CapeDefinition(id, displayName, texture, glowLayers, List.of(names), outline, translucent, plates, model, particles);
    }

    /**
     * The veil flag is stored as translucent.
     */
    public CapeDefinition withShape(CapeOutline shape, boolean veil) {
        return new CapeDefinition(id, displayName, texture, glowLayers, collections, shape, veil, plates, model, particles);
    }

    public CapeDefinition withPlates(CapePlates formation) {
        return new CapeDefinition(id, displayName, texture, glowLayers, collections, outline, translucent, formation, model, particles);
    }

    public CapeDefinition withModel(ModelCape mesh) {
        return new CapeDefinition(id, displayName, texture, glowLayers, collections, outline, translucent, plates, mesh, particles);
    }

    public CapeDefinition withParticles(CapeHemParticles emitter) {
        return new CapeDefinition(id, displayName, texture, glowLayers, collections, outline, translucent, plates, model, emitter);
    }

    /**
     * Exact, case-sensitive match against the stored names.
     */
    public boolean inCollection(String name) {
        return collections.contains(name);
    }

    /** Whether {@code name} is one of {@link #COLLECTIONS}. */
    public static boolean isKnownCollection(String name) {
        return KNOWN_COLLECTIONS.contains(name);
    }

    /**
     * Matched by id alone, so any definition with id "none" counts as the empty entry and is
     * exempt from the texture requirement.
     */
    public boolean isNone() {
        return NONE.id.equals(id);
    }

    /** Why this definition cannot be used, or null when it is valid. */
    public String validationError() {
        // Checks run in order and return at the first failure, so only one problem is reported per
        // call.
        if (id == null || !ID_PATTERN.matcher(id).matches()) return "id must be non-empty lowercase [a-z0-9_.-], got '" + id + "'";
        if (displayName == null || displayName.isBlank()) return "display name is blank";
        if (!isNone() && texture == null) return "texture identifier is missing or malformed";
        if (particles != null) {
            String bad = particles.validationError();
            if (bad != null) return "particles: " + bad;
        }
        double maxRate = 0;
        int rigQuads = 0;
        int flameQuads = 0;
        int flipbookQuads = 0;
        int parallaxLayers = 0;
        for (CapeGlowLayer layer : glowLayers)
            if (layer == null || layer.texture() == null || layer.pulse() == null)
                return "a glow layer has a missing or malformed texture identifier or pulse";
            else {
                // A revealed layer must be fully specified and mapped onto the face, not the sheet.
                if (layer.reveal() != null
                        && (layer.reveal().mask() == null
                            || layer.reveal().program() == null
                            || layer.reveal().cycle() == null
                            || layer.mapping().isSheet()))
                    return "a revealed glow layer needs a mask, a program, a cycle and a face mapping";
                // Budgets are summed over every layer, so the limits below bound the whole cape
                // rather than each layer.
                if (layer.mapping().isSmoke()) maxRate += layer.mapping().smoke().budget();
                if (layer.mapping().isRig()) rigQuads += layer.mapping().rig().quadCount();
                if (layer.mapping().isFlame()) flameQuads += layer.mapping().flame().quadCount();
                if (layer.mapping().isFlipbook()) {
                    String bad = layer.mapping().flipbook().validationError();
                    if (bad != null) return "a flipbook layer: " + bad;
                    flipbookQuads += layer.mapping().flipbook().quadCount();
                }
                if (layer.mapping().isParallax()) {
                    String bad = layer.mapping().parallax().validationError();
                    if (bad != null) return "a parallax layer: " + bad;
                    // The count rises before the test, so the second parallax layer found is the
                    // one rejected.
                    if (++parallaxLayers > 1) return "a cape has at most one parallax layer";
                    if (layer.reveal() != null) return "a parallax layer cannot be revealed through a damage mask";
                }
            }
        // The limits apply to cape-wide totals. For example, two flame layers of 16 ribbons × 16
        // segments give 512 quads and pass; one more quad fails.
        if (maxRate > 480.0)
            return "smoke layers ask for " + Math.round(maxRate) + " live particles (rate * life[1]); at most "
                    + "480 per cape";
        if (rigQuads > 640)
            return "rig layers draw " + rigQuads + " quads (parts + 4 * (rest points - 1) per ribbon); at most "
                    + "640 per cape";
        if (flameQuads > CapeFlameLayer.MAX_CAPE_QUADS)
            return "flame layers draw " + flameQuads + " quads in all (ribbons x segments); at most "
                    + CapeFlameLayer.MAX_CAPE_QUADS + " per cape";
        if (flipbookQuads > CapeFlipbookLayer.MAX_CAPE_QUADS)
            return "flipbook layers draw " + flipbookQuads + " quads in all (patches x 2 with crossfade); at most "
                    + CapeFlipbookLayer.MAX_CAPE_QUADS + " per cape";
        // Null means every check passed.
        return null;
    }
}
