package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.cosmetics.cape.texture.CapePulse;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in capes kept for development and testing. They are only registered when
 * development capes are included.
 */
public final class DevelopmentCapes {
    /** The reserved "no cape" id. */
    public static final String DEFAULT_CAPE_ID = "none";

    private DevelopmentCapes() {
    }

    /**
     * Shorthand for registering with development capes included.
     */
    public static void registerAll(CapeRegistry registry) {
        registerAll(registry, true);
    }

    /**
     * When includeDevelopmentCapes is false this returns before touching the registry, so nothing
     * is registered.
     */
    public static void registerAll(CapeRegistry registry, boolean includeDevelopmentCapes) {
        if (!includeDevelopmentCapes) {
            return;
        }
        registry.register(CapeDefinition.bundled("developer", "Developer Cape"));
        registry.register(CapeDefinition.bundled("red_test", "Red Test Cape"));
        registry.register(CapeDefinition.bundled("physics_test", "Physics Test Cape"));
        registry.register(CapeDefinition.bundled("uv_test", "UV Grid Test Cape"));
        registry.register(CapeDefinition.bundled("crimson_dragon", "Crimson Dragon"));
        registry.register(CapeDefinition.bundled("animated_test", "Animated Test Cape"));
        registry.register(CapeDefinition.bundled("crimson_ember", "Crimson Ember"));
        registry.register(CapeDefinition.bundled("him", "HIM"));
        registry.register(CapeDefinition.bundled("him_kare", "HIM 彼"));
        registry.register(CapeDefinition.bundled("nether_sword", "Nether Sword"));
        registry.register(CapeDefinition.bundled("loyal_blossom", "Loyal Blossom"));
        registry.register(CapeDefinition.bundled("storm_trident", "Storm Trident"));
        registry.register(CapeDefinition.bundled("broken_heart", "Broken Heart"));
        registry.register(khmerImmortalDragon());
        registry.register(brisarixImmortal());
        registry.register(hhHimselfFrost());
    }

    // Common view distances for glow layers.
    private static final float NEAR = 24f;
    /**
     * Literal view distances of 64 and 96 are also used below next to these three.
     */
    private static final float MID = 48f;
    private static final float FAR = 128f;

    /**
     * HH Himself — Frost variant: flame and spark layers across the face, plus a Yant region and
     * three stacked HH layers that breathe on one shared period.
     */
    private static CapeDefinition hhHimselfFrost() {
        // Every layer id is built from this id plus a suffix, for example
        // "hh_himself_frost_v2_flame", so changing it renames every layer.
        String id = "hh_himself_frost_v2";
        // The Yant and all three HH layers breathe on this one period so they stay in step; only
        // the Yant's -0.35 phase sets it apart.
        float yantPeriod = 3.2f;
        CapeLayerMapping face = CapeLayerMapping.face();
        // The Yant artwork region, smoothed.
        CapeLayerMapping yantMask = face.region(5f, 8.05f, 8.64f, 16.76f)
                .smoothed();
        // The HH mark region, shared by its bloom, glow and sharp layers.
        CapeLayerMapping hh = face.region(5.021f, 8.102f, 3.37f, 3.37f).smoothed();
        return CapeDefinition.bundled(id, "HH Himself — Frost")
                .withGlowLayers(
                        // Flame over the whole face, scrolling, swaying and fading.
                        CapeGlowLayer.bundled(id + "_flame", CapePulse.CONSTANT, MID,
                                face.scrolling(0.7f).swaying(0.30f, 5f, 9f).fading(0.35f, 1.0f, 0.55f)),
                        // Frost sparks
                        CapeGlowLayer.bundled(id + "_sparks", CapePulse.CONSTANT, NEAR,
                                face.scrolling(0.9f).swaying(0.25f, 6f).fading(0.2f, 1f, 0.3f)),
                        // The Yant, breathing slightly out of phase with the HH mark.
                        CapeGlowLayer.bundled(id + "_yant",
                                new CapePulse(0.9f, List.of(new CapePulse.Wave(0.07f, yantPeriod, -0.35f)),
                                        List.of()), 96f, yantMask),
                        // HH: bloom, glow and sharp layers on the same period.
                        CapeGlowLayer.bundled(id + "_hh_bloom",
                                new CapePulse(0.5f, List.of(new CapePulse.Wave(0.45f, yantPeriod, 0.0f)),
                                        List.of()), MID, hh),
                        CapeGlowLayer.bundled(id + "_hh_glow",
                                new CapePulse(0.72f, List.of(new CapePulse.Wave(0.28f, yantPeriod, 0.0f)),
                                        List.of()), 64f, hh),
                        CapeGlowLayer.bundled(id + "_hh",
                                new CapePulse(0.93f, List.of(new CapePulse.Wave(0.07f, yantPeriod, 0.0f)),
                                        List.of()), 96f, hh));
    }

