/*
 * Builds a scaled menu panel with a category sidebar, a search field, favourites and close
 * buttons, and a module grid, and swaps the grid for a SettingsPanel page for client settings,
 * presets or a single module. Mouse positions are divided by the menu scale before they reach
 * SettingsPanel, ModuleGrid or the superclass, and drawing runs inside a matching scale matrix, so
 * all layout works in logical units. Typed search text is only stored on change and applied to the
 * grid on the next tick. The current view (category, query, scroll offset, open module, favourites
 * filter) is written to a static AllTabScrollMemory from method_25419 and method_25432, and read
 * back on the first setup when no initial module is given.
 */
package com.brisarix.client.gui;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.gui.component.CategoryButton;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ModuleTile;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.scale.GuiScaleLevels;
import com.brisarix.client.gui.settings.KeyCapture;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Unified module menu and settings panel. */
public class ClientScreen extends class_437 {
    /**
     * MODULES is the only mode in which the grid is active and takes wheel and scrollbar input;
     * MODULE_SETTINGS hides the sidebar and top-bar widgets and gives the settings page almost the
     * whole panel.
     */
    private enum Mode { MODULES, CLIENT_SETTINGS, PRESETS, MODULE_SETTINGS }

    /**
     * Static so the saved view outlives each screen instance and can be restored the next time a
     * screen is opened.
     */
    private static final AllTabScrollMemory ALL_TAB_SCROLL_MEMORY = new AllTabScrollMemory();
    /**
     * Category marker saved for the New Modules view; restoreView checks it before trying
     * ModuleCategory.valueOf.
     */
    private static final String NEW_MODULES_VIEW = "NEW_MODULES";
    private static final class_2561 TITLE = class_2561.method_43470("BRISARIX");
    private static final class_2561 KEY_PROMPT =
            class_2561.method_43470("Press a key \u00b7 Esc or Backspace clears");
    /**
     * All sizes are in logical units, before the menu scale matrix is applied.
     */
    private static final int SIDEBAR_WIDTH = 146, TOP_BAR_HEIGHT = 30, PADDING = 10, GAP = 8;
    /**
     * Pixels per wheel step: a scrollY of 1 calls grid.scrollBy(-24).
     */
    private static final int SCROLL_SPEED = 24;
    private static final int SEARCH_WIDTH = 180, TOP_BUTTON_SIZE = 16;

    private Mode mode = Mode.MODULES;
    private ModuleCategory selectedCategory;
    private boolean newModulesSelected, favouritesOnly;
    private final KeyCapture keyCapture = new KeyCapture();
    /**
     * The panel shares keyCapture with the tick loop and reaches back into this screen through
     * PanelHost for its area, the scale, child widgets and closing the module page.
     */
    private final SettingsPanel settings = new SettingsPanel(this, this.field_22787, this.field_22793, keyCapture, new PanelHost());
    private final FavouriteModules favourites = new FavouriteModules(Brisarix.clientSettings().favouriteModules());
    /**
     * Names of the menu-listed modules, refilled on every setup and handed to favourites.toggle.
     */
    private final List<String> moduleNames = new ArrayList<>();
    /**
     * The grid adds and removes its tile widgets as children of this screen through these two
     * callbacks.
     */
    private final ModuleGrid grid = new ModuleGrid(this.field_22793, new TileActions(), w -> this.method_37063(w), w -> this.method_37066(w));
    private class_342 searchField;
    private ThemedButton favouritesButton;
    /**
     * Favourites, close and sidebar buttons; they are drawn by hand in renderMenu and shown or
     * hidden together by setChromeVisible, while the search field is handled beside them.
     */
    private final List<class_339> chromeWidgets = new ArrayList<>();
    /**
     * lastSearchQuery is the query the grid was last built with; pendingSearchQuery is written by
     * the search field and copied over in the tick.
     */
    private String headerLabel = "", lastSearchQuery = "", pendingSearchQuery = "";
    private double scale = 1;
    private int scaleLevel;
    private int logicalWidth, logicalHeight;
    private final Module initialModule;
    /**
     * False until the first setup finishes, so the snapshot restore and the opening of
     * initialModule happen once and later setups keep the current state.
     */
    private boolean initialized;
    /**
     * Held only during the first setup and cleared right after it is used.
     */
    private AllTabScrollMemory.Snapshot restoredMenuSnapshot;

