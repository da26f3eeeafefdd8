/*
 * Edits the theme colours. Layout pins a preset chip row, sizes a preview box to the right of the
 * rows, and adds one colour row per theme slot in slot order, inserting a group header whenever
 * the group changes. It records each row's bounds by slot index and keeps the context. Each frame,
 * renderContent draws the headers, reads the live palette from settings into a reused array and
 * renders the mock-up, highlighting the slot chosen from the open colour row or the hovered one.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.gui.theme.ThemePresets;
import com.brisarix.client.gui.theme.ThemePreviewRenderer;
import com.brisarix.client.gui.theme.ThemeSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The "Theme Settings" page: the full theme color editor.
 *
 * <p>Layout: a grouped list of expandable color rows on the left, a live {@link
 * ThemePreviewRenderer} mock-up on the right, and the preset chip strip pinned above.
 * The row that is expanded or hovered is highlighted in the mock-up.
 */
public final class ThemeSettingsPage implements SettingsPage {
    /**
     * Width of the colour row column; the preview starts RIGHT_GAP past it.
     */
    private static final int LEFT_WIDTH = 196;
    private static final int RIGHT_GAP = 8;
    private static final int ROW_STEP = 20;
    private static final int GROUP_HEADER = 12;
    private static final int GROUP_GAP = 6;

    /** Largest scale the mock-up is drawn at. */
    private static final float MAX_PREVIEW_SCALE = 3.0F;

    private static final class GroupHeader {
        final String title;
        final int x, y, right;

        GroupHeader(String title, int x, int y, int right) {
            this.title = title;
            this.x = x;
            this.y = y;
            this.right = right;
        }
    }

    private final PreviewFrame frame = new PreviewFrame("Preview");
    private final ThemePreviewRenderer preview = new ThemePreviewRenderer();
    /**
     * Reused each frame as the target of ThemePresets.read, with one entry per slot.
     */
    private final int[] palette = new int[ThemeSlot.COUNT];
    /**
     * Indexed like ThemeSlot.at(i). Entries are null until layout fills them, which pulsedSlot
     * checks before hit-testing.
     */
    private final Rect[] rowBounds = new Rect[ThemeSlot.COUNT];
    private final List<GroupHeader> headers = new ArrayList<>();

    /**
     * Kept from layout for preset clicks, the highlight lookup and onClose; it is null before the
     * first layout.
     */
    private SettingsPageContext ctx;
    private class_327 textRenderer;
    private Rect previewBounds;

    @Override
    public int pinnedHeight(Rect area) {
        return 14;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int y) {
        this.ctx = ctx;
        this.textRenderer = ctx.textRenderer();
        ClientSettings settings = Brisarix.clientSettings();

        // Rows get a column LEFT_WIDTH wide, not the whole area.
        Rect left = new Rect(area.x(), area.y(), LEFT_WIDTH, area.height());
        layoutPresets(ctx, settings);
        layoutPreview(ctx, area);

        // Cleared because each rebuild runs layout again.
        this.headers.clear();
        ThemeSlot.Group group = null;
        for (int i = 0; i < ThemeSlot.COUNT; i++) {
            ThemeSlot slot = ThemeSlot.at(i);
            // A header starts whenever a slot's group differs from the previous slot's, so each
            // group must be contiguous in slot order. A group that reappears later gets a second
            // header.
            if (slot.group() != group) {
                group = slot.group();
                // Only groups after the first get the gap. Starting at y = 0, the first header
                // sits at 0 and its first row at 12.
                y += i == 0 ? 0 : GROUP_GAP;
                this.headers.add(new GroupHeader(group.title(), area.x() + 10, y, area.x() + LEFT_WIDTH - 10));
                y += GROUP_HEADER;
            }
            this.rowBounds[i] = ColorRows.add(ctx, left, y, slot.label(), slot.description(), slot.setting(settings));
            y += ROW_STEP;
        }
        return y;
    }

