package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.texture.CapePulse;

import net.minecraft.class_2960;

/**
 * One extra texture layer drawn over a cape's art.
 *
 * @param texture     the layer's texture.
 * @param pulse       how the layer breathes; {@link CapePulse#CONSTANT} for always-on.
 * @param maxDistance the layer's distance limit.
 * @param mapping     how the texture is laid on the panel; the plain sheet when none is named.
 * @param reveal      blank until damaged, then revealed through a mask (see {@link CapeReveal});
 *                    null = always shown.
 * @param lit         whether the layer draws as lit art (see {@link #litArt()}).
 */
public record CapeGlowLayer(
        class_2960 texture,
        CapePulse pulse,
        float maxDistance,
        CapeLayerMapping mapping,
        CapeReveal reveal,
        boolean lit
) {

    /**
     * This is the same root as CapeDefinition's, so cape art and layer art sit under one folder.
     */
    private static final String TEXTURE_ROOT = "textures/cosmetics/capes/";

    public CapeGlowLayer {
        // Because of this default, mapping() is never null. CapeDefinition.validationError relies
        // on that when it calls isSheet and the other mapping tests without a null check.
        mapping = mapping == null ? CapeLayerMapping.SHEET : mapping;
    }

    /** A layer that is not lit art. */
    public CapeGlowLayer(class_2960 texture, CapePulse pulse, float maxDistance,
                         CapeLayerMapping mapping, CapeReveal reveal) {
        this(texture, pulse, maxDistance, mapping, reveal, false);
    }

    /** A layer with the plain sheet mapping and no reveal. */
    public CapeGlowLayer(class_2960 texture, CapePulse pulse, float maxDistance) {
        this(texture, pulse, maxDistance, CapeLayerMapping.SHEET, null);
    }

    /** A layer with no reveal. */
    public CapeGlowLayer(class_2960 texture, CapePulse pulse, float maxDistance,
                         CapeLayerMapping mapping) {
        this(texture, pulse, maxDistance, mapping, null);
    }

    /** The same layer, drawn as lit art. */
    public CapeGlowLayer litArt() {
        // Returns a copy that keeps every other field; the record is never changed in place.
        return new CapeGlowLayer(texture, pulse, maxDistance, mapping, reveal, true);
    }

    /** The same animation, but blank until damaged ({@link CapeReveal}). */
    public CapeGlowLayer revealedBy(CapeReveal revealMask) {
        return new CapeGlowLayer(texture, pulse, maxDistance, mapping, revealMask, lit);
    }

    public static CapeGlowLayer bundled(String textureName, CapePulse pulse, float maxDistance) {
        return bundled(textureName, pulse, maxDistance, CapeLayerMapping.SHEET);
    }

    public static CapeGlowLayer bundled(String textureName, CapePulse pulse, float maxDistance,
                                        CapeLayerMapping mapping) {
        // A null pulse becomes CONSTANT. For example, "sparks" names
        // "brisarix-client:textures/cosmetics/capes/sparks.png".
        return new CapeGlowLayer(
                class_2960.method_12829("brisarix-client:" + TEXTURE_ROOT + textureName + ".png"),
                pulse == null ? CapePulse.CONSTANT : pulse, maxDistance, mapping);
    }
}
