/*
 * Draws a copy of the scoreboard sidebar as a movable HUD panel: a header band with the centered
 * title, then up to 15 rows with names on the left and scores flush right. layout() builds a
 * Layout from the objective chosen by sidebarObjective and caches it, and getWidth, getHeight and
 * render all read that cache. With no objective, an empty "Scoreboard" layout is used, or three
 * sample rows while the HUD editor is open. The panel can also follow the spot vanilla's sidebar
 * would use until releaseVanillaAnchor turns that spot into a normal stored position.
 */
package com.brisarix.client.hud;

import com.brisarix.client.f3.BetterF3State;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8646;
import net.minecraft.class_9011;
import net.minecraft.class_9022;
import net.minecraft.class_9025;

public class ScoreboardHudElement extends HudElement {
    private static final int HEADER_HEIGHT = 9;
    private static final int ROWS_OFFSET = 10;
    private static final int ROW_HEIGHT = 9;
    private static final int HORIZONTAL_PADDING = 2;
    private static final int PANEL_EXTRA_WIDTH = 4;
    private static final double DEFAULT_X = 0.72;
    private static final double DEFAULT_Y = 0.28;
    public static final int VANILLA_RIGHT_MARGIN = 1;
    /**
     * Rows are sorted descending by comp_2128, with ties ordered by comp_2127 ignoring case.
     */
    private static final Comparator<class_9011> VANILLA_ORDER = Comparator
            .comparing(class_9011::comp_2128)
            .reversed()
            .thenComparing(class_9011::comp_2127, String.CASE_INSENSITIVE_ORDER);

    private final ScoreboardToggleModule module;
    /**
     * Starts true, so a new element follows vanilla's position until releaseVanillaAnchor or
     * setVanillaAnchored(false) clears it.
     */
    private boolean vanillaAnchored = true;
    /**
     * The cached fields hold the inputs the cached Layout was built from; layout() compares each
     * one with its current value.
     */
    private Layout cachedLayout;
    private class_266 cachedObjective;
    private class_2561 cachedTitle;
    private boolean cachedHideScores;
    private boolean cachedEditing;
    private int cachedTick;

    /**
     * A scoreWidth of 0 means the score is not drawn and buildLayout adds no separator for it.
     */
    private record SidebarEntry(class_2561 name, class_2561 score, int scoreWidth) {}

    private record Layout(class_2561 title, List<SidebarEntry> entries, int contentWidth, int width, int height) {}

    public ScoreboardHudElement(ScoreboardToggleModule module) {
        super("scoreboard_toggle", DEFAULT_X, DEFAULT_Y);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        if (!module.isEnabled()) return false;
        class_310 client = class_310.method_1551();
        boolean editing = client.field_1755 instanceof HudEditorScreen;
        // The objective lookup is skipped while editing, because editing alone makes the panel
        // visible.
        return shows(editing, !editing && sidebarObjective(client) != null, BetterF3State.hidesSidebar());
    }

    static boolean shows(boolean editing, boolean hasObjective, boolean hiddenByF3) {
        // Outside the editor the panel needs an objective and must not be hidden by BetterF3State;
        // e.g. shows(false, true, true) is false.
        return editing || (hasObjective && !hiddenByF3);
    }

    @Override
    public int getWidth(class_310 client) {
        return layout(client).width();
    }

    @Override
    public int getHeight(class_310 client) {
        return layout(client).height();
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        Layout layout = layout(client);
        // The header band and the row area are filled with different method_19345 arguments, 0.4
        // and 0.3, so the header stands apart from the rows.
        context.method_25294(x, y, x + layout.width(), y + HEADER_HEIGHT, client.field_1690.method_19345(0.4F));
        context.method_25294(x, y + HEADER_HEIGHT, x + layout.width(), y + layout.height(), client.field_1690.method_19345(0.3F));

        // Centers the title over the content area; e.g. contentWidth 80 and title width 40 give
        // titleX = x + 2 + 40 - 20 = x + 22.
        int titleX = x + HORIZONTAL_PADDING + layout.contentWidth() / 2 - client.field_1772.method_27525(layout.title()) / 2;
        context.method_51439(client.field_1772, layout.title(), titleX, y + 1, 0xFFFFFFFF, false);

        for (int i = 0; i < layout.entries().size(); i++) {
            SidebarEntry entry = layout.entries().get(i);
            // Rows begin ROWS_OFFSET (10) below the top, just past the 9-pixel header, and step 9
            // pixels each; row index 2 sits at y + 28.
            int rowY = y + ROWS_OFFSET + i * ROW_HEIGHT;
            context.method_51439(client.field_1772, entry.name(), x + HORIZONTAL_PADDING, rowY, 0xFFFFFFFF, false);
            if (entry.scoreWidth() > 0) {
                // The score's x is the panel width minus its own width, so it ends flush with the
                // right edge.
                context.method_51439(client.field_1772, entry.score(), x + layout.width() - entry.scoreWidth(), rowY, 0xFFFFFFFF, false);
            }
        }
    }

