/*
 * Builds the particle tweaks settings rows and animates a looping hit on a target. Each 1.2 s
 * cycle's index decides whether the hit is critical, seeds the spray directions and sets the
 * caption, and the bursts fill the first 800 ms of the cycle. The preview reads the module's
 * preview getters on every frame, so edits show on the next draw.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.visual.ParticleTweaksModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;

/**
 * Particle Tweaks page: hit multiplier and crit settings, a grid of per-particle toggles
 * and a size slider, with a live preview of a hit and its particle bursts.
 */
public final class ParticleTweaksPage extends LivePreviewPage {
    /** Length of one hit cycle. */
    private static final long LOOP_MILLIS = 1_200;
    /** How long a burst lasts within a cycle. */
    private static final long BURST_MILLIS = 800;
    private static final int BASE_PARTICLES = 6;

    /** Burst colours for crit and sharpness particles. */
    private static final int CRIT = 0xFFE8D8B0;
    private static final int SHARPNESS = 0xFF7FD8FF;

    /**
     * Setting names in grid order. Each must match a module setting exactly, because setting()
     * looks them up by name.
     */
    private static final String[] SHOW = {
        "Show Crit", "Show Sharpness", "Show Explosion", "Show Smoke",
        "Show Flame", "Show Damage Hearts"
    };

    private final ParticleTweaksModule module;

    public ParticleTweaksPage(ParticleTweaksModule module) {
        super(module, 160, 64);
        this.module = module;
    }

    @Override
    int rows(SettingsPageContext ctx, Rect area, int y) {
        y = ctx.addSettingsSection("Hits", area, y, 6);
        // Rounds to a whole number, so 2.6 shows as "3x".
        y = SettingRows.slider(ctx, area, y, "Multiplier",
                (DoubleSetting) setting("Crit / Sharpness Multiplier"),
                value -> Math.round(value) + "x", () -> { });
        y = SettingRows.toggle(ctx, area, y, "Always crits",
                (BooleanSetting) setting("Always Show Crits"), () -> { });

        y = ctx.addSettingsSection("Show", area, y, 6);
        List<IconToggle> toggles = new ArrayList<>();
        for (String name : SHOW) {
            // The label drops the leading "Show ".
            toggles.add(SettingRows.iconToggle(ctx, GuiIcons.ui("tab_extras"),
                    name.substring(5), (BooleanSetting) setting(name), () -> { }));
        }
        y = SettingRows.toggleGrid(ctx, area, y, toggles);

        y = ctx.addSettingsSection("Size", area, y, 6);
        return SettingRows.slider(ctx, area, y, "Particle size",
                (DoubleSetting) setting("Particle Size"),
                value -> String.format("%.2fx", value), () -> { });
    }

    /**
     * Returns the first setting with this name. getFirst throws if none exists, and the callers'
     * casts throw on a type mismatch, so a renamed setting fails at layout.
     */
    private Setting<?> setting(String name) {
        return SettingsUi.settingsNamed(module, name).getFirst();
    }

    @Override
    void caption(long nowMillis) {
        // Even cycles are critical: 0–1199 ms shows a critical hit and 1200–2399 ms a normal one.
        boolean critical = critical(nowMillis);
        frame.setCaption(critical ? "Critical hit" : "Normal hit", critical);
    }

    @Override
    void drawScene(class_332 graphics, long nowMillis) {
        long age = nowMillis % LOOP_MILLIS;
        int cx = 80;
        int cy = 32;

        // The target flashes at the start of each hit.
        boolean flash = age < 150;
        graphics.method_25294(cx - 6, cy - 22, cx + 6, cy - 10, flash ? 0xFFD05050 : 0xFF4E8A3A);
        graphics.method_25294(cx - 8, cy - 10, cx + 8, cy + 8, flash ? 0xFFB04040 : 0xFF2F6F8F);
        graphics.method_25294(cx - 7, cy + 8, cx + 7, cy + 26, flash ? 0xFF903030 : 0xFF3A3A7A);

        // The last 400 ms of each cycle show only the target, leaving a pause between hits.
        if (age >= BURST_MILLIS) {
            return;
        }
        int count = BASE_PARTICLES * module.previewCount();
        float t = age / (float) BURST_MILLIS;
        // Particles shrink by 60% over the burst. At size 1.0, t = 0 gives 3 px, t = 0.5 gives 2,
        // and the end gives round(1.2) = 1; the max keeps them at least one pixel.
        int size = Math.max(1, Math.round(3 * module.previewSize() * (1.0F - t * 0.6F)));
        // The seed changes every cycle, so each hit sprays in different directions.
        long seed = nowMillis / LOOP_MILLIS;

        // Crit particles need a critical cycle unless always-crits is on, while sharpness shows
        // every cycle.
        if (module.previewCrit() && (critical(nowMillis) || module.previewAlwaysCrits())) {
            burst(graphics, count, seed, t, size, CRIT, cx - 4, cy - 6);
        }
        if (module.previewSharpness()) {
            // A different seed keeps the two sprays from sharing directions, and this burst is
            // drawn on the other side of the target.
            burst(graphics, count, seed * 31 + 7, t, size, SHARPNESS, cx + 4, cy - 2);
        }
    }

    /**
     * Particles leave the impact point along pseudo-random directions and fall under
     * gravity while fading out.
     */
    private static void burst(class_332 graphics, int count, long seed, float t,
                              int size, int colour, int x, int y) {
        // Fades linearly: t = 0 gives 255 and t = 0.5 gives round(127.5) = 128, shifted into the
        // top byte.
        int alpha = Math.round(255 * (1.0F - t)) << 24;
        int argb = alpha | (colour & 0xFFFFFF);
        for (int i = 0; i < count; i++) {
            double angle = hash(seed, i) * Math.PI * 2;
            // Speeds run from 18 to 44 px. Offsetting the index by 1000 keeps the speed and angle
            // draws apart as long as count stays at or below 1000.
            double speed = 18 + hash(seed, i + 1000) * 26;
            int px = x + (int) (Math.cos(angle) * speed * t);
            // The 20 t² term drops particles by up to 20 px by the end of the burst.
            int py = y + (int) (Math.sin(angle) * speed * t + 20 * t * t);
            graphics.method_25294(px, py, px + size, py + size, argb);
        }
    }

    private static boolean critical(long nowMillis) {
        return (nowMillis / LOOP_MILLIS) % 2 == 0;
    }

    private static double hash(long seed, int i) {
        long h = (seed * 0x9E3779B97F4A7C15L + i) * 0xBF58476D1CE4E5B9L;
        // Keeps 53 bits of the mixed value, so dividing by 2^53 gives a double in [0, 1). The same
        // seed and index always give the same value, so a cycle's spray stays put across frames.
        return ((h ^ (h >>> 31)) >>> 11) / (double) (1L << 53);
    }
}
