/*
 * Builds and drives a settings side panel for a menu screen. One SettingsPage is active at a time:
 * a cached per-module page, the client settings page or a shared presets page. The page lays out
 * its rows through the SettingsPageContext methods here, which register each widget with the Host
 * and sort it into the header, pinned, scrolling or overlay list. show and hide only switch state,
 * and rebuild must follow to recreate every widget at the current scroll; most edits, resets and
 * scroll changes call rebuild themselves. render recomputes widget flags from the viewport each
 * frame, and input passes through the page's modal, then the option dropdown, the color picker,
 * the scrollbar and finally the page body.
 */
package com.brisarix.client.gui.settings;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.AngleSetting;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.AngleDialWidget;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchRow;
import com.brisarix.client.gui.component.GuiTooltips;
import com.brisarix.client.gui.component.KeybindButton;
import com.brisarix.client.gui.component.OptionCycleButton;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.pages.ClientSettingsPage;
import com.brisarix.client.gui.settings.pages.PresetsPage;
import com.brisarix.client.modules.visual.CustomTextModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Right-hand settings surface: a header, an optional pinned region, and a scrolling settings list.
 * It owns every setting widget, the layout, scroll, the pinned/scrolling split, and dropdown handling,
 * and delegates the body to a {@link SettingsPage} so module settings and the non-module pages
 * ({@link ClientSettingsPage}, {@link PresetsPage}) share one behaviour.
 *
 * <p>Scrollable rows are added through {@link #addWidget}; pinned rows through {@link #addPinnedWidget}
 * (shown only when fully inside the pinned band). The panel's {@link Host} registers every child with
 * the owning screen and supplies its scale and area.
 */
public final class SettingsPanel implements SettingsPageContext {
    /**
     * Horizontal inset from the panel edges used for labels, controls and the title; the header
     * back button also sits PADDING - 2 below the top.
     */
    private static final int PADDING = 10;
    /**
     * Gap added after each fixed module control row; setting rows use the rowGap the page passes
     * in instead.
     */
    private static final int ROW_GAP = 8;
    /**
     * A predicate that never matches, so settings laid out through the four-argument
     * layoutSettings only save on change and never trigger a rebuild.
     */
    private static final Predicate<Setting<?>> NO_RELAYOUT = setting -> false;

    /**
     * What the panel needs from its owner.
     */
    public interface Host {
        /**
         * Forwarded unchanged by menuScale for pages that need the owner's scale.
         */
        double menuScale();

        /**
         * Read at the start of every rebuild, so a resized owner area takes effect on the next
         * rebuild.
         */
        Rect area();

        /**
         * Called for every widget the panel creates, including the color picker, which is added
         * only after page layout.
         */
        void addChild(class_339 widget);

        /**
         * Called for every widget the panel drops during rebuild, so the owner's child list never
         * keeps stale rows.
         */
        void removeChild(class_339 widget);

        /** Returns to the module list. */
        void closeModulePage();
    }

    /**
     * Used for focus capture and restore and for clearing focus when a dropdown opens.
     */
    private final class_437 screen;
    private final class_310 client;
    private final class_327 textRenderer;
    private final KeyCapture keys;
    private final Host host;

    /**
     * Created once and reused, so its state persists across visits; showClientSettings always
     * activates this same instance.
     */
    private final ClientSettingsPage clientSettingsPage = new ClientSettingsPage();
    /**
     * Created lazily on the first showPresets call, or replaced by a caller-supplied page, and
     * then reused.
     */
    private PresetsPage presetsPage;
    /**
     * One page per module, created by SettingsPages.forModule on first visit and reused
     * afterwards, so per-page state survives switching modules.
     */
    private final Map<Module, SettingsPage> modulePages = new HashMap<>();
    /** Scrollable rows; hidden as they leave the viewport. */
    private final List<class_339> rows = new ArrayList<>();
    /**
     * Read-only live view returned by widgets(), so pages can inspect the current rows but only
     * add them through addWidget.
     */
    private final List<class_339> rowsView = Collections.unmodifiableList(rows);
    /** Chrome rows above the scrollable region; always interactive. */
    private final List<class_339> headerWidgets = new ArrayList<>();
    /** Widgets in the pinned region above the scrolling list. */
    private final List<class_339> pinnedWidgets = new ArrayList<>();
    /** Floating widgets drawn above the page content; removed on rebuild like the others. */
    private final List<class_339> overlayWidgets = new ArrayList<>();
    /**
     * Read-only live view of the overlay list returned by overlayWidgets().
     */
    private final List<class_339> overlayView = Collections.unmodifiableList(overlayWidgets);
    /** Label rows declared by the active page; a label may carry a tooltip and clips at its max width. */
    private final List<LabelRow> labels = new ArrayList<>();
    /**
     * Non-null only while a module page is shown; it drives the module controls block, the title
     * and the Custom Text save.
     */
    private Module module;
    private SettingsPage page;
    /**
     * Starts as an empty rectangle and is replaced from host.area() on every rebuild.
     */
    private Rect area = new Rect(0, 0, 0, 0);
    /**
     * Splits area into the pinned band and the scrolling viewport; recomputed in rebuild from the
     * page's pinnedHeight.
     */
    private PanelLayout frame = PanelLayout.of(area, 0);
    /**
     * Pixels scrolled down from the top of the content; kept within 0 to maxSettingsScroll by
     * clampScroll during rebuild.
     */
    private double scrollOffset;
    /**
     * Total laid-out content height, independent of the scroll offset; it drives maxSettingsScroll
     * and the scrollbar.
     */
    private int contentHeight;
    /**
     * Set by clampScrollAfterLayout during page layout and reset at the start of each rebuild, so
     * a request lasts for one layout only.
     */
    private boolean clampAfterLayout;
    /**
     * The suppliers read the live fields on each call, so the scrollbar always sees the latest
     * layout; drags go through scrollSettingsTo, which rebuilds.
     */
    private final Scrollbar scrollbar = new Scrollbar(
            () -> frame.viewport(),
            () -> contentHeight,
            () -> scrollOffset,
            this::scrollSettingsTo
    );
    /** Setting key whose color picker is expanded. */
    private Object expandedColorKey;
    /**
     * The picker widget for the expanded color setting; it is kept out of every widget list and is
     * added and removed by rebuild directly.
     */
    private ColorPickerWidget colorPicker;
    /**
     * Click and draw bounds of the expanded picker popup: the picker area widened by 2 px on each
     * side.
     */
    private Rect expandedPickerBounds;
    /**
     * Bounds of the swatch that opened the picker; clicks there do not close the picker.
     */
    private Rect expandedSwatchBounds;
    /**
     * The option button whose dropdown popup is open, or null; every rebuild closes it.
     */
    private OptionCycleButton activeOptionDropdown;
    /** The page whose widgets were last laid out, for screen-focus preservation. */
    private SettingsPage laidOutPage;

    /**
     * Stores collaborators only; nothing is shown until a show method is called and then rebuild.
     */
    public SettingsPanel(class_437 screen, class_310 client, class_327 textRenderer, KeyCapture keys, Host host) {
        this.screen = screen;
        this.client = client;
        this.textRenderer = textRenderer;
        this.keys = keys;
        this.host = host;
    }

    public Module module() {
        return module;
    }

    public void showModule(Module module) {
        // The cached page is reused, so returning to a module keeps that page object's state;
        // scroll still resets in show.
        show(module, modulePages.computeIfAbsent(module, SettingsPages::forModule));
    }

    public void showClientSettings() {
        // Module is null here, so rebuild adds no Enabled, Keybind or reset controls and title()
        // falls back to this page's title.
        show(null, clientSettingsPage);
    }

    /** Opens the shared Presets page. */
    public void showPresets() {
        // Reuses the stored page when one exists; otherwise a new page becomes the shared one.
        showPresets(presetsPage == null ? new PresetsPage() : presetsPage);
    }

    /**
     * Opens a caller-supplied Presets page and keeps it as the shared one.
     */
    public void showPresets(PresetsPage page) {
        presetsPage = page;
        show(null, page);
    }

    /** Activates {@code next}, deactivating the previous page and resetting per-activation state. */
    void show(Module module, SettingsPage next) {
        // Re-showing the active page skips onClose but still calls onOpen below.
        if (page != null && page != next) {
            page.onClose();
        }
        this.module = module;
        this.page = next;
        // Scroll and picker reset on every activation; the open dropdown is not touched here and
        // is closed by the caller's next rebuild.
        this.scrollOffset = 0;
        this.expandedColorKey = null;
        // Called after the fields are set, so onOpen already sees this page as active.
        next.onOpen();
    }

    /**
     * Returns the panel to the idle (no selection) state: deactivates the page and drops the selection,
     * so {@link #rebuild} then clears the panel's widgets.
     */
    public void hide() {
        // Unlike show, this closes the page even when it would be shown again later; rebuild then
        // removes all widgets and leaves contentHeight at 0.
        if (page != null) {
            page.onClose();
        }
        module = null;
        page = null;
        scrollOffset = 0;
        expandedColorKey = null;
    }

    /** Forwards screen close to the active page. */
    public void menuClosing() {
        // Only notifies the page; module, page and scroll stay as they are.
        if (page != null) {
            page.onClose();
        }
    }

    public void tick() {
        if (page != null) {
            page.tick();
        }
    }

    /** Title of whatever the panel currently shows. */
    public String title() {
        if (module != null) {
            return module.getName();
        }
        // When no module is shown, the presets title is used only if the presets page is the
        // active page; otherwise, including when no page is active, the client settings title is
        // used.
        return page == presetsPage && page != null ? presetsPage.title() : clientSettingsPage.title();
    }

    /** Whether the world should be left undimmed behind the panel. */
    public boolean showsWorldUndimmed() {
        // Only module pages can request an undimmed world; this relies on page being set whenever
        // module is.
        return module != null && page.showsWorldUndimmed();
    }

    /** Whether a color picker is expanded. */
    public boolean colorPickerOpen() {
        return expandedColorKey != null;
    }

    /**
     * Tears down and recreates the active page's widgets for the current panel geometry and scroll.
     * Preserves keyboard focus.
     */
    @Override
    public void rebuild() {
        // Focus is captured before any widget is removed, because focusSpot finds the focused
        // widget by looking it up in the widget lists.
        FocusSpot focus = captureFocus();
        // Recorded before layout, so a later captureFocus targets this page's widgets; after a
        // page switch the first rebuild captures nothing and focus is not carried across pages.
        laidOutPage = page;
        // The dropdown is closed before its button is removed with the rows.
        closeOptionDropdown();
        removeWidgets(rows);
        removeWidgets(headerWidgets);
        removeWidgets(pinnedWidgets);
        removeWidgets(overlayWidgets);
        // The picker lives outside the widget lists, so it is removed separately and recreated by
        // the layout if its setting is still expanded.
        if (colorPicker != null) {
            host.removeChild(colorPicker);
            colorPicker = null;
        }
        labels.clear();
        expandedPickerBounds = null;
        expandedSwatchBounds = null;
        clampAfterLayout = false;

        // Geometry is refreshed on every rebuild, so resizes are picked up here.
        area = host.area();
        frame = PanelLayout.of(area, page == null ? 0 : page.pinnedHeight(area));
        // This clamp uses the previous contentHeight with the new viewport, so an offset left
        // beyond the end by a shorter viewport or a direct scrollSettingsTo is pulled back before
        // rows are placed.
        clampScroll();
        if (page == null) {
            contentHeight = 0;
            return;
        }
        int startY = frame.viewport().y();
        int scrollShift = (int) Math.round(scrollOffset);
        // Content starts at the viewport top shifted up by the scroll, so rows above the viewport
        // get negative offsets and are hidden by updateWidgetVisibility.
        int rowY = startY - scrollShift;

        if (module != null) {
            rowY = layoutModuleControls(module, page, rowY);
        }
        int endY = page.layout(this, area, rowY);
        // Measures from the unscrolled origin: with viewport y 40, scroll 30 and layout ending at
        // 310, the height is 310 - (40 - 30) = 300 whatever the scroll.
        contentHeight = endY - (startY - scrollShift);
        // Clamps against the new height, but rows were already placed with the old offset; the
        // corrected offset shows up in the next rebuild.
        if (clampAfterLayout) {
            clampScroll();
        }
        if (colorPicker != null) {
            // Added after every page widget, so the picker is the host's latest child.
            host.addChild(colorPicker);
        }
        // Restores focus after the new widgets exist; restoreFocus does nothing when the spot is
        // null.
        restoreFocus(focus);
    }

    /** Position of the focused descendant within its page-owned widget container. */
    public record FocusSpot(List<class_339> list, int index, Class<?> type) {}

    /** Captures the focused widget's spot, or {@code null} when no owned widget is focused. */
    public FocusSpot captureFocus() {
        // Returns null unless the active page is the one last laid out, so widgets from another
        // page are never matched.
        return page != null && page == laidOutPage ? focusSpot() : null;
    }

    private FocusSpot focusSpot() {
        // Only a focused class_339 can be matched; any other focused element returns null.
        if (screen == null || !(screen.method_25399() instanceof class_339 focused)) {
            return null;
        }
        // Lists are searched in a fixed order, and the first list that contains the focused widget
        // wins.
        for (List<class_339> list : List.of(headerWidgets, pinnedWidgets, rows, overlayWidgets)) {
            int index = list.indexOf(focused);
            if (index >= 0) {
                return new FocusSpot(list, index, focused.getClass());
            }
        }
        return null;
    }

    /** Reassigns keyboard focus to the widget at the captured spot after a rebuild. */
    public void restoreFocus(FocusSpot spot) {
        // A rebuild that produced fewer widgets in that list leaves focus unset rather than moving
        // it to another position.
        if (spot == null || spot.index() >= spot.list().size()) {
            return;
        }
        class_339 counterpart = spot.list().get(spot.index());
        // The exact runtime class must match, so a different control type at the same index (say a
        // slider where a toggle was) does not receive focus.
        if (counterpart.getClass() == spot.type()) {
            screen.method_25395(counterpart);
        }
    }

    /**
     * Detaches each widget from the host and then empties the list, so the host and the panel
     * never disagree on ownership.
     */
    private void removeWidgets(List<class_339> widgets) {
        for (class_339 widget : widgets) {
            host.removeChild(widget);
        }
        widgets.clear();
    }

    /**
     * Adds the Back button, the Enabled toggle and, if the page allows, the Keybind button and
     * Reset Module Defaults above the page's own settings; it returns the y where page content
     * starts.
     */
    private int layoutModuleControls(Module module, SettingsPage page, int rowY) {
        // The back button goes in the header list, so it is never hidden by scrolling and its
        // width offsets the title in render.
        addHeaderWidget(new ThemedButton(textRenderer, area.x() + PADDING, area.y() + PADDING - 2, 50, 14,
                class_2561.method_43470("< Back"), host::closeModulePage
        ));

        addLabel("Enabled", "Toggle this module without losing its settings.", area.x() + PADDING, rowY);
        addWidget(new ToggleSwitch(area.x() + area.width() - PADDING - 26, rowY + 1,
                module::isEnabled,
                enabled -> {
                    // Enabling or disabling saves at once; the toggle reads isEnabled through its
                    // supplier, so no rebuild is needed.
                    module.setEnabled(enabled);
                    saveConfig();
                }
        ));
        // Advances by the 13 px toggle height plus ROW_GAP: 13 + 8 = 21.
        rowY += Math.max(10, 13) + ROW_GAP;

        if (!page.showsKeybindAndReset()) {
            // Pages without keybind and reset controls stop here.
            return rowY;
        }

        addLabel("Keybind", "Key used to activate this module.", area.x() + PADDING, rowY);
        // The three suppliers let the button show the current binding and listening state from the
        // shared KeyCapture at any time instead of a value copied at build time.
        addWidget(new KeybindButton(textRenderer, area.x() + area.width() - PADDING - 70, rowY + 6, 70, 16,
                () -> Brisarix.keybinds().getBinding(module),
                () -> keys.listenFor(module),
                () -> keys.isListeningFor(module)
        ));
        // Fixed 34 px step for the keybind row; the button itself sits 6 px down and is 16 px
        // tall.
        rowY += 34;

        addWidget(new ThemedButton(textRenderer, area.x() + PADDING, rowY, area.width() - PADDING * 2, 18,
                class_2561.method_43470("Reset Module Defaults"), () -> {
            // The reset is delegated to the page, then saved, and the rebuild shows the restored
            // values in fresh widgets.
            page.resetDefaults(module);
            saveConfig();
            rebuild();
        }
        ));
        // With keybind controls the block totals 21 + 34 + 26 = 81 px before page content.
        return rowY + 18 + ROW_GAP;
    }

    @Override
    public int layoutSettings(List<Setting<?>> settings, Rect area, int rowY, int rowGap) {
        return layoutSettings(settings, area, rowY, rowGap, NO_RELAYOUT);
    }

    /**
     * Adds one widget per renderable setting, stacked from {@code rowY}, and returns the y below the
     * last row. Hidden settings render nothing; a color setting expands into an inline picker.
     *
     * <p>Settings matching {@code rebuildOnChange} trigger a whole-menu rebuild when changed.
     */
    @Override
    public int layoutSettings(List<Setting<?>> settings, Rect area, int rowY, int rowGap,
                              Predicate<Setting<?>> rebuildOnChange) {
        // The picker for the expanded color setting is created only after every row, so it is
        // added after all row widgets.
        Runnable pendingPopup = null;

        for (Setting<?> setting : settings) {
            // Hidden settings take no space and add no gap.
            if (setting.isHidden()) {
                continue;
            }
            boolean hasDescription = !setting.getDescription().isEmpty();
            // Default height; a setting type that matches no branch below adds no widget but still
            // takes 16 px plus the gap.
            int blockHeight = 16;
            if (setting instanceof BooleanSetting bool) {
                addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY,
                        SettingsUi.settingsTextWidth(area));
                // Boolean rows are 13 + 3 = 16 px; the toggle is centred at (16 - 13) / 2 = 1 px
                // down and the reset button at (16 - 16) / 2 = 0.
                blockHeight = Math.max(10, 13) + 3;
                addWidget(new ToggleSwitch(SettingsUi.settingResetX(area) - 4 - 26,
                        rowY + (blockHeight - 13) / 2,
                        bool::getValue,
                        enabled -> {
                            bool.setValue(enabled);
                            saveConfig();
                            // Only settings chosen by the page's predicate rebuild, for example
                            // when they change which other settings are hidden.
                            if (rebuildOnChange.test(setting)) {
                                rebuild();
                            }
                        }
                ));
                addSettingResetButton(setting, area, rowY + (blockHeight - 16) / 2);
            } else if (setting instanceof AngleSetting angle) {
                addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY);
                int labelHeight = 12;
                int contentWidth = SettingsUi.settingContentWidth(area);
                // The dial is at most 96 px wide and is centred in the content width: with 150 px
                // it is 96 px wide and indented (150 - 96) / 2 = 27 px.
                int dialDiameter = Math.min(96, contentWidth);
                int dialX = area.x() + PADDING + Math.max(0, (contentWidth - dialDiameter) / 2);
                addWidget(new AngleDialWidget(textRenderer, dialX, rowY + labelHeight,
                        dialDiameter, angle, this::saveConfig));
                addSettingResetButton(setting, area, rowY);
                blockHeight = labelHeight + dialDiameter;
            } else if (setting instanceof DoubleSetting numeric) {
                int controlY = rowY;
                int labelHeight = 0;
                // Without a description the slider carries the setting name itself and no label
                // row is added, giving a 16 px block instead of 28 px.
                if (hasDescription) {
                    addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY);
                    labelHeight = 12;
                    controlY = rowY + labelHeight;
                }
                addWidget(new SettingSlider(textRenderer, area.x() + PADDING, controlY,
                        SettingsUi.settingContentWidth(area), 16,
                        setting.getName(), numeric, this::saveConfig
                ));
                addSettingResetButton(setting, area, controlY);
                blockHeight = labelHeight + 16;
            } else if (setting instanceof ColorSetting colorSetting) {
                addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY);
                // The swatch starts 10 px under the label, making the block 28 px; the expanded
                // picker adds no height and is drawn as a popup over the rows below.
                int swatchY = rowY + 10;
                int swatchHeight = 18;
                int contentWidth = SettingsUi.settingContentWidth(area);
                addWidget(new ColorSwatchRow(textRenderer, area.x() + PADDING, swatchY,
                        contentWidth, swatchHeight,
                        colorSetting::getValue,
                        () -> toggleColorPicker(colorSetting)
                ));
                addSettingResetButton(setting, area, rowY);
                blockHeight = 10 + swatchHeight;

                // Identity comparison with the stored key, so only the exact ColorSetting object
                // passed to toggleColorPicker expands here.
                if (colorSetting == expandedColorKey) {
                    int popupY = colorPopupY(rowY, swatchY + swatchHeight);
                    // The popup rectangle extends 2 px around the 91 px picker area, giving 91 + 4
                    // = 95 px in height.
                    Rect pickerBounds = new Rect(area.x() + PADDING - 2, popupY - 2, contentWidth + 4, 95);
                    Rect swatchBounds = new Rect(area.x() + PADDING, swatchY, contentWidth, swatchHeight);
                    pendingPopup = () -> addColorPicker(new ColorPickerWidget(textRenderer, area.x() + PADDING, popupY,
                            contentWidth,
                            colorSetting::getValue, colorSetting::setValue), pickerBounds, swatchBounds);
                }
            } else if (setting instanceof StringSetting string) {
                addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY);
                // A description adds 2 px of label height, giving a 24 or 26 px block including
                // the 14 px field.
                int labelHeight = 10 + (hasDescription ? 2 : 0);
                class_342 field = new class_342(textRenderer, area.x() + PADDING, rowY + labelHeight,
                        SettingsUi.settingContentWidth(area), 14,
                        class_2561.method_43470(setting.getName()));
                field.method_1880(128);
                field.method_1852(string.getValue());
                // Typed text goes straight into the setting; this handler does not call
                // saveConfig.
                field.method_1863(string::setValue);
                addWidget(field);
                addSettingResetButton(setting, area, rowY);
                blockHeight = labelHeight + 14;
            } else if (setting instanceof OptionSetting option) {
                int controlY = rowY;
                int labelHeight = 0;
                if (hasDescription) {
                    addLabel(setting.getName(), setting.getDescription(), area.x() + PADDING, rowY);
                    labelHeight = 12;
                    controlY = rowY + labelHeight;
                }
                // Shared with the dropdown path: the value is applied, saved, and the page is
                // rebuilt when the predicate asks for it.
                Consumer<String> setter = value -> {
                    option.setValue(value);
                    saveConfig();
                    if (rebuildOnChange.test(setting)) {
                        rebuild();
                    }
                };
                addWidget(new OptionCycleButton(textRenderer, area.x() + PADDING, controlY,
                        SettingsUi.settingContentWidth(area), 16,
                        setting.getName(), option::getValue, option::getOptions, setter,
                        option::displayValue));
                addSettingResetButton(setting, area, controlY);
                blockHeight = labelHeight + 16;
            }
            rowY += blockHeight + rowGap;
        }
        if (pendingPopup != null) {
            // Stores the picker and its bounds only; rebuild adds it to the host after layout
            // finishes.
            pendingPopup.run();
        }
        return rowY;
    }

    /**
     * Adds a section heading as a {@link LabelRow} and returns the y below it.
     */
    @Override
    public int addSettingsSection(String title, Rect area, int rowY, int rowGap) {
        // The empty description means the heading never shows a tooltip; sections advance 12 px
        // plus the gap.
        addLabel(title, "", area.x() + PADDING, rowY, SettingsUi.settingsTextWidth(area));
        return rowY + 12 + rowGap;
    }

    /** Adds a per-row reset button that restores the setting's default value. */
    @Override
    public void addSettingResetButton(Setting<?> setting, Rect area, int y) {
        // Fixed 18 by 16 button at the reset column; it resets, saves and rebuilds so every widget
        // shows the default.
        addWidget(new ThemedButton(textRenderer, SettingsUi.settingResetX(area), y,
                18, 16, class_2561.method_43470("↺"), () -> {
            setting.reset();
            saveConfig();
            rebuild();
        }
        ));
    }

    // ---- SettingsPageContext delegation ----

    @Override
    public class_310 client() {
        return client;
    }

    @Override
    public class_327 textRenderer() {
        return textRenderer;
    }

    @Override
    public class_437 screen() {
        return screen;
    }

    @Override
    public double menuScale() {
        return host.menuScale();
    }

    @Override
    public Rect area() {
        return area;
    }

    @Override
    public Rect viewport() {
        return frame.viewport();
    }

    @Override
    public Rect pinned() {
        return frame.pinned();
    }

    @Override
    public <T extends class_339> T addWidget(T widget) {
        // The widget joins the scrolling rows, whose flags follow the viewport on each frame.
        rows.add(widget);
        host.addChild(widget);
        return widget;
    }

    @Override
    public <T extends class_339> T addHeaderWidget(T widget) {
        // Header widgets are always shown and interactive and are drawn before the pinned and
        // scrolling regions.
        headerWidgets.add(widget);
        host.addChild(widget);
        return widget;
    }

    @Override
    public <T extends class_339> T addPinnedWidget(T widget) {
        // Pinned widgets are shown only while a pinned band exists and the widget lies fully
        // inside it.
        pinnedWidgets.add(widget);
        host.addChild(widget);
        return widget;
    }

    @Override
    public <T extends class_339> T addOverlayWidget(T widget) {
        // Overlay widgets are drawn after the rows and receive the real pointer position even
        // while hover is blocked for other widgets.
        overlayWidgets.add(widget);
        host.addChild(widget);
        return widget;
    }

    @Override
    public List<class_339> widgets() {
        return rowsView;
    }

    @Override
    public List<class_339> overlayWidgets() {
        return overlayView;
    }

    @Override
    public LabelRow addLabel(String name, String description, int x, int y) {
        // The default width comes from the panel's current area rather than the page's area
        // argument.
        return addLabel(name, description, x, y, SettingsUi.settingsTextWidth(area));
    }

    @Override
    public LabelRow addLabel(String name, String description, int x, int y, int maxWidth) {
        // Labels are plain records drawn in render and hit-tested for tooltips; they are never
        // registered with the host.
        LabelRow row = new LabelRow(name, description, x, y, maxWidth);
        labels.add(row);
        return row;
    }

    @Override
    public Object expandedColorKey() {
        return expandedColorKey;
    }

    @Override
    public void toggleColorPicker(Object key) {
        if (expandedColorKey != null) {
            // The outgoing color is saved before the key changes, because the picker writes the
            // value live.
            saveConfig(); // persist the current color before switching
        }
        // Toggling the expanded key collapses it; any other key switches the picker to that
        // setting, and the rebuild recreates it.
        expandedColorKey = expandedColorKey != null && expandedColorKey.equals(key) ? null : key;
        rebuild();
    }

    @Override
    public void closeColorPicker() {
        // Returns without saving or rebuilding when nothing is expanded.
        if (expandedColorKey == null) {
            return;
        }
        saveConfig(); // persist the final color
        expandedColorKey = null;
        rebuild();
    }

    @Override
    public void addColorPicker(ColorPickerWidget picker, Rect pickerBounds, Rect swatchBounds) {
        // Only records the picker and bounds; the caller's rebuild adds the picker to the host.
        colorPicker = picker;
        expandedPickerBounds = pickerBounds;
        expandedSwatchBounds = swatchBounds;
    }

    @Override
    public int colorPopupY(int anchorTop, int anchorBottom) {
        // The popup placement is chosen within the viewport for a picker 91 px tall.
        return SettingsUi.popupY(frame.viewport(), anchorTop, anchorBottom, 91);
    }

    @Override
    public boolean overlayOpen() {
        // Any of the dropdown, the color picker or a page modal counts, and render then blocks
        // hover on widgets beneath.
        return activeOptionDropdown != null || expandedColorKey != null
                || page != null && page.isModalOpen();
    }

    @Override
    public double settingsScroll() {
        return scrollOffset;
    }

    @Override
    public int maxSettingsScroll() {
        // With 300 px of content in a 200 px viewport the maximum is 100; content shorter than the
        // viewport gives 0.
        return Math.max(0, contentHeight - frame.viewport().height());
    }

    @Override
    public void scrollSettingsTo(double offset) {
        // The raw offset is stored and the rebuild clamps it, so every scroll step rebuilds all
        // widgets.
        scrollOffset = offset;
        rebuild();
    }

    /**
     * Requests a scroll clamp once the current layout finishes. Latched until the next rebuild.
     */
    @Override
    public void clampScrollAfterLayout() {
        clampAfterLayout = true;
    }

    /** Drops an open color picker and scroll position, then rebuilds from the top. */
    @Override
    public void rebuildFromTop() {
        expandedColorKey = null;
        scrollOffset = 0;
        rebuild();
    }

    /** Applies the theme and persists modules, keybinds, HUD, client settings and the open page's custom texts. */
    @Override
    public void saveConfig() {
        // The theme is applied before writing, so any change made through the panel also restyles
        // the GUI immediately.
        Theme.apply(Brisarix.clientSettings());
        Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
        // Custom texts have their own file, which the Custom Text page's saves must write too.
        if (module instanceof CustomTextModule texts) Brisarix.config().saveCustomText(texts);
    }

    /** Leaving a page returns to the list. */
    @Override
    public void leavePage() {
        host.closeModulePage();
    }

    @Override
    public KeyCapture keys() {
        return keys;
    }

    private void clampScroll() {
        // Clamps into 0 to maxSettingsScroll; when content fits the viewport the offset becomes 0.
        scrollOffset = Math.max(0, Math.min(maxSettingsScroll(), scrollOffset));
    }

    private void openOptionDropdown(OptionCycleButton option) {
        // At most one popup stays open: a different open dropdown is closed first.
        if (activeOptionDropdown != null && activeOptionDropdown != option) {
            activeOptionDropdown.closePopup();
        }
        activeOptionDropdown = option;
        option.openPopup();
        // Clear screen focus while the dropdown is open.
        screen.method_48267();
    }

    private void closeOptionDropdown() {
        if (activeOptionDropdown != null) {
            activeOptionDropdown.closePopup();
            activeOptionDropdown = null;
        }
    }

    private void updateOptionDropdown(int contentTop, int contentBottom) {
        // While the color picker is open, the dropdown is left untouched.
        if (expandedColorKey != null) {
            return;
        }
        if (activeOptionDropdown == null) {
            return;
        }
        // Closes the dropdown once its popup hides, its button flags drop, or its button is
        // scrolled even partly out of the viewport.
        if (!activeOptionDropdown.isPopupVisible() || !activeOptionDropdown.field_22764
                || !activeOptionDropdown.field_22763
                || !SettingsUi.isWidgetFullyInScrollingViewport(activeOptionDropdown, contentTop, contentBottom)) {
            closeOptionDropdown();
        }
    }

    private ColorPickerWidget openColorPickerWidget() {
        // Null unless a key is expanded and the picker exists with field_22764 set, so input and
        // drawing skip a picker that is not shown.
        return expandedColorKey != null && colorPicker != null && colorPicker.field_22764 ? colorPicker : null;
    }

    private void updateWidgetVisibility(int contentTop, int contentBottom) {
        // The picker is forced on whenever a key is expanded, regardless of its position.
        if (colorPicker != null && expandedColorKey != null) {
            colorPicker.field_22764 = true;
            colorPicker.field_22763 = true;
        }
        // Header chrome is never part of the scrolling viewport; keep it interactive.
        for (class_339 widget : headerWidgets) {
            widget.field_22764 = true;
            widget.field_22763 = true;
        }
        // Pinned rows are shown only when a pinned band exists and they fit fully inside it.
        for (class_339 widget : pinnedWidgets) {
            widget.field_22764 = frame.hasPinned() && SettingsUi.isWidgetFullyInside(widget, frame.pinned());
            widget.field_22763 = widget.field_22764;
        }
        for (class_339 widget : rows) {
            // field_22764 follows partial overlap with the viewport, while field_22763 requires
            // full containment, so a half-visible row is drawn but its field_22763 is false.
            widget.field_22764 = SettingsUi.isWidgetInScrollingViewport(widget, contentTop, contentBottom);
            widget.field_22763 = SettingsUi.isWidgetFullyInScrollingViewport(widget, contentTop, contentBottom);
        }
        // The page may further adjust the visibility of its own widgets.
        if (page != null) {
            // Runs last so page rules override the defaults set above.
            page.updateWidgetVisibility(contentTop, contentBottom);
        }
    }

    // ---- Rendering ----

    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        // The background and a 1 px left border are drawn even when no page is active.
        context.method_25294(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), Theme.PANEL_RAISED);
        context.method_25294(area.x(), area.y(), area.x() + 1, area.y() + area.height(), Theme.BORDER);
        if (page == null) {
            return;
        }

        // Title, just right of the header chrome (the back button on a module page).
        int titleX = area.x() + PADDING + (headerWidgets.isEmpty() ? 0 : headerWidgets.get(0).method_25368() + 6);
        context.method_27535(textRenderer, class_2561.method_43470(title()), titleX, area.y() + PADDING,
                Theme.TEXT_PRIMARY);

        Rect viewport = frame.viewport();
        int contentTop = viewport.y();
        int contentBottom = viewport.y() + viewport.height();
        // Flags are recomputed every frame before drawing, so scrolling or layout changes are
        // reflected at once.
        updateWidgetVisibility(contentTop, contentBottom);
        updateOptionDropdown(contentTop, contentBottom);

        // While an overlay is open, widgets beneath it get no hover.
        boolean hoverBlocked = overlayOpen();
        // Integer.MIN_VALUE coordinates lie outside every widget, so nothing under an overlay
        // shows hover.
        int widgetMouseX = hoverBlocked ? Integer.MIN_VALUE : mouseX;
        int widgetMouseY = hoverBlocked ? Integer.MIN_VALUE : mouseY;
        for (class_339 widget : headerWidgets) {
            widget.method_25394(context, widgetMouseX, widgetMouseY, delta);
        }

        if (frame.hasPinned()) {
            Rect pinned = frame.pinned();
            // The pinned band is clipped on its own, so page drawing and pinned widgets cannot
            // spill into the header or the list.
            context.method_44379(pinned.x(), pinned.y(), pinned.x() + pinned.width(),
                    pinned.y() + pinned.height());
            page.renderPinned(context, pinned, mouseX, mouseY, delta);
            for (class_339 widget : pinnedWidgets) {
                widget.method_25394(context, widgetMouseX, widgetMouseY, delta);
            }
            context.method_44380();
        }

        // Scrolling content is clipped to the viewport; each label also clips at its max width.
        context.method_44379(area.x(), contentTop, area.x() + area.width(), contentBottom);
        context.method_25294(area.x(), contentTop, area.x() + area.width(), contentBottom, Theme.PANEL_RAISED);

        for (LabelRow row : labels) {
            // Each label is clipped at the smaller of its max width and the panel's right edge,
            // and always keeps at least 1 px of clip width.
            int labelRight = Math.min(area.x() + area.width(), row.x() + row.maxWidth());
            context.method_44379(row.x(), contentTop, Math.max(row.x() + 1, labelRight), contentBottom);
            context.method_27535(textRenderer, class_2561.method_43470(row.name()), row.x(), row.y(),
                    Theme.TEXT_PRIMARY);
            context.method_44380();
        }

        page.renderContent(context, mouseX, mouseY, delta);
        for (class_339 widget : rows) {
            // Rows wholly outside the viewport are skipped rather than drawn and clipped.
            if (SettingsUi.isWidgetInScrollingViewport(widget, contentTop, contentBottom)) {
                widget.method_25394(context, widgetMouseX, widgetMouseY, delta);
            }
        }

        page.renderOverlay(context, mouseX, mouseY, delta);
        for (class_339 widget : overlayWidgets) {
            // Overlay widgets draw only when both flags are set and use the unblocked pointer.
            if (widget.field_22764 && widget.field_22763) {
                widget.method_25394(context, mouseX, mouseY, delta);
            }
        }
        if (activeOptionDropdown != null) {
            // The popup is drawn last inside the viewport clip, so it covers every row.
            activeOptionDropdown.renderPopup(context, mouseX, mouseY, contentTop, contentBottom);
        }
        context.method_44380();

        // Drawn after the clip is popped, so the scrollbar is not cut by the viewport.
        Scrollbar.draw(context, viewport, contentHeight, scrollOffset);

        ColorPickerWidget picker = openColorPickerWidget();
        // The picker is drawn after the scrollbar and outside the viewport clip, on a
        // panel-coloured box with an accent border.
        if (picker != null && expandedPickerBounds != null) {
            // Draw the picker popup above the scrolling content.
            context.method_71048();
            Rect popup = expandedPickerBounds;
            context.method_25294(popup.x(), popup.y(), popup.x() + popup.width(), popup.y() + popup.height(),
                    Theme.PANEL);
            SettingsUi.drawBorder(context, popup.x(), popup.y(), popup.width(), popup.height(), Theme.ACCENT);
            picker.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Draws the tooltip for a label row, the page, or the keybind button under the pointer.
     */
    public boolean renderTooltip(class_332 context, int mouseX, int mouseY) {
        // Label tooltips count only while the pointer is in the viewport, so labels scrolled out
        // of view give none.
        if (SettingsUi.inside(frame.viewport(), mouseX, mouseY)) {
            for (LabelRow row : labels) {
                if (row.description().isEmpty()) {
                    continue;
                }
                // Each label's hover box is its max width wide and 11 px tall.
                if (mouseX >= row.x() && mouseX < row.x() + row.maxWidth()
                        && mouseY >= row.y() && mouseY < row.y() + 11) {
                    GuiTooltips.draw(context, textRenderer, row.description(), mouseX, mouseY);
                    return true;
                }
            }
        }
        // The page is asked only for points inside the body, and only when no label tooltip was
        // drawn.
        if (page != null && frame.bodyContains(mouseX, mouseY)
                && page.renderTooltip(context, mouseX, mouseY)) {
            return true;
        }
        // Checked last and across all rows, whether or not they are in the viewport.
        for (class_339 widget : rows) {
            if (widget instanceof KeybindButton && widget.method_49606()) {
                GuiTooltips.draw(context, textRenderer, "Change keybind", mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    // ---- Input ----

    public boolean mouseClicked(class_11909 click, boolean doubled) {
        // A page modal takes clicks before the dropdown, the picker and the scrollbar.
        if (page != null && page.isModalOpen()) {
            // The page's dialog layer owns the click; it never reaches the body or the chrome.
            return page.mouseClicked(click, doubled);
        }
        int x = (int) click.comp_4798();
        int y = (int) click.comp_4799();
        int contentTop = frame.viewport().y();
        int contentBottom = contentTop + frame.viewport().height();

        // While a dropdown is open, every click is consumed: it drags the popup scrollbar, picks
        // an option (which saves), or closes the dropdown.
        if (activeOptionDropdown != null) {
            if (activeOptionDropdown.beginPopupScrollbarDrag(x, y, contentTop, contentBottom)) {
                return true;
            }
            if (activeOptionDropdown.selectPopupOption(x, y, contentTop, contentBottom)) {
                saveConfig();
                activeOptionDropdown = null;
                return true;
            }
            closeOptionDropdown();
            return true;
        }

        // A click inside the picker goes to the picker, a click outside both picker and swatch
        // closes it, and a click on the swatch itself continues down the normal path.
        if (expandedColorKey != null) {
            if (SettingsUi.inside(expandedPickerBounds, x, y)) {
                ColorPickerWidget picker = openColorPickerWidget();
                if (picker != null) {
                    picker.method_25402(click, doubled);
                }
                return true;
            }
            if (!SettingsUi.inside(expandedSwatchBounds, x, y)) {
                closeColorPicker();
                return true;
            }
        }

        if (page == null) {
            return false;
        }

        // Option buttons open their dropdown before any overlapping widget can claim the click.
        updateWidgetVisibility(contentTop, contentBottom);
        // Only option buttons fully inside the viewport and with both flags set can open a
        // dropdown.
        for (class_339 widget : rows) {
            if (widget instanceof OptionCycleButton option
                    && option.field_22764 && option.field_22763
                    && SettingsUi.isWidgetFullyInScrollingViewport(option, contentTop, contentBottom)
                    && x >= option.method_46426() && x < option.method_46426() + option.method_25368()
                    && y >= option.method_46427() && y < option.method_46427() + option.method_25364()) {
                openOptionDropdown(option);
                return true;
            }
        }

        // The scrollbar is tried before the page body, so clicks on it never reach the page.
        if (scrollbar.mouseClicked(x, y)) {
            return true;
        }
        // Clicks outside the body, such as on the header, are not passed to the page.
        return frame.bodyContains(x, y) && page.mouseClicked(click, doubled);
    }

    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        if (page != null && page.isModalOpen()) {
            return page.mouseDragged(click, deltaX, deltaY);
        }
        if (activeOptionDropdown != null) {
            // Drags go to the popup scrollbar using only the pointer's y.
            activeOptionDropdown.dragPopupScrollbar((int) click.comp_4799(), frame.viewport().y(),
                    frame.viewport().y() + frame.viewport().height());
            return true;
        }
        ColorPickerWidget picker = openColorPickerWidget();
        if (picker != null) {
            // Drags start in the picker only through its own dragging state; any other drag is
            // consumed so nothing beneath scrolls or drags.
            if (picker.isDragging()) {
                return picker.method_25403(click, deltaX, deltaY);
            }
            return true; // swallow drags while the picker is open
        }
        if (scrollbar.mouseDragged((int) click.comp_4799())) {
            return true;
        }
        return page != null && page.mouseDragged(click, deltaX, deltaY);
    }

    public boolean mouseReleased(class_11909 click) {
        if (page != null && page.isModalOpen()) {
            return page.mouseReleased(click);
        }
        if (activeOptionDropdown != null) {
            // The popup scrollbar is released and the release is consumed.
            activeOptionDropdown.releasePopupScrollbar();
            return true;
        }
        // The panel scrollbar is released before the picker is checked, unlike the order in
        // mouseDragged.
        if (scrollbar.mouseReleased()) {
            return true;
        }
        ColorPickerWidget picker = openColorPickerWidget();
        if (picker != null) {
            if (picker.isDragging()) {
                picker.method_25406(click);
            }
            return true;
        }
        return page != null && page.mouseReleased(click);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // An open color picker takes the wheel so nothing beneath scrolls.
        if (expandedColorKey != null) {
            return true;
        }
        if (activeOptionDropdown != null) {
            activeOptionDropdown.scrollPopup((int) mouseX, (int) mouseY, verticalAmount, frame.viewport().y(),
                    frame.viewport().y() + frame.viewport().height());
            return true;
        }
        if (page == null) {
            return false;
        }
        // The page handles its own scroll regions first.
        if (page.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }
        // Flags are refreshed so only widgets on screen and under the pointer can take the wheel.
        updateWidgetVisibility(frame.viewport().y(), frame.viewport().y() + frame.viewport().height());
        // Widgets under the pointer consume the wheel next.
        if (scrollWidgetUnder(pinnedWidgets, mouseX, mouseY, horizontalAmount, verticalAmount)
                || scrollWidgetUnder(rows, mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }
        boolean overSettings = mouseX >= area.x()
                && mouseX < area.x() + area.width()
                && mouseY >= area.y()
                && mouseY < area.y() + area.height();
        if (!overSettings) {
            return false;
        }
        // The list scrolls only from the pinned band's top downward, so the wheel over the header
        // does nothing but is still consumed; each wheel unit moves 24 px, and an amount of 1
        // lowers the offset by 24.
        if (mouseY >= frame.pinned().y()) {
            scrollSettingsTo(scrollOffset - verticalAmount * 24);
        }
        return true;
    }

    private static boolean scrollWidgetUnder(List<class_339> widgets, double mouseX, double mouseY,
                                             double horizontalAmount, double verticalAmount) {
        // The first widget under the pointer that handles the wheel consumes it; others are not
        // asked.
        for (class_339 widget : widgets) {
            if (widget.method_25405(mouseX, mouseY)
                    && widget.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(class_11908 input) {
        if (page != null && page.isModalOpen()) {
            // The same modal capture as clicks: keyboard belongs to the layered dialog, not the body.
            return page.keyPressed(input);
        }
        // Key code 256 closes an open dropdown; other keys fall through to the page.
        if (activeOptionDropdown != null && input.comp_4795() == 256) {
            closeOptionDropdown();
            return true;
        }
        return page != null && page.keyPressed(input);
    }

    public boolean charTyped(class_11905 input) {
        // Typed characters go only to the active page.
        return page != null && page.charTyped(input);
    }
}