    /**
     * Brisarix — Immortal: fire, wisp and ember layers across the face, a rotating Yant, and a
     * pulsing centre mark with a softer glow behind it.
     */
    private static CapeDefinition brisarixImmortal() {
        String id = "brisarix_immortal";
        // Centre shared by the Yant and the mark layers.
        float yantX = 5f, yantY = 6.2f;
        CapeLayerMapping face = CapeLayerMapping.face();
        return CapeDefinition.bundled(id, "Brisarix — Immortal")
                .withGlowLayers(
                        CapeGlowLayer.bundled(id + "_fire", CapePulse.CONSTANT, 64f,
                                face.scrolling(1.5f).swaying(0.12f, 4.3f).fading(0.4f, 1.0f)),
                        CapeGlowLayer.bundled(id + "_fire_wisps", CapePulse.CONSTANT, 32f,
                                face.scrolling(2.4f).swaying(-0.18f, 3.1f).fading(0.25f, 0.9f)),
                        CapeGlowLayer.bundled(id + "_embers", CapePulse.CONSTANT, NEAR,
                                face.scrolling(1.0f).swaying(0.30f, 5.3f).fading(0f, 0.9f)),
                        // The Yant, rotating.
                        CapeGlowLayer.bundled(id + "_yant",
                                new CapePulse(0.93f, List.of(new CapePulse.Wave(0.05f, 7.3f, 0f)), List.of()), 96f,
                                face.region(yantX, yantY, 10f, 10f).rotating(32f)),
                        // The mark's glow and the mark itself, pulsing on the same period.
                        CapeGlowLayer.bundled(id + "_haha_glow",
                                new CapePulse(0.55f, List.of(new CapePulse.Wave(0.40f, 3.2f, 0f)), List.of()), MID,
                                face.region(yantX, yantY, 7.5f, 5f).smoothed()),
                        CapeGlowLayer.bundled(id + "_haha",
                                new CapePulse(0.86f, List.of(new CapePulse.Wave(0.10f, 3.2f, 0f),
                                        new CapePulse.Wave(0.04f, 1.6f, 0.3f)), List.of()), 96f,
                                face.region(yantX, yantY, 4.5f, 2.25f).smoothed()));
    }

    /**
     * Khmer Immortal Dragon: flames, eclipse, eyes and embers, plus six scale sections that each
     * light up briefly on their own schedule.
     */
    private static CapeDefinition khmerImmortalDragon() {
        // The eye bumps repeat every 9.7 and 29.3 seconds, so the combined flash pattern takes a
        // long time to repeat.
        String id = "khmer_immortal_dragon";
        // The eclipse breathes on two waves; the eyes flash on two sparse bumps.
        CapePulse eclipse = new CapePulse(0.94f,
                List.of(new CapePulse.Wave(0.04f, 7.3f, 0f), new CapePulse.Wave(0.02f, 3.1f, 1f)), List.of());
        CapePulse eyes = new CapePulse(0.3f, List.of(),
                List.of(new CapePulse.Bump(0.45f, 9.7f, 2f, 3.2f), new CapePulse.Bump(0.6f, 29.3f, 15f, 4.5f)));
        // This is copied into an ArrayList because List.of is immutable and the scale layers are
        // appended below.
        List<CapeGlowLayer> layers = new ArrayList<>(List.of(
                CapeGlowLayer.bundled(id + "_flames", CapePulse.CONSTANT, MID),
                CapeGlowLayer.bundled(id + "_eclipse", eclipse, MID),
                CapeGlowLayer.bundled(id + "_eyes", eyes, NEAR),
                CapeGlowLayer.bundled(id + "_embers", CapePulse.CONSTANT, NEAR)));
        // Six scale sections in two groups of three; each lights with one bump, staggered within its group.
        for (int i = 0; i < 6; i++) {
            // For i = 0, 1, 2 this gives cycle 12.7 and starts 1.0, 1.7 and 2.4. For i = 3, 4, 5
            // it gives cycle 16.9 and starts 6.0, 6.7 and 7.4. The layers are named _scales_1 to
            // _scales_6.
            float group = (i < 3) ? 12.7f : 16.9f;          // cycle length of the section's group
            float start = ((i < 3) ? 1f : 6f) + (i % 3) * 0.7f; // bump offset within the group's cycle
            layers.add(CapeGlowLayer.bundled(id + "_scales_" + (i + 1),
                    new CapePulse(0f, List.of(), List.of(new CapePulse.Bump(0.9f, group, start, 1.8f))), NEAR));
        }
        return CapeDefinition.bundled(id, "Khmer Immortal Dragon Cape")
                .withGlowLayers(layers.toArray(new CapeGlowLayer[0]));
    }
}