    /** The preset chip strip, pinned above the page. */
    private void layoutPresets(SettingsPageContext ctx, ClientSettings settings) {
        Rect pinned = ctx.pinned();
        List<ThemePresets.Preset> presets = ThemePresets.all();
        String[] labels = new String[presets.size()];
        Map<String, String> tooltips = new HashMap<>();
        for (int i = 0; i < labels.length; i++) {
            labels[i] = presets.get(i).label();
            // Tooltips are keyed by label, so presets that share a label keep only the last
            // tooltip.
            tooltips.put(labels[i], presets.get(i).name() + ": set all ten colours at once.");
        }
        ctx.addPinnedWidget(new ChipRow(this.textRenderer, pinned.x(), pinned.y(), pinned.width(),
                ChipOptions.of(labels).withTooltips(tooltips),
                () -> selectedPreset(settings), label -> applyPreset(label, settings)));
    }

    /**
     * Bounds for the mock-up: right of the rows, tall enough to show the 184x120 canvas
     * at the frame's width, capped to the viewport.
     */
    private void layoutPreview(SettingsPageContext ctx, Rect area) {
        Rect viewport = ctx.viewport();
        int x = area.x() + LEFT_WIDTH + RIGHT_GAP;
        // For example, an area at x 0 that is 400 wide gives x = 204 and width 186. The natural
        // height is then round(178 × 120 / 184) + 19 = 116 + 19 = 135, capped at the viewport
        // height minus 4 and kept at least 0.
        int width = Math.max(1, (area.x() + area.width() - 10) - x);
        int natural = Math.round((width - 8) * 120 / 184.0F) + 15 + 4;
        this.previewBounds = new Rect(x, viewport.y() + 2, width, Math.max(0, Math.min(natural, viewport.height() - 4)));
    }

    private static String selectedPreset(ClientSettings settings) {
        ThemePresets.Preset preset = ThemePresets.matching(settings);
        // Looked up from the current colours, so it changes as colours are edited; it returns ""
        // when no preset matches.
        return preset == null ? "" : preset.label();
    }

    private void applyPreset(String label, ClientSettings settings) {
        // The first preset with this label is applied and saved, then the page rebuilds so the
        // rows show the new colours. An unknown label changes nothing.
        for (ThemePresets.Preset preset : ThemePresets.all()) {
            if (preset.label().equals(label)) {
                ThemePresets.apply(preset, settings);
                ctx.saveConfig();
                ctx.rebuild();
                return;
            }
        }
    }

    @Override
    public void renderContent(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < this.headers.size(); i++) {
            GroupHeader header = this.headers.get(i);
            graphics.method_51433(this.textRenderer, header.title, header.x, header.y + 1, Theme.TEXT_MUTED, false);
            int lineX = header.x + this.textRenderer.method_1727(header.title) + 5;
            // The max stops the rule from running backwards when a title is wider than the column.
            graphics.method_25294(lineX, header.y + 5, Math.max(lineX, header.right), header.y + 6,
                    Theme.BORDER);
        }

        Rect content = this.frame.draw(graphics, this.textRenderer, this.previewBounds);
        // Read every frame so colour edits appear in the mock-up at once.
        ThemePresets.read(Brisarix.clientSettings(), this.palette);
        PreviewFrame.clip(graphics, content);
        PreviewFrame.pushFit(graphics, content, 184, 120, MAX_PREVIEW_SCALE);
        this.preview.render(graphics, this.textRenderer, this.palette,
                pulsedSlot(mouseX, mouseY), EasedValue.pulse(System.nanoTime()));
        graphics.method_51448().popMatrix();
        graphics.method_44380();
    }

    /**
     * The slot to highlight in the mock-up. The expanded row wins over the hovered one.
     */
    private ThemeSlot pulsedSlot(int mouseX, int mouseY) {
        Object open = ctx.expandedColorKey();
        ClientSettings settings = Brisarix.clientSettings();
        for (int i = 0; i < ThemeSlot.COUNT; i++) {
            ThemeSlot slot = ThemeSlot.at(i);
            // While a colour row is open, only the slot whose setting is that same object matches,
            // and hovering is ignored. Otherwise the first row under the mouse wins, and null
            // highlights nothing.
            boolean match = open != null ? open == slot.setting(settings)
                    : rowBounds[i] != null && SettingsUi.inside(rowBounds[i], mouseX, mouseY);
            if (match) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public void onClose() {
        // Save when the page closes with a colour picker still open.
        if (this.ctx != null && this.ctx.expandedColorKey() != null) {
            this.ctx.saveConfig();
        }
    }
}