    private Layout layout(class_310 client) {
        class_266 objective = sidebarObjective(client);
        class_2561 title = objective == null ? null : objective.method_1114();
        boolean hideScores = module.isHideScores();
        boolean editing = client.field_1755 instanceof HudEditorScreen;
        int tick = client.field_1705.method_1738();
        // The objective and title are compared by reference, and any change of the hud tick value
        // also triggers a rebuild, so the layout is rebuilt at most once per tick unless another
        // input changes.
        if (cachedLayout == null || objective != cachedObjective || title != cachedTitle
                || hideScores != cachedHideScores || editing != cachedEditing || tick != cachedTick) {
            cachedLayout = objective == null
                    ? editorPreviewLayout(client, editing)
                    : sidebarLayout(client, objective);
            cachedObjective = objective;
            cachedTitle = title;
            cachedHideScores = hideScores;
            cachedEditing = editing;
            cachedTick = tick;
        }
        return cachedLayout;
    }

    // Mirrors vanilla's sidebar ordering, 15-row limit and width arithmetic.
    private Layout sidebarLayout(class_310 client, class_266 objective) {
        class_269 scoreboard = objective.method_1117();
        class_9022 numberFormat = objective.method_55380(class_9025.field_47567);
        List<SidebarEntry> entries = new ArrayList<>();
        // Entries for which method_55385 is true are dropped before sorting, and only the first 15
        // sorted entries are kept.
        for (class_9011 scoreboardEntry : scoreboard.method_1184(objective).stream()
                .filter(entry -> !entry.method_55385()).sorted(VANILLA_ORDER).limit(15L).toList()) {
            class_268 team = scoreboard.method_1164(scoreboardEntry.comp_2127());
            class_2561 name = class_268.method_1142(team, scoreboardEntry.method_55387());
            // With hide scores on, the score is empty text with width 0, so buildLayout reserves
            // no space for a separator.
            class_2561 score = module.isHideScores() ? class_2561.method_43473() : scoreboardEntry.method_55386(numberFormat);
            entries.add(new SidebarEntry(name, score, module.isHideScores() ? 0 : client.field_1772.method_27525(score)));
        }
        return buildLayout(client, objective.method_1114(), entries);
    }

    private Layout editorPreviewLayout(class_310 client, boolean editing) {
        if (!editing) {
            return buildLayout(client, class_2561.method_43470("Scoreboard"), List.of());
        }
        List<SidebarEntry> sample = List.of(
                new SidebarEntry(class_2561.method_43470("Example Player"), class_2561.method_43470("12"),
                        module.isHideScores() ? 0 : client.field_1772.method_1727("12")),
                new SidebarEntry(class_2561.method_43470("Another Entry"), class_2561.method_43470("7"),
                        module.isHideScores() ? 0 : client.field_1772.method_1727("7")),
                new SidebarEntry(class_2561.method_43470("Scoreboard Preview"), class_2561.method_43470("1"),
                        module.isHideScores() ? 0 : client.field_1772.method_1727("1")));
        return buildLayout(client, class_2561.method_43470("Scoreboard"), sample);
    }

