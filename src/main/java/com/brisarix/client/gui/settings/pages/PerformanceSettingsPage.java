/*
 * Lays out the performance settings in three sections, each with a note, a master toggle and
 * sliders that exist only while that toggle is on. Toggles pass the page's rebuild, so flipping
 * one re-runs layout and adds or drops its sliders. Layout collects the section notes and keeps
 * the text renderer, and renderContent then draws those notes, so it depends on layout having run
 * first.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.render.PerformanceSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class PerformanceSettingsPage implements SettingsPage {
    /**
     * Vertical space reserved under each section title for its one-line note.
     */
    private static final int NOTE_HEIGHT = 12;

    private record Note(String text, int x, int y) {
    }

    private final List<Note> notes = new ArrayList<>();
    // Kept from layout for trimming and drawing the section notes.
    private class_327 textRenderer;

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int y) {
        this.textRenderer = ctx.textRenderer();
        // Cleared because every rebuild runs layout again; otherwise notes would pile up.
        this.notes.clear();
        PerformanceSettings settings = Brisarix.clientSettings().performance();
        Runnable rebuild = ctx::rebuild;

        y = section(ctx, area, y, "FPS Limits", "Lower the FPS cap when you are not actively playing.");
        y = SettingRows.toggle(ctx, area, y, "Smart FPS Limit", settings.smartFps(), rebuild);
        if (settings.smartFps().getValue()) {
            // Sliders only change values, not which rows exist, so they pass a no-op.
            y = SettingRows.slider(ctx, area, y, "Background FPS", settings.backgroundFps(), PerformanceSettingsPage::fps, () -> { });
            y = SettingRows.slider(ctx, area, y, "Menu FPS", settings.menuFps(), PerformanceSettingsPage::fps, () -> { });
            y = SettingRows.slider(ctx, area, y, "Idle FPS", settings.idleFps(), PerformanceSettingsPage::fps, () -> { });
            // Shows whole seconds, so 30.0 reads "30s".
            y = SettingRows.slider(ctx, area, y, "Idle After", settings.idleSeconds(), value -> (int) value + "s", () -> { });
        }

        y = section(ctx, area, y, "Entity Culling", "Skip far entities. Never hides you, riders, mounts or glowing.");
        y = SettingRows.toggle(ctx, area, y, "Entity Culling", settings.entityCulling(), rebuild);
        if (settings.entityCulling().getValue()) {
            y = SettingRows.slider(ctx, area, y, "Entity Distance", settings.entityDistance(), PerformanceSettingsPage::blocks, () -> { });
        }

        y = section(ctx, area, y, "Particle Culling", "Drop far particles and cap how many are alive.");
        y = SettingRows.toggle(ctx, area, y, "Particle Culling", settings.particleCulling(), rebuild);
        if (settings.particleCulling().getValue()) {
            y = SettingRows.slider(ctx, area, y, "Particle Distance", settings.particleDistance(), PerformanceSettingsPage::blocks, () -> { });
            // Shown as a plain integer, truncated like the other labels.
            y = SettingRows.slider(ctx, area, y, "Max Particles", settings.maxParticles(), value -> String.valueOf((int) value), () -> { });
        }
        return y;
    }

    /**
     * Adds the title with no extra spacing and puts the note on the y the section returns. The
     * next row starts NOTE_HEIGHT below that.
     */
    private int section(SettingsPageContext ctx, Rect area, int y, String title, String note) {
        y = ctx.addSettingsSection(title, area, y, 0);
        // Trimmed to fit inside the panel.
        this.notes.add(new Note(this.textRenderer.method_27523(note, area.width() - 20), area.x() + 10, y));
        return y + NOTE_HEIGHT;
    }

    /**
     * The cast truncates, so 59.9 reads "59 FPS".
     */
    private static String fps(double value) {
        return (int) value + " FPS";
    }

    private static String blocks(double value) {
        return (int) value + " blocks";
    }

    @Override
    public void renderContent(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Each note is drawn at the position recorded during the last layout.
        for (Note note : notes) {
            graphics.method_51433(this.textRenderer, note.text(), note.x(), note.y(), Theme.TEXT_MUTED, false);
        }
    }
}
