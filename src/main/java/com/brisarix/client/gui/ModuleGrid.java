/*
 * Shows module tiles in a scrolling grid of 92-unit-high rows. reset stores the module list, each
 * module's lowercase search text and its new flag; rebuild then filters that list, reuses or
 * creates one tile per module, and registers the tiles through the add and remove callbacks.
 * layout places each tile from its index and the shared scroll offset, which the scrollbar, wheel
 * scrolling and restoreScroll all change through clampScroll then layout.
 */
package com.brisarix.client.gui;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.gui.component.GuiTooltips;
import com.brisarix.client.gui.component.ModuleTile;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class ModuleGrid {
    static final int GAP = 8;
    static final int SCROLLBAR_SPACE = 10;
    private static final class_2561 NO_MODULES = class_2561.method_43470("No modules found");
    private static final class_2561 NO_FAVOURITES = class_2561.method_43470("No favourites yet");

    private final class_327 textRenderer;
    private final ModuleTile.Actions actions;
    private final Consumer<ModuleTile> addChild;
    private final Consumer<ModuleTile> removeChild;
    /** Which modules the grid shows. */
    record Filter(ModuleCategory category, boolean newModules, boolean favouritesOnly, String query) {
        boolean accepts(ModuleCategory moduleCategory, boolean isNew,
                        boolean favourite, String searchText) {
            // With newModules set only the new flag matters and the category is ignored; otherwise
            // a null category accepts every category.
            if (newModules ? !isNew : category != null && moduleCategory != category) {
                return false;
            }
            // The search text is lowercased, so a query holding uppercase letters never matches.
            return (!favouritesOnly || favourite) && (query.isEmpty() || searchText.contains(query));
        }
    }

    private final List<ModuleTile> tiles = new ArrayList<>();
    /**
     * Tiles stay cached per module across rebuilds until the next reset, so filter changes reuse
     * the same tile objects.
     */
    private final Map<Module, ModuleTile> tileCache = new HashMap<>();
    private final Map<Module, String> searchText = new HashMap<>();
    private final Set<Module> newModules = new HashSet<>();
    private List<Module> modules = List.of();
    private Rect area = new Rect(0, 0, 110, 0);
    private boolean favouritesOnly;
    private int columns = 1;
    private int tileWidth = 110;
    private double scrollOffset;
    /**
     * The lambdas read area and scrollOffset live, and a scrollbar move is clamped and laid out at
     * once.
     */
    private final Scrollbar scrollbar = new Scrollbar(() -> area, this::contentHeight,
        () -> scrollOffset, offset -> { scrollOffset = offset; clampScroll(); layout(); });

    ModuleGrid(class_327 textRenderer, ModuleTile.Actions actions,
               Consumer<ModuleTile> addChild, Consumer<ModuleTile> removeChild) {
        this.textRenderer = textRenderer;
        this.actions = actions;
        this.addChild = addChild;
        this.removeChild = removeChild;
    }

    void reset(List<Module> listed, String clientVersion) {
        tiles.clear();
        tileCache.clear();
        modules = listed;
        searchText.clear();
        newModules.clear();
        for (Module module : listed) {
            // Name and description are joined with a space and lowercased with the root locale, so
            // matching does not depend on the system locale.
            searchText.put(module, (module.getName() + " "
                + module.getDescription()).toLowerCase(Locale.ROOT));
            if (NewModules.isNew(module, clientVersion)) newModules.add(module);
        }
    }

    boolean hasNewModules() { return !newModules.isEmpty(); }

    void rebuild(boolean shown, Rect area, Filter filter) {
        // Tiles from the previous build are detached first; when the grid is hidden it stops here
        // and keeps the old area and column count.
        for (ModuleTile tile : tiles) removeChild.accept(tile);
        tiles.clear();
        if (!shown) {
            return;
        }
        this.area = area;
        favouritesOnly = filter.favouritesOnly();
        // Space for the scrollbar is kept out of the tile columns.
        int tilesWidth = area.width() - SCROLLBAR_SPACE;
        columns = columns(tilesWidth);
        tileWidth = tileWidth(tilesWidth, columns);
        for (Module module : modules) {
            if (!filter.accepts(module.getCategory(),
                    newModules.contains(module), actions.isFavourite(module),
                    searchText.getOrDefault(module, ""))) {
                continue;
            }
            // New tiles start at the area origin; layout moves them to their cell.
            ModuleTile tile = tileCache.computeIfAbsent(module,
                m -> new ModuleTile(textRenderer, area.x(), area.y(),
                    tileWidth, m, actions, newModules.contains(m)));
            // Cached tiles may carry a width from an earlier layout, so it is set again on every
            // build.
            tile.method_25358(tileWidth);
            tiles.add(tile);
            addChild.accept(tile);
        }
        // Clamp before layout, since fewer tiles can lower the maximum scroll.
        clampScroll();
        layout();
    }

    static int columns(int width) {
        // Columns of at least 110 plus gaps of 8, never fewer than one; width 350 gives 358 / 118
        // = 3.
        return Math.max(1, (width + GAP) / (110 + GAP));
    }

    static int tileWidth(int width, int columns) {
        // Shares the leftover width among the columns, never below 110; width 350 with 3 columns
        // gives (350 - 16) / 3 = 111.
        return Math.max(110, (width - GAP * (columns - 1)) / columns);
    }

    /** Total height of all tile rows including the gaps between them. */
    static int contentHeight(int tileCount, int columns) {
        // Ceiling division: 7 tiles in 3 columns gives 3 rows and a height of 3 * 100 - 8 = 292.
        int rows = (tileCount + columns - 1) / columns;
        return rows <= 0 ? 0 : rows * (92 + GAP) - GAP;
    }

    double scrollOffset() { return scrollOffset; }

    void resetScroll() { scrollOffset = 0; }

    void restoreScroll(AllTabScrollMemory.Snapshot snapshot) {
        // Uses the current tiles, so this is meant to run after rebuild.
        int maxScroll = Math.max(0, contentHeight() - area.height());
        scrollOffset = snapshot == null ? 0 : snapshot.clampedOffset(maxScroll);
        layout();
    }

    void scrollBy(double amount) {
        scrollOffset += amount;
        clampScroll();
        layout();
    }

    boolean scrollbarClicked(int x, int y) { return scrollbar.mouseClicked(x, y); }

    boolean scrollbarDragged(int y) { return scrollbar.mouseDragged(y); }

    boolean scrollbarReleased() { return scrollbar.mouseReleased(); }

    private void layout() {
        int bottom = area.y() + area.height();
        for (int i = 0; i < tiles.size(); i++) {
            ModuleTile tile = tiles.get(i);
            // Row-major placement: index 4 with 3 columns lands in column 1, row 1.
            int x = area.x() + i % columns * (tileWidth + GAP);
            int y = area.y() + i / columns * (92 + GAP)
                - (int) Math.round(scrollOffset);
            tile.moveTo(x, y);
            // field_22764 is set when the tile overlaps the area vertically at all, field_22763
            // only when it lies wholly inside it.
            tile.field_22764 = y < bottom && y + 92 > area.y();
            tile.field_22763 = y >= area.y()
                && y + 92 <= bottom;
        }
    }

    private int contentHeight() { return contentHeight(tiles.size(), columns); }

    private void clampScroll() {
        int maxScroll = Math.max(0, contentHeight() - area.height());
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    void render(class_332 context, int mouseX, int mouseY, float delta) {
        // Tiles are drawn between method_44379 with the area's corners and method_44380; the
        // scrollbar and the empty-state text come after.
        context.method_44379(area.x(), area.y(), area.x() + area.width(),
            area.y() + area.height());
        for (ModuleTile tile : tiles) tile.method_25394(context, mouseX, mouseY, delta);
        context.method_44380();
        Scrollbar.draw(context, area, contentHeight(), scrollOffset);
        if (tiles.isEmpty()) {
            // The message follows the favouritesOnly flag stored by the last rebuild.
            context.method_27534(textRenderer, favouritesOnly
                    ? NO_FAVOURITES : NO_MODULES,
                area.x() + area.width() / 2, area.y() + 10, Theme.TEXT_MUTED);
        }
    }

    boolean renderTooltip(class_332 context, int mouseX, int mouseY) {
        for (ModuleTile tile : tiles) {
            // Only a tile with both flags set can show a tooltip; the first match wins, and true
            // tells the caller one was drawn.
            if (tile.field_22764 && tile.field_22763 && tile.method_49606()) {
                GuiTooltips.draw(context, textRenderer,
                    tile.tooltipAt(mouseX, mouseY), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }
}