    public ClientScreen() { this(null); }
    public ClientScreen(Module initialModule) { super(class_2561.method_43470("Brisarix Client")); this.initialModule = initialModule; }

    private Rect panelBounds() {
        // Width is capped at 760 and held to at least 480. Example: logicalWidth 1000 gives
        // min(960, 760) = 760; logicalWidth 400 gives 360, raised to 480, so x = (400 - 480) / 2 =
        // -40 and the panel spreads past both edges.
        int width = Math.max(480, Math.min(logicalWidth - 40, 760)), height = Math.max(320, Math.min(logicalHeight - 40, 500));
        return new Rect((logicalWidth - width) / 2, (logicalHeight - height) / 2, width, height);
    }

    private Rect contentBounds() {
        Rect panel = panelBounds();
        int left = panel.x() + SIDEBAR_WIDTH, top = panel.y() + TOP_BAR_HEIGHT;
        // The content area is the panel minus the sidebar on the left and the top bar above, so
        // its width is panel.width() - SIDEBAR_WIDTH.
        return new Rect(left, top, panel.x() + panel.width() - left, panel.y() + panel.height() - top);
    }

    private Rect gridArea() {
        Rect content = contentBounds();
        return new Rect(content.x() + GAP, content.y() + GAP, content.width() - GAP * 2, content.height() - GAP * 2);
    }

    private Rect settingsArea() {
        // With the sidebar hidden, the module page spans the panel width less 20 on each side and
        // stops 10 above the panel bottom.
        if (mode == Mode.MODULE_SETTINGS) {
            Rect panel = panelBounds();
            int pad = 20;
            return new Rect(panel.x() + pad, panel.y() + TOP_BAR_HEIGHT, panel.width() - pad * 2,
                    panel.height() - TOP_BAR_HEIGHT - 10);
        }
        return contentBounds();
    }

    private void updateScale() {
        // The configured scale value is mapped to a level, and MenuScale turns that level plus the
        // window and screen sizes into the factor used for both input and drawing.
        scaleLevel = GuiScaleLevels.level(Brisarix.clientSettings().menuScaleLevel().getValue().doubleValue());
        class_1041 window = field_22787.method_22683();
        scale = MenuScale.scale(scaleLevel, window.method_4495(), window.method_4489(), window.method_4506(),
                field_22789, field_22790);
        // Logical size is the screen size expressed at the menu scale, so logical coordinates
        // multiplied by the scale cover the screen.
        logicalWidth = MenuScale.logicalSize(field_22789, scale);
        logicalHeight = MenuScale.logicalSize(field_22790, scale);
    }

