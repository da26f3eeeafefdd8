/*
 * Builds and draws a settings page for choosing items to highlight. On the left is a grid of
 * available items, filtered by a category tab and search text; on the right is a scrollable list
 * of chosen items, each with color, enable and remove controls. layout computes every bound, tab,
 * search field and row widget through the SettingsPageContext, and renderContent, the mouse
 * handlers and the scrollbars all read what it stored, so layout must run first. Edits call
 * ctx.rebuild to lay out again. Both panels share ITEM_ROW_HEIGHT and the visible-row helpers, and
 * each scroll offset is clamped to its content height whenever it changes.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchButton;
import com.brisarix.client.gui.component.ColorSwatchRow;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule.SelectedItem;
import com.brisarix.client.modules.visual.ItemHighlighterModule.SelectorItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;

public final class ItemHighlighterPage implements SettingsPage {
    /**
     * One category button; its bounds are computed in layout and used both for drawing and for hit
     * testing in categoryAt.
     */
    private record CategoryTab(String name, Rect bounds, class_1799 icon) {
    }

    /** Height of one row in both the item grid and the highlighted list. */
    private static final int ITEM_ROW_HEIGHT = 34;
    /**
     * renderContent and itemAt apply the same floor, so drawn cells and clickable cells stay
     * aligned.
     */
    private static final int ITEM_CELL_MIN_WIDTH = 40;

    private final ItemHighlighterModule module;
    /**
     * Cleared and refilled on every layout call.
     */
    private final List<CategoryTab> itemCategoryTabs = new ArrayList<>();
    /**
     * Swatch, toggle and remove widgets of every highlighted row, kept so updateWidgetVisibility
     * can act on just these.
     */
    private final List<class_339> selectedRowWidgets = new ArrayList<>();
    /**
     * Set by layout; the scrollbar setters, rendering and click handling dereference it, so none
     * of them may run before the first layout.
     */
    private SettingsPageContext ctx;
    private Rect itemSelectorBounds;
    private Rect itemSelectedBounds;
    private class_342 itemSearchField;
    /**
     * Filtered grid contents; index i sits at row i / itemGridColumns, column i % itemGridColumns.
     */
    private List<SelectorItem> visibleItemChoices = List.of();
    /**
     * Must equal one of module.getCategories() for a tab to render as selected.
     */
    private String itemCategory = "PVP Items";
    /**
     * Starts at 1 so the divisions below are valid before the first layout.
     */
    private int itemGridColumns = 1;

    /**
     * Pixel offsets, kept as doubles because wheel steps are fractional; they are rounded when
     * drawing and hit testing.
     */
    private double itemSelectorScroll;
    private double itemSelectedScroll;

    /**
     * The suppliers read the fields lazily, so the scrollbar always uses the rectangles and
     * content from the latest layout.
     */
    private final Scrollbar selectorScrollbar = new Scrollbar(
            () -> itemSelectorBounds,
            this::itemSelectorContentHeight,
            () -> itemSelectorScroll,
            o -> {
                // Clamps to [0, content - height]. Example: 10 items in 2 columns is 5 rows, 170
                // px; in a 100 px panel an offset of 90 becomes 70 and -5 becomes 0.
                itemSelectorScroll = Math.max(0, Math.min(Math.max(0, itemSelectorContentHeight() - itemSelectorBounds.height()), o));
                ctx.rebuild();
            });

    /**
     * Same clamp-and-rebuild pattern for the highlighted list, sized by selectedItemContentHeight.
     */
    private final Scrollbar selectedScrollbar = new Scrollbar(
            () -> itemSelectedBounds,
            this::selectedItemContentHeight,
            () -> itemSelectedScroll,
            o -> {
                itemSelectedScroll = Math.max(0, Math.min(Math.max(0, selectedItemContentHeight() - itemSelectedBounds.height()), o));
                ctx.rebuild();
            });

    public ItemHighlighterPage(ItemHighlighterModule module) {
        this.module = module;
    }

    /**
     * Lays the page out downward from rowY and returns the body's bottom edge. Each call recreates
     * the tabs, search field and row widgets, which is why every change goes through ctx.rebuild.
     */
    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        class_327 textRenderer = ctx.textRenderer();

        ctx.addLabel("New Item Highlight Color", "Default color assigned to newly selected items.",
                area.x() + 10, rowY);
        // The swatch row sits 10 px under its label, and the reset button shares the label's row.
        int colorY = rowY + 10;
        ColorSwatchRow defaultColor = ctx.addWidget(
                new ColorSwatchRow(textRenderer, area.x() + 10, colorY, SettingsUi.settingContentWidth(area),
                        18, module.getHighlightColor()::getValue,
                        () -> ctx.toggleColorPicker(module.getHighlightColor())));
        ctx.addSettingResetButton(module.getHighlightColor(), area, rowY);
        rowY += 36;

        // At most one color picker is built. A highlighted row matching the open key replaces the
        // default-color one, and creation is deferred until every row widget has been added.
        Runnable pendingPopup = null;
        Object expanded = ctx.expandedColorKey();
        // The open-picker key is compared with equals against either the highlight-color setting
        // or an item id, so one key identifies which picker is open.
        if (expanded != null && expanded.equals(module.getHighlightColor())) {
            int popupY = ctx.colorPopupY(colorY, colorY + 20);
            // Picker bounds pad the picker area by 2 px on each side at a fixed height of 95.
            Rect pickerBounds = new Rect(area.x() + 10 - 2, popupY - 2,
                    SettingsUi.settingContentWidth(area) + 4, 95);
            Rect swatchBounds = new Rect(defaultColor.method_46426(), defaultColor.method_46427(),
                    defaultColor.method_25368(), defaultColor.method_25364());
            pendingPopup = () -> ctx.addColorPicker(new ColorPickerWidget(textRenderer, area.x() + 10, popupY,
                    SettingsUi.settingContentWidth(area),
                    module.getHighlightColor()::getValue,
                    color -> {
                        module.getHighlightColor().setValue(color);
                        ctx.saveConfig();
                    }), pickerBounds, swatchBounds);
        }

        // Splits the width into grid and list with an 8 px gap. Example: inner width 600 gives
        // right = min(260, max(170, 200)) = 200 and left = 392. Inner width 300 gives left = 292 *
        // 3 / 5 = 175 and right = 117.
        int innerWidth = Math.max(80, area.width() - 20);
        int leftWidth;
        int rightWidth;
        if (innerWidth >= 428) {
            rightWidth = Math.min(260, Math.max(170, innerWidth / 3));
            leftWidth = innerWidth - rightWidth - 8;
        } else {
            leftWidth = Math.max(1, (innerWidth - 8) * 3 / 5);
            rightWidth = Math.max(1, innerWidth - leftWidth - 8);
        }
        int rightX = area.x() + 10 + leftWidth + 8;
        int bodyBottom = area.y() + area.height() - 10;

        itemCategoryTabs.clear();
        String[] categories = module.getCategories();
        // One tab column per 125 px of grid width, between 1 and 3. With left 392 that is 3
        // columns, and 7 categories then take ceil(7 / 3) = 3 rows.
        int categoryColumns = Math.max(1, Math.min(3, leftWidth / 125));
        int categoryRows = (int) Math.ceil((double) categories.length / categoryColumns);
        int categoryRowHeight = 22;
        int categoryWidth = Math.max(1, leftWidth / categoryColumns);
        for (int i = 0; i < categories.length; i++) {
            int column = i % categoryColumns;
            int categoryRow = i / categoryColumns;
            Rect bounds = new Rect(area.x() + 10 + column * categoryWidth,
                    rowY + categoryRow * categoryRowHeight, categoryWidth - 2, categoryRowHeight - 2);
            itemCategoryTabs.add(new CategoryTab(categories[i], bounds, module.getCategoryIcon(categories[i])));
        }
        int categoryBottom = rowY + categoryRows * categoryRowHeight;
        int searchY = categoryBottom + 4;
        // The query is read from the old field before it is replaced, so typed text survives a
        // rebuild.
        String query = itemSearchField == null ? "" : itemSearchField.method_1882();
        visibleItemChoices = module.getItemsForCategory(itemCategory, query);
        itemSearchField = new class_342(textRenderer, area.x() + 10, searchY, leftWidth, 16,
                class_2561.method_43470("Search items"));
        // Input is capped at 64 characters.
        itemSearchField.method_1880(64);
        itemSearchField.method_1852(query);
        itemSearchField.method_47404(class_2561.method_43470("Search item names..."));
        // Typing refilters without a rebuild. Resetting the scroll to 0 keeps the offset valid
        // when the new list is shorter.
        itemSearchField.method_1863(value -> {
            itemSelectorScroll = 0;
            visibleItemChoices = module.getItemsForCategory(itemCategory, value);
        });
        ctx.addWidget(itemSearchField);

        // Both panels are at least two rows plus 2 px tall (70 px), even if that runs past
        // bodyBottom.
        itemSelectorBounds = new Rect(area.x() + 10, searchY + 20, leftWidth,
                Math.max(ITEM_ROW_HEIGHT * 2 + 2, bodyBottom - searchY - 20));
        itemSelectedBounds = new Rect(rightX, rowY, rightWidth,
                Math.max(ITEM_ROW_HEIGHT * 2 + 2, bodyBottom - rowY));
        // One grid column per 150 px. Example: left 392 gives 2 columns of 196 px cells.
        itemGridColumns = Math.max(1, leftWidth / 150);
        int itemContentHeight = (int) Math.ceil((double) visibleItemChoices.size() / itemGridColumns) * ITEM_ROW_HEIGHT;
        int itemMaxScroll = Math.max(0, itemContentHeight - itemSelectorBounds.height());
        // Re-clamps the scroll because the new filter or width may have shortened the grid.
        itemSelectorScroll = Math.max(0, Math.min(itemMaxScroll, itemSelectorScroll));

        Rect selectedBounds = itemSelectedBounds;
        // Re-clamps the list scroll because items may have been removed since the last layout.
        itemSelectedScroll = Math.max(0, Math.min(Math.max(0, selectedItemContentHeight() - selectedBounds.height()), itemSelectedScroll));
        selectedRowWidgets.clear();
        int selectedRows = 0;
        // Entries with no selector are skipped without consuming a row index, matching
        // selectedItemContentHeight and renderContent.
        for (SelectedItem entry : module.getSelectedItems()) {
            var choice = module.selectorForId(entry.id());
            if (choice == null) {
                continue;
            }
            // Widgets are built for every row, including rows scrolled out of view;
            // updateWidgetVisibility decides which are shown.
            int itemY = selectedBounds.y() + selectedRows * ITEM_ROW_HEIGHT - (int) Math.round(itemSelectedScroll);
            // Controls are placed from the right edge: toggle at -78, swatch at -48, remove at
            // -25.
            ColorSwatchButton swatch = ctx.addWidget(new ColorSwatchButton(selectedBounds.x() + selectedBounds.width() - 48,
                    itemY + 8, 16, () -> module.getItemColor(entry.id()),
                    () -> ctx.toggleColorPicker(entry.id())));
            // Reads the module each time instead of capturing entry.enabled(), so it reflects the
            // current state; it yields false once the entry is gone.
            ToggleSwitch enabled = ctx.addWidget(new ToggleSwitch(selectedBounds.x() + selectedBounds.width() - 78,
                    itemY + 9, () -> module.getSelectedItems().stream()
                    .filter(current -> current.id().equals(entry.id()))
                    .findFirst()
                    .map(SelectedItem::enabled)
                    .orElse(false),
                    value -> {
                        module.setItemEnabled(entry.id(), value);
                        ctx.saveConfig();
                    }));
            ThemedButton remove = ctx.addWidget(new ThemedButton(textRenderer, selectedBounds.x() + selectedBounds.width() - 25,
                    itemY + 8, 18, 16, class_2561.method_43470("X"), () -> {
                // Closes the picker only if it belonged to this item, then saves and rebuilds so
                // the row disappears.
                module.removeItem(entry.id());
                if (entry.id().equals(ctx.expandedColorKey())) {
                    ctx.closeColorPicker();
                }
                ctx.saveConfig();
                ctx.rebuild();
            }));
            Collections.addAll(selectedRowWidgets, swatch, enabled, remove);

            // A row's picker opens only while the row overlaps the panel vertically.
            if (expanded != null && expanded.equals(entry.id())
                    && itemY + ITEM_ROW_HEIGHT > selectedBounds.y()
                    && itemY < selectedBounds.y() + selectedBounds.height()) {
                int popupY = ctx.colorPopupY(itemY, itemY + ITEM_ROW_HEIGHT);
                Rect pickerBounds = new Rect(selectedBounds.x() - 2, popupY - 2, selectedBounds.width() + 4, 95);
                Rect swatchBounds = new Rect(swatch.method_46426(), swatch.method_46427(),
                        swatch.method_25368(), swatch.method_25364());
                // The id is copied out so the picker callbacks use a fixed key.
                String id = entry.id();
                pendingPopup = () -> ctx.addColorPicker(new ColorPickerWidget(textRenderer,
                        selectedBounds.x(), popupY, selectedBounds.width(),
                        () -> module.getItemColor(id),
                        color -> {
                            module.setItemColor(id, color);
                            ctx.saveConfig();
                        }), pickerBounds, swatchBounds);
            }
            selectedRows++;
        }

        // Runs after the loop, so the picker is added after all row widgets.
        if (pendingPopup != null) {
            pendingPopup.run();
        }
        // Returns the body bottom, not the panel bottoms, which the 70 px minimum can push lower.
        return bodyBottom;
    }

    /**
     * Only the highlighted-row widgets are passed here, checked against that panel and the visible
     * content range.
     */
    @Override
    public void updateWidgetVisibility(int contentTop, int contentBottom) {
        SettingsUi.showOnlyInside(selectedRowWidgets, itemSelectedBounds, contentTop, contentBottom);
    }

    /**
     * Returns early until layout has stored both panel rectangles.
     */
    @Override
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        if (itemSelectorBounds == null || itemSelectedBounds == null) {
            return;
        }
        class_327 textRenderer = ctx.textRenderer();

        Rect selector = itemSelectorBounds;
        Rect selected = itemSelectedBounds;
        // Each panel's heading is drawn 11 px above it.
        context.method_27535(textRenderer, class_2561.method_43470("Available Items"),
                selector.x(), selector.y() - 11, Theme.TEXT_PRIMARY);
        context.method_27535(textRenderer, class_2561.method_43470("Highlighted Items"),
                selected.x(), selected.y() - 11, Theme.TEXT_PRIMARY);
        SettingsUi.drawPanelBox(context, selector);
        SettingsUi.drawPanelBox(context, selected);

        for (CategoryTab tab : itemCategoryTabs) {
            Rect bounds = tab.bounds();
            boolean buttonSelected = tab.name().equals(itemCategory);
            boolean buttonHovered = SettingsUi.inside(bounds, mouseX, mouseY);
            // Selected takes precedence over hovered for both the fill and the border.
            int background = buttonSelected ? Theme.ACCENT
                    : buttonHovered ? Theme.PANEL_RAISED : Theme.PANEL;
            context.method_25294(bounds.x(), bounds.y(), bounds.x() + bounds.width(),
                    bounds.y() + bounds.height(), background);
            int border = buttonSelected ? Theme.ACCENT_BRIGHT
                    : buttonHovered ? Theme.TEXT_PRIMARY : Theme.BORDER;
            SettingsUi.drawBorder(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), border);
            context.method_51427(tab.icon(), bounds.x() + 2, bounds.y() + 1);
            // The label is trimmed to the tab width minus 21 px, which leaves room for the icon,
            // with a floor of 8.
            String label = textRenderer.method_27523(tab.name(), Math.max(8, bounds.width() - 21));
            context.method_27535(textRenderer, class_2561.method_43470(label),
                    bounds.x() + 20, bounds.y() + (bounds.height() - textRenderer.field_2000) / 2,
                    buttonSelected || buttonHovered ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY);
        }

        // Uses the same formula as itemAt, so clicks land on the cells drawn here.
        int cellWidth = Math.max(ITEM_CELL_MIN_WIDTH, selector.width() / Math.max(1, itemGridColumns));
        context.method_44379(selector.x(), selector.y(), selector.x() + selector.width(),
                selector.y() + selector.height());
        int gridScroll = (int) Math.round(itemSelectorScroll);
        // Draws only rows that overlap the viewport. Example: scroll 50 and height 100 give rows 1
        // through (50 + 99) / 34 = 4.
        int end = Math.min(visibleItemChoices.size(),
                (lastVisibleRow(gridScroll, selector.height()) + 1) * itemGridColumns);
        for (int i = firstVisibleRow(gridScroll) * itemGridColumns; i < end; i++) {
            SelectorItem choice = visibleItemChoices.get(i);
            int column = i % itemGridColumns;
            int row = i / itemGridColumns;
            int cellX = selector.x() + column * cellWidth;
            int cellY = selector.y() + row * ITEM_ROW_HEIGHT - gridScroll;
            boolean hovered = mouseX >= cellX && mouseX < cellX + cellWidth
                    && mouseY >= cellY && mouseY < cellY + ITEM_ROW_HEIGHT;
            boolean selectedItem = module.isSelected(choice);
            // Selected cells get a gradient fill and a fixed border color instead of the theme
            // colors.
            if (selectedItem) {
                context.method_25296(cellX + 1, cellY + 1, cellX + cellWidth - 1,
                        cellY + ITEM_ROW_HEIGHT - 1, 0xB0A87922, 0x604C3912);
            } else {
                int background = hovered ? Theme.PANEL_RAISED : Theme.PANEL;
                context.method_25294(cellX + 1, cellY + 1, cellX + cellWidth - 1,
                        cellY + ITEM_ROW_HEIGHT - 1, background);
            }
            int border = selectedItem ? 0xFFFFD84A : hovered ? Theme.ACCENT_BRIGHT : Theme.BORDER;
            SettingsUi.drawBorder(context, cellX, cellY, cellWidth, ITEM_ROW_HEIGHT, border);
            context.method_51427(choice.stack(), cellX + 4, cellY + 9);
            // Text starts 26 px into the cell, to the right of the item icon.
            drawItemChoiceText(context, choice, cellX + 26, cellY, Math.max(10, cellWidth - 28),
                    Theme.TEXT_PRIMARY);
        }
        context.method_44380();

        context.method_44379(selected.x(), selected.y(), selected.x() + selected.width(),
                selected.y() + selected.height());
        // rowIndex still counts rows that are not drawn, so afterwards it equals the total row
        // count used for the scrollbar.
        int rowIndex = 0;
        int listScroll = (int) Math.round(itemSelectedScroll);
        int firstRow = firstVisibleRow(listScroll);
        int lastRow = lastVisibleRow(listScroll, selected.height());
        for (SelectedItem entry : module.getSelectedItems()) {
            var choice = module.selectorForId(entry.id());
            if (choice == null) {
                continue;
            }
            // Rows outside the viewport are skipped but still advance rowIndex, so later rows keep
            // their positions.
            if (rowIndex < firstRow || rowIndex > lastRow) {
                rowIndex++;
                continue;
            }
            int rowY = selected.y() + rowIndex * ITEM_ROW_HEIGHT - listScroll;
            int rowX = selected.x() + 2;
            // Disabled entries get a darker row background and muted text.
            context.method_25294(rowX, rowY + 1, selected.x() + selected.width() - 2,
                    rowY + ITEM_ROW_HEIGHT - 1, entry.enabled() ? Theme.PANEL : Theme.BACKGROUND);
            context.method_51427(choice.stack(), rowX + 3, rowY + 9);
            // The text width leaves 112 px on the right for the toggle, swatch and remove
            // controls.
            drawItemChoiceText(context, choice, rowX + 27, rowY,
                    Math.max(10, selected.width() - 112), entry.enabled() ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
            rowIndex++;
        }
        context.method_44380();

        Scrollbar.draw(context, selector, itemSelectorContentHeight(), itemSelectorScroll);
        // rowIndex * ITEM_ROW_HEIGHT equals selectedItemContentHeight, because both count the same
        // resolvable entries.
        Scrollbar.draw(context, selected, rowIndex * ITEM_ROW_HEIGHT, itemSelectedScroll);
    }

    /**
     * Row holding the top pixel, with negative scroll treated as 0. Example: scroll 70 gives row
     * 2.
     */
    static int firstVisibleRow(int scroll) {
        return Math.max(0, scroll) / ITEM_ROW_HEIGHT;
    }

    /**
     * Row holding the last visible pixel, at scroll + height - 1. Example: scroll 0 and height 68
     * give 67 / 34 = 1; height 69 reaches row 2.
     */
    static int lastVisibleRow(int scroll, int height) {
        return (Math.max(0, scroll) + Math.max(1, height) - 1) / ITEM_ROW_HEIGHT;
    }

    /**
     * Without a duration the name is centred vertically. With one, the name sits at +3 and the
     * duration at +17, drawn at 0.8 scale.
     */
    private void drawItemChoiceText(class_332 context, SelectorItem choice, int x, int rowY, int maxWidth, int color) {
        class_327 textRenderer = ctx.textRenderer();
        String name = textRenderer.method_27523(choice.name(), maxWidth);
        if (!choice.hasDuration()) {
            context.method_27535(textRenderer, class_2561.method_43470(name),
                    x, rowY + (ITEM_ROW_HEIGHT - textRenderer.field_2000) / 2, color);
            return;
        }
        context.method_27535(textRenderer, class_2561.method_43470(name), x, rowY + 3, color);
        // The duration is trimmed to maxWidth before scaling, so at 0.8 it fills at most 80% of
        // that width.
        String duration = textRenderer.method_27523(choice.duration(), maxWidth);
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, rowY + 17);
        context.method_51448().scale(0.8f);
        // A muted caller color passes through; any other color draws the duration as secondary
        // text.
        context.method_27535(textRenderer, class_2561.method_43470(duration), 0, 0,
                color == Theme.TEXT_MUTED ? Theme.TEXT_MUTED : Theme.TEXT_SECONDARY);
        context.method_51448().popMatrix();
    }

    /**
     * Handling order is scrollbars, then category tabs, then grid cells, and finally any click
     * inside either panel is consumed.
     */
    @Override
    public boolean mouseClicked(class_11909 click, boolean doubled) {
        int x = (int) click.comp_4798();
        int y = (int) click.comp_4799();

        if (selectorScrollbar.mouseClicked(x, y) || selectedScrollbar.mouseClicked(x, y)) {
            return true;
        }

        CategoryTab clickedCategory = categoryAt(x, y);
        if (clickedCategory != null) {
            // Switching category clears the search text and scroll, so the new category starts
            // unfiltered at the top.
            itemCategory = clickedCategory.name();
            itemSelectorScroll = 0;
            if (itemSearchField != null) {
                itemSearchField.method_1852("");
            }
            visibleItemChoices = module.getItemsForCategory(itemCategory, "");
            ctx.rebuild();
            return true;
        }

        SelectorItem clickedItem = itemAt(x, y);
        if (clickedItem != null) {
            // Toggles the selection: selected items are removed by selectionId, others are added.
            if (module.isSelected(clickedItem)) {
                module.removeItem(clickedItem.selectionId());
            } else {
                module.addItem(clickedItem);
            }
            ctx.saveConfig();
            ctx.rebuild();
            return true;
        }

        // Empty grid space is always consumed. In the list, a click is consumed only when no
        // visible, active widget is under it, so row controls still get their clicks.
        return SettingsUi.inside(itemSelectorBounds, x, y)
                || (SettingsUi.inside(itemSelectedBounds, x, y) && !isPointOverActivePanelWidget(x, y));
    }

    @Override
    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        int y = (int) click.comp_4799();
        // The || short-circuits, so a drag goes to the first scrollbar that handles it.
        return selectorScrollbar.mouseDragged(y) || selectedScrollbar.mouseDragged(y);
    }

    @Override
    public boolean mouseReleased(class_11909 click) {
        return selectorScrollbar.mouseReleased() || selectedScrollbar.mouseReleased();
    }

    /**
     * Each wheel unit moves 24 px, and a positive amount scrolls up. Example: offset 30 with
     * amount 2 gives -18, clamped to 0.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        if (SettingsUi.inside(itemSelectorBounds, x, y)) {
            int max = Math.max(0, itemSelectorContentHeight() - itemSelectorBounds.height());
            itemSelectorScroll = Math.max(0, Math.min(max,
                    itemSelectorScroll - verticalAmount * 24.0));
            ctx.rebuild();
            return true;
        }
        if (SettingsUi.inside(itemSelectedBounds, x, y)) {
            int max = Math.max(0, selectedItemContentHeight() - itemSelectedBounds.height());
            itemSelectedScroll = Math.max(0, Math.min(max,
                    itemSelectedScroll - verticalAmount * 24.0));
            ctx.rebuild();
            return true;
        }
        // Wheel events elsewhere on the page are consumed without scrolling anything.
        return SettingsUi.inside(ctx.area(), x, y);
    }

    /**
     * A widget counts only if both flags checked here are set and the point lies in its half-open
     * rectangle.
     */
    private boolean isPointOverActivePanelWidget(int x, int y) {
        for (class_339 widget : ctx.widgets()) {
            if (widget.field_22764 && widget.field_22763
                    && x >= widget.method_46426() && x < widget.method_46426() + widget.method_25368()
                    && y >= widget.method_46427() && y < widget.method_46427() + widget.method_25364()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first tab containing the point, or null when none does.
     */
    private CategoryTab categoryAt(int x, int y) {
        for (CategoryTab tab : itemCategoryTabs) {
            if (SettingsUi.inside(tab.bounds(), x, y)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Inverts the grid layout. Example: panel at (10, 100), cell width 196, scroll 40, click (220,
     * 130): localX 210 is column 1, localY 70 is row 2, so index 2 * 2 + 1 = 5.
     */
    private SelectorItem itemAt(int x, int y) {
        if (!SettingsUi.inside(itemSelectorBounds, x, y)) {
            return null;
        }
        int cellWidth = Math.max(ITEM_CELL_MIN_WIDTH, itemSelectorBounds.width() / Math.max(1, itemGridColumns));
        int localX = x - itemSelectorBounds.x();
        int localY = y - itemSelectorBounds.y() + (int) Math.round(itemSelectorScroll);
        int column = localX / cellWidth;
        int row = localY / ITEM_ROW_HEIGHT;
        // The column check rejects clicks in the leftover strip to the right of the last column.
        if (column < 0 || column >= itemGridColumns || row < 0) {
            return null;
        }
        int index = row * itemGridColumns + column;
        return index >= 0 && index < visibleItemChoices.size() ? visibleItemChoices.get(index) : null;
    }

    /**
     * Whole rows times row height; Math.max guards the divisor if columns were ever zero.
     */
    private int itemSelectorContentHeight() {
        return (int) Math.ceil((double) visibleItemChoices.size() / Math.max(1, itemGridColumns)) * ITEM_ROW_HEIGHT;
    }

    /**
     * Counts only entries that resolve to a selector, the same ones layout and renderContent give
     * rows to.
     */
    private int selectedItemContentHeight() {
        int rows = 0;
        for (SelectedItem entry : module.getSelectedItems()) {
            if (module.selectorForId(entry.id()) != null) {
                rows++;
            }
        }
        return rows * ITEM_ROW_HEIGHT;
    }
}