    private Layout buildLayout(class_310 client, class_2561 title, List<SidebarEntry> entries) {
        // Width starts at the title width and grows to the widest row; e.g. a name of 50 with a
        // score of 12 needs 50 plus the ": " width plus 12.
        int contentWidth = client.field_1772.method_27525(title);
        int separatorWidth = client.field_1772.method_1727(": ");
        for (SidebarEntry entry : entries) {
            contentWidth = Math.max(contentWidth, client.field_1772.method_27525(entry.name())
                    + (entry.scoreWidth() > 0 ? separatorWidth + entry.scoreWidth() : 0));
        }
        // Height is the 10-pixel offset plus 9 per row: three rows give 37, and no rows leave just
        // 10.
        int height = ROWS_OFFSET + entries.size() * ROW_HEIGHT;
        return new Layout(title, entries, contentWidth, panelWidth(contentWidth), height);
    }

    static int panelWidth(int contentWidth) {
        // Adds PANEL_EXTRA_WIDTH (4) to the content width; e.g. 66 becomes 70.
        return contentWidth + PANEL_EXTRA_WIDTH;
    }

    private class_266 sidebarObjective(class_310 client) {
        // Without a world or a player this returns null, which makes layout() use the empty or
        // preview layout.
        if (client.field_1687 == null || client.field_1724 == null) return null;
        class_269 scoreboard = client.field_1687.method_8428();
        class_266 objective = null;
        // The player's team color slot takes precedence over the default sidebar slot.
        class_268 team = scoreboard.method_1164(client.field_1724.method_5820());
        if (team != null) {
            // The team's method_1202 value is mapped to a display slot; a null slot, or a slot
            // with no objective, falls through to field_45157.
            class_8646 teamSlot = class_8646.method_52622(team.method_1202());
            if (teamSlot != null) objective = scoreboard.method_1189(teamSlot);
        }
        return objective != null ? objective : scoreboard.method_1189(class_8646.field_45157);
    }

    public boolean isVanillaAnchored() {
        return vanillaAnchored;
    }

    // The pixel X/Y vanilla's sidebar renders at right now.
    public int getAnchoredPixelX(class_310 client) {
        // Right-aligns the panel's scaled width against the current screen width.
        return anchoredX(client.method_22683().method_4486(), HudLayout.scaledWidth(this, client));
    }

    public int getAnchoredPixelY(class_310 client) {
        return anchoredY(client.method_22683().method_4502(), layout(client).entries().size(),
                getScale(), HudLayout.scaledHeight(this, client));
    }

    static int anchoredX(int screenWidth, int scaledWidth) {
        // Leaves a 1-pixel gap on the right and clamps at 0; e.g. screen 480 and width 90 give
        // 389, while a panel wider than the screen gives 0.
        return Math.max(0, screenWidth - scaledWidth - VANILLA_RIGHT_MARGIN);
    }

    static int anchoredY(int screenHeight, int rows, double scale, int scaledHeight) {
        // Example: screen height 270, 5 rows, scale 1.0, scaled height 55 give rowsHeight 45 and y
        // = 135 + 15 - 45 - 10 = 95, which already lies within 0..215.
        int rowsHeight = (int) Math.round(rows * ROW_HEIGHT * scale);
        int y = screenHeight / 2 + rowsHeight / 3 - rowsHeight
                - (int) Math.round(ROWS_OFFSET * scale);
        return Math.max(0, Math.min(y, screenHeight - scaledHeight));
    }

    public void setVanillaAnchored(boolean vanillaAnchored) {
        this.vanillaAnchored = vanillaAnchored;
    }

    // Converts the current anchored position into a regular draggable one, so dragging
    // doesn't jump the panel back to vanilla's spot.
    public void releaseVanillaAnchor(class_310 client) {
        // Does nothing once released, so repeated calls keep the stored position.
        if (!vanillaAnchored) return;
        int width = HudLayout.scaledWidth(this, client);
        int height = HudLayout.scaledHeight(this, client);
        int x = HudLayout.pixelX(this, client);
        int y = HudLayout.pixelY(this, client);
        // The pixel position is read while the flag is still true and stored as normalized
        // coordinates before the flag is cleared.
        setNormalizedPosition(HudLayout.normalizeX(x, width, client), HudLayout.normalizeY(y, height, client));
        vanillaAnchored = false;
    }

    public void resetToVanilla() {
        // Resetting restores scale 1.0 and the default position as well as re-anchoring the panel.
        setScale(1.0);
        setNormalizedPosition(DEFAULT_X, DEFAULT_Y);
        vanillaAnchored = true;
    }
}