    private int toLogicalX(double x) { return MenuScale.toLogical(x, scale); }
    private int toLogicalY(double y) { return MenuScale.toLogical(y, scale); }
    /**
     * Only the position is converted; the third component is carried over unchanged.
     */
    private class_11909 toLogicalClick(class_11909 event) {
        return new class_11909(toLogicalX(event.comp_4798()), toLogicalY(event.comp_4799()), event.comp_4800());
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        updateScale();
        // All chrome widgets are created anew below, so the old references are dropped first.
        chromeWidgets.clear();
        List<Module> listed = Brisarix.modules().getModules().stream().filter(Module::isListedInMenu).toList();
        moduleNames.clear();
        for (Module module : listed) moduleNames.add(module.getName());
        grid.reset(listed, BrisarixClient.VERSION);
        Rect panel = panelBounds();
        // Buttons are laid out from the right edge: close 6 in, favourites 4 to its left, search 6
        // further left. With panel x 100 and width 760: closeX = 838, favouritesX = 818, search x
        // = 632.
        int closeX = panel.x() + panel.width() - 6 - TOP_BUTTON_SIZE;
        int favouritesX = closeX - 4 - TOP_BUTTON_SIZE;
        int topY = panel.y() + 7;
        searchField = new class_342(this.field_22793, favouritesX - 6 - SEARCH_WIDTH, topY, SEARCH_WIDTH, TOP_BUTTON_SIZE,
                class_2561.method_43470("Search"));
        searchField.method_47404(class_2561.method_43470("Search modules..."));
        searchField.method_1880(64);
        // A saved view is restored only on the first setup of a screen opened without a specific
        // module.
        if (initialModule == null && !initialized) {
            restoredMenuSnapshot = ALL_TAB_SCROLL_MEMORY.restore(System.nanoTime());
            if (restoredMenuSnapshot != null) restoreView(restoredMenuSnapshot);
        }
        // Later setups keep the live query; the first one takes the snapshot's query, or an empty
        // string.
        lastSearchQuery = initialized
                ? lastSearchQuery
                : restoredMenuSnapshot == null ? "" : normalizeSearchQuery(restoredMenuSnapshot.query());
        pendingSearchQuery = lastSearchQuery;
        searchField.method_1852(lastSearchQuery);
        // The responder only records the normalized text; the grid is rebuilt from it in the tick.
        searchField.method_1863(value -> pendingSearchQuery = normalizeSearchQuery(value));
        this.method_37063(searchField);
        favouritesButton = ThemedButton.icon(this.field_22793, favouritesX, topY, TOP_BUTTON_SIZE, null, "Favourites", this::toggleFavouritesOnly);
        updateFavouritesButton();
        chromeWidgets.add(this.method_37063(favouritesButton));
        ThemedButton closeButton = new ThemedButton(this.field_22793, closeX, topY, TOP_BUTTON_SIZE, TOP_BUTTON_SIZE,
                class_2561.method_43470("X"), this::method_25419);
        chromeWidgets.add(this.method_37063(closeButton));

        // Drops the New Modules selection once no module counts as new, so the grid falls back to
        // the category or all view.
        if (newModulesSelected && !grid.hasNewModules()) newModulesSelected = false;
        for (CategoryButton button : ModuleMenuSidebar.build(this.field_22793, panel.x() + 6, panel.y() + TOP_BAR_HEIGHT + 8,
                SIDEBAR_WIDTH - 13, panel.y() + panel.height() - 8, grid.hasNewModules(), new SidebarActions())) {
            chromeWidgets.add(this.method_37063(button));
        }
        // Opening a given module goes straight to its page; openSettings builds the grid itself.
        if (initialModule != null && !initialized) {
            initialized = true;
            openSettings(initialModule);
        } else {
            rebuildGrid();
            // Scroll is restored only after rebuildGrid, so the saved offset applies to the
            // rebuilt grid.
            if (!initialized) { initialized = true; grid.restoreScroll(restoredMenuSnapshot); }
            // Non-null only during the first setup, because the snapshot is cleared on the next
            // line.
            Module restoredModule = restoredModule();
            restoredMenuSnapshot = null;
            if (restoredModule != null) openSettings(restoredModule);
            else settings.rebuild();
        }
        setChromeVisible(mode != Mode.MODULE_SETTINGS);
    }

    private void restoreView(AllTabScrollMemory.Snapshot snapshot) {
        favouritesOnly = snapshot.favouritesOnly();
        // A stored name that no longer matches a ModuleCategory leaves selectedCategory null,
        // which shows all modules.
        if (NEW_MODULES_VIEW.equals(snapshot.category())) newModulesSelected = true;
        else if (snapshot.category() != null) {
            try { selectedCategory = ModuleCategory.valueOf(snapshot.category()); }
            catch (IllegalArgumentException ignored) { selectedCategory = null; }
        }
    }

    private Module restoredModule() {
        // Null when there is no snapshot, no saved module, or no module by that name any more.
        return restoredMenuSnapshot == null || restoredMenuSnapshot.moduleName() == null ? null
                : Brisarix.modules().getModule(restoredMenuSnapshot.moduleName()).orElse(null);
    }

    private void showView(ModuleCategory category, boolean newModules) {
        mode = Mode.MODULES; selectedCategory = category; newModulesSelected = newModules;
        // Changing view always starts from the top and closes any settings page.
        grid.resetScroll();
        rebuildGrid();
        settings.hide();
        settings.rebuild();
    }

    private void toggleFavouritesOnly() {
        favouritesOnly = !favouritesOnly;
        updateFavouritesButton();
        // In grid mode only the grid is refreshed; from any settings page the toggle returns to
        // the grid with the current category.
        if (mode == Mode.MODULES) { grid.resetScroll(); rebuildGrid(); }
        else showView(selectedCategory, newModulesSelected);
    }

