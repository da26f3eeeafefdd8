package com.brisarix.client.cosmetics.headwear;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Headwear style-colour pair; its identifier is the style id and colour id
 * joined by an underscore.
 *
 * @param style headwear style
 * @param colour headwear colour
 */
public record HatVariant(Style style, Colour colour) {
    /** Product namespace prefix of headwear product identifiers. */
    public static final String PRODUCT_PREFIX = "hat:";

    /**
     * Headwear style that defines the mesh and tip behaviour.
     *
     * @param id identifier used in hat keys and resource paths
     * @param displayName player-facing style name
     * @param tips whether this style supports the tip action
     * @param colours colours offered for this style
     */
    public enum Style {
        /**
         * The style id is part of hat ids, product ids, mesh and texture paths, so renaming it
         * changes all of them.
         */
        TOP_HAT("top_hat", "Axe Mafia Hat", true,
                Colour.FELTS);

        /** Stable identifier used in hat keys and resource paths. */
        public final String id;
        /** Player-facing style name. */
        public final String displayName;
        /** Whether this style supports the tip action. */
        public final boolean tips;
        /** Colours offered for this style. */
        public final List<Colour> colours;

        /**
         * Headwear style entry.
         *
         * @param id stable style identifier
         * @param displayName player-facing style name
         * @param tips whether this style supports model tipping
         * @param colours colours offered for this style
         */
        Style(String id, String displayName, boolean tips, List<Colour> colours) {
            this.id = id;
            this.displayName = displayName;
            this.tips = tips;
            this.colours = colours;
        }

        /** Classpath location of this style's mesh. */
        public String meshResource() {
            return "/assets/brisarix-client/headwear/" + id + ".json";
        }

        /** Product identifier of this style. */
        public String productId() {
            return PRODUCT_PREFIX + id;
        }

        /** Finds the style named by a product identifier, or null. */
        public static Style ofProduct(String productId) {
            // Example: "hat:top_hat" gives TOP_HAT. Null, another prefix or an unknown style gives
            // null.
            if (productId == null || !productId.startsWith(PRODUCT_PREFIX)) return null;
            String styleId = productId.substring(PRODUCT_PREFIX.length());
            return Arrays.stream(values())
                    .filter(style -> style.id.equals(styleId))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Headwear colour with its display name and swatch.
     *
     * @param id stable colour identifier
     * @param displayName player-facing colour name
     * @param swatch ARGB swatch colour
     */
    public enum Colour {
        /**
         * Swatches are ARGB with full alpha.
         */
        BLACK("black", "Black", 0xFF060607),
        CREAM("cream", "Cream", 0xFFE5D8C0),
        DUSTY_PINK("dusty_pink", "Dusty Pink", 0xFFCA849B),
        BURGUNDY("burgundy", "Burgundy", 0xFF641B31),
        NAVY("navy", "Navy", 0xFF192B4A);

        /**
         * Styles list their colours from this list. Its order sets the catalogue order inside a
         * style.
         */
        static final List<Colour> FELTS = List.of(BLACK, CREAM, DUSTY_PINK, BURGUNDY, NAVY);

        /** Stable colour segment of the style-colour key and resource path. */
        public final String id;
        /** Player-facing colour name. */
        public final String displayName;
        /** ARGB swatch colour. */
        public final int swatch;

        /**
         * Headwear colour entry.
         *
         * @param id stable colour identifier
         * @param displayName player-facing colour name
         * @param swatch ARGB swatch colour
         */
        Colour(String id, String displayName, int swatch) {
            this.id = id;
            this.displayName = displayName;
            this.swatch = swatch;
        }
    }

    /** Identifier of this style-colour pair. */
    public String id() {
        // Example: TOP_HAT with DUSTY_PINK gives "top_hat_dusty_pink". Ids must stay lowercase
        // letters, digits or underscores, 3–48 long, to pass HatState.ID.
        return style.id + "_" + colour.id;
    }

    /** Texture for this style and colour. */
    public class_2960 texture() {
        // Example: "textures/cosmetics/hats/top_hat/navy.png" in the brisarix-client namespace.
        return class_2960.method_60655("brisarix-client",
                "textures/cosmetics/hats/" + style.id + "/" + colour.id + ".png");
    }

    /** Colour name followed by the style name. */
    public String displayName() {
        return colour.displayName + " " + style.displayName;
    }

    /**
     * Returns null for a null identifier and for any identifier not in the catalogue.
     */
    public static HatVariant byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * Whether an identifier belongs to a headwear style family, catalogued or not.
     *
     * @param id candidate hat identifier
     * @return true when the identifier is a style id or starts with one followed by an underscore
     */
    public static boolean reserved(String id) {
        // True for catalogued ids and also for uncatalogued ones such as "top_hat_" followed by
        // any suffix.
        for (Style style : Style.values()) {
            if (id.equals(style.id) || id.startsWith(style.id + "_")) return true;
        }
        return false;
    }

    /** Looks up a catalogued combination. */
    public static HatVariant of(Style style, Colour colour) {
        // Returns null when the colour is not offered for that style.
        return BY_ID.get(style.id + "_" + colour.id);
    }

    /** The catalogued style-colour combinations in catalogue order. */
    public static final List<HatVariant> ALL;
    private static final Map<String, HatVariant> BY_ID;

    static {
        // Insertion order, styles first and then their colours, becomes the order of ALL. The
        // BY_ID copy does not keep it.
        Map<String, HatVariant> variants = new LinkedHashMap<>();
        for (Style style : Style.values()) {
            for (Colour colour : style.colours) {
                HatVariant variant = new HatVariant(style, colour);
                variants.put(variant.id(), variant);
            }
        }
        // This block runs after the field declarations above, so byId and of work once the class
        // is initialised.
        BY_ID = Map.copyOf(variants);
        ALL = List.copyOf(variants.values());
    }
}