    private void updateFavouritesButton() {
        favouritesButton.setIcon(GuiIcons.ui(favouritesOnly ? "fav_on" : "fav_off"));
        favouritesButton.setPrimary(favouritesOnly);
        favouritesButton.setTooltipText(favouritesOnly ? "Show all modules" : "Show favourites only");
    }

    private void openClientSettings() {
        // The mode is set before rebuildGrid so the grid is switched off for this page.
        settings.showClientSettings(); mode = Mode.CLIENT_SETTINGS; rebuildGrid(); settings.rebuild();
    }

    private void openPresets() {
        settings.showPresets(); mode = Mode.PRESETS; rebuildGrid(); settings.rebuild();
    }

    private void openSettings(Module module) {
        settings.showModule(module); mode = Mode.MODULE_SETTINGS; setChromeVisible(false);
        rebuildGrid(); settings.rebuild();
    }

    private void closeSettings() {
        settings.hide(); mode = Mode.MODULES; setChromeVisible(true);
        rebuildGrid(); settings.rebuild();
    }

    private String normalizeSearchQuery(String query) {
        // Lower-casing with Locale.ROOT keeps matching the same on every system locale: "  Sprint
        // " becomes "sprint".
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    private void rebuildGrid() {
        // The grid is built as active only in MODULES mode and is filtered by category, New
        // Modules, favourites and the query.
        grid.rebuild(mode == Mode.MODULES, gridArea(), new ModuleGrid.Filter(selectedCategory, newModulesSelected,
                favouritesOnly, lastSearchQuery));
        String label = newModulesSelected ? "NEW MODULES" : selectedCategory == null
                ? "ALL MODULES" : selectedCategory.getDisplayName().toUpperCase(Locale.ROOT);
        // The header is cut to fit between the content's left edge and 8 before the search field,
        // at least 1 wide. With the layout above: 632 - 8 - 246 = 378.
        headerLabel = this.field_22793.method_27523(label,
                Math.max(1, searchField.method_46426() - 8 - contentBounds().x()));
    }

    private void setChromeVisible(boolean visible) {
        if (searchField != null) searchField.field_22764 = searchField.field_22763 = visible;
        for (class_339 widget : chromeWidgets) widget.field_22764 = widget.field_22763 = visible;
    }

    @Override
    public void method_25393() {
        settings.tick();
        super.method_25393();
        // A changed scale level is applied only while the left mouse button is up, and the panel's
        // focus is captured before method_41843 and restored after it.
        if (GuiScaleLevels.level(Brisarix.clientSettings().menuScaleLevel().getValue().doubleValue()) != scaleLevel
                && GLFW.glfwGetMouseButton(field_22787.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                != GLFW.GLFW_PRESS) {
            SettingsPanel.FocusSpot focus = settings.captureFocus();
            this.method_41843();
            settings.restoreFocus(focus);
        }
        // Applies a changed search at most once per tick.
        if (!pendingSearchQuery.equals(lastSearchQuery)) {
            lastSearchQuery = pendingSearchQuery;
            rebuildGrid();
        }
        if (keyCapture.isListening() && field_22787 != null && field_22787.method_22683() != null) {
            // poll reports true once a key has been captured, and the new binding is then saved.
            if (keyCapture.poll(field_22787.method_22683().method_4490())) settings.saveConfig();
        }
    }

    @Override
    public boolean method_25422() { return !keyCapture.isListening(); }

    @Override
    public void method_25419() {
        // The panel is told first, then the view and config are saved, and only then is
        // HudEditorScreen opened.
        settings.menuClosing();
        saveModuleMenuMemory();
        settings.saveConfig();
        field_22787.method_1507(new HudEditorScreen());
    }

    @Override
    public void method_25432() {
        saveModuleMenuMemory();
        super.method_25432();
    }

    private void saveModuleMenuMemory() {
        // Client settings and presets are not remembered; clearing the memory makes the next open
        // start at the default view.
        if (mode == Mode.CLIENT_SETTINGS || mode == Mode.PRESETS) {
            ALL_TAB_SCROLL_MEMORY.clear();
            return;
        }
        String view = newModulesSelected ? NEW_MODULES_VIEW : selectedCategory == null ? null : selectedCategory.name();
        // A module name is stored only while its page is open, so reopening returns to that page.
        ALL_TAB_SCROLL_MEMORY.save(view, lastSearchQuery, grid.scrollOffset(),
                mode == Mode.MODULE_SETTINGS && settings.module() != null ? settings.module().getName() : null,
                favouritesOnly, System.nanoTime());
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        class_11909 logicalEvent = toLogicalClick(event);
        // Input goes to the settings panel first, then to the grid scrollbar in grid mode, then to
        // the superclass, all in logical coordinates.
        if (settings.mouseClicked(logicalEvent, doubleClick)) return true;
        if (mode == Mode.MODULES && grid.scrollbarClicked((int) logicalEvent.comp_4798(), (int) logicalEvent.comp_4799())) return true;
        return super.method_25402(logicalEvent, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        class_11909 logicalEvent = toLogicalClick(event);
        // Drag deltas are divided by the scale as well, so dragged widgets follow the cursor at
        // any scale.
        if (settings.mouseDragged(logicalEvent, dragX / scale, dragY / scale)
                || grid.scrollbarDragged((int) logicalEvent.comp_4799())) return true;
        return super.method_25403(logicalEvent, dragX / scale, dragY / scale);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        class_11909 logicalEvent = toLogicalClick(event);
        if (settings.mouseReleased(logicalEvent) || grid.scrollbarReleased()) return true;
        return super.method_25406(logicalEvent);
    }

    @Override
    public void method_16014(double x, double y) {
        // Hover updates are skipped while the panel shows an overlay.
        if (settings.overlayOpen()) return;
        super.method_16014(toLogicalX(x), toLogicalY(y));
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Key and character events carry no position, so they are passed on without conversion.
        return settings.keyPressed(event) || super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        return settings.charTyped(event) || super.method_25400(event);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        x = toLogicalX(x);
        y = toLogicalY(y);
        if (settings.mouseScrolled(x, y, scrollX, scrollY)) return true;
        Rect area = gridArea();
        // The wheel scrolls the grid only when the pointer is inside the grid area in MODULES
        // mode; scrolling up (positive scrollY) lowers the offset.
        boolean over = mode == Mode.MODULES && x >= area.x() && x < area.x() + area.width()
                && y >= area.y() && y < area.y() + area.height();
        if (!over) return super.method_25401(x, y, scrollX, scrollY);
        grid.scrollBy(-scrollY * SCROLL_SPEED);
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float delta) {
        // The dimming is drawn at full screen size before the scale matrix, and skipped when the
        // module page asks for an undimmed world.
        if (!isClearTweakBackground()) graphics.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale((float) scale);
        MenuScale.setDrawing(true);
        // The finally block resets the drawing flag and pops the matrix even if drawing throws, so
        // neither leaks into later frames.
        try { renderMenu(graphics, toLogicalX(x), toLogicalY(y), delta); }
        finally {
            MenuScale.setDrawing(false);
            graphics.method_51448().popMatrix();
        }
    }

    private void renderMenu(class_332 graphics, int x, int y, float delta) {
        Rect panel = panelBounds();
        graphics.method_25294(panel.x(), panel.y(), panel.x() + panel.width(), panel.y() + panel.height(),
                mode == Mode.MODULE_SETTINGS ? Theme.PANEL_RAISED : Theme.BACKGROUND);
        drawBorder(graphics, panel.x(), panel.y(), panel.width(), panel.height(), Theme.BORDER);
        graphics.method_25294(panel.x(), panel.y(), panel.x() + panel.width(), panel.y() + TOP_BAR_HEIGHT, Theme.PANEL);
        graphics.method_25294(panel.x(), panel.y() + TOP_BAR_HEIGHT - 1, panel.x() + panel.width(),
                panel.y() + TOP_BAR_HEIGHT, Theme.ACCENT);
        graphics.method_27535(this.field_22793, TITLE, panel.x() + PADDING, panel.y() + 10, Theme.ACCENT_BRIGHT);

        Rect content = contentBounds();
        if (mode != Mode.MODULE_SETTINGS) {
            graphics.method_25294(panel.x(), content.y(), panel.x() + SIDEBAR_WIDTH, panel.y() + panel.height(), Theme.PANEL);
            graphics.method_25294(panel.x() + SIDEBAR_WIDTH - 1, content.y(), panel.x() + SIDEBAR_WIDTH,
                    panel.y() + panel.height(), Theme.BORDER);
            // Chrome widgets are drawn here inside the scaled matrix with logical mouse
            // coordinates, and only when not on a module page.
            for (class_339 widget : chromeWidgets) widget.method_25394(graphics, x, y, delta);
            searchField.method_25394(graphics, x, y, delta);
        }
        if (mode == Mode.MODULES) {
            graphics.method_25303(this.field_22793, headerLabel, content.x(), content.y() - 16, Theme.TEXT_SECONDARY);
            grid.render(graphics, x, y, delta);
        } else {
            settings.render(graphics, x, y, delta);
        }
        if (keyCapture.isListening()) {
            graphics.method_27534(this.field_22793, KEY_PROMPT, panel.x() + panel.width() / 2,
                    panel.y() + panel.height() - 12, Theme.ACCENT_BRIGHT);
        }
        // Tooltips are drawn last so they sit above the panel and grid.
        renderTooltips(graphics, x, y);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (!isClearTweakBackground()) graphics.method_25294(0, 0, field_22789, field_22790, 0x90000000);
    }

    private boolean isClearTweakBackground() {
        // Only an open module page can request the undimmed world.
        return mode == Mode.MODULE_SETTINGS && settings.showsWorldUndimmed();
    }

    private void renderTooltips(class_332 graphics, int x, int y) {
        // No tooltip is drawn while the colour picker is open, and the grid's tooltip is skipped
        // once the panel has drawn its own.
        if (settings.colorPickerOpen() || settings.renderTooltip(graphics, x, y)) return;
        if (mode == Mode.MODULES) grid.renderTooltip(graphics, x, y);
    }

    private void drawBorder(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_25294(x, y, x + width, y + 1, color); graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y, x + 1, y + height, color); graphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    @Override
    public boolean method_25421() { return false; }

    private final class TileActions implements ModuleTile.Actions {
        @Override public void openSettings(Module module) { ClientScreen.this.openSettings(module); }
        @Override public boolean isFavourite(Module module) { return favourites.contains(module.getName()); }
        @Override public void toggleFavourite(Module module) {
            // Toggling is saved at once; with the favourites filter on, the grid is rebuilt so an
            // unfavourited tile leaves the view.
            favourites.toggle(module.getName(), moduleNames);
            settings.saveConfig();
            if (favouritesOnly) rebuildGrid();
        }
    }

    private final class SidebarActions implements ModuleMenuSidebar.Actions {
        @Override public boolean isShowing(ModuleCategory category) {
            // A category is highlighted only in grid mode, with New Modules off, and when it is
            // the selected one; a null category matches the all view.
            return mode == Mode.MODULES && !newModulesSelected && selectedCategory == category;
        }
        @Override public void showCategory(ModuleCategory category) { ClientScreen.this.showView(category, false); }
        @Override public boolean isShowingNewModules() { return mode == Mode.MODULES && newModulesSelected; }
        @Override public void showNewModules() { ClientScreen.this.showView(null, true); }
        @Override public boolean isShowingPresets() { return mode == Mode.PRESETS; }
        @Override public void openPresets() { ClientScreen.this.openPresets(); }
        @Override public boolean isShowingClientSettings() { return mode == Mode.CLIENT_SETTINGS; }
        @Override public void openClientSettings() { ClientScreen.this.openClientSettings(); }
    }

    private final class PanelHost implements SettingsPanel.Host {
        @Override public Rect area() { return ClientScreen.this.settingsArea(); }
        @Override public double menuScale() { return ClientScreen.this.scale; }
        @Override public void addChild(class_339 widget) { ClientScreen.this.method_37063(widget); }
        @Override public void removeChild(class_339 widget) { ClientScreen.this.method_37066(widget); }
        /**
         * The panel's close action returns to the grid and brings the chrome back.
         */
        @Override public void closeModulePage() { ClientScreen.this.closeSettings(); }
    }
}
