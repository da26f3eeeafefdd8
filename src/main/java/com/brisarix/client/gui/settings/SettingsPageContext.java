package com.brisarix.client.gui.settings;

import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.component.ColorPickerWidget;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_437;

/**
 * Services the shared menu provides to a settings page: geometry, widget registration,
 * labels, color pickers, scrolling and config saving.
 */
public interface SettingsPageContext {
    class_310 client();

    class_327 textRenderer();

    class_437 screen();

    /** Current scale of the menu. */
    double menuScale();

    /**
     * area is the page rectangle that row helpers pad by SettingsPage.PADDING. pinned and viewport
     * are the fixed and scrolling parts of the body.
     */
    Rect area();

    Rect viewport();

    Rect pinned();

    <T extends class_339> T addWidget(T widget);

    /** Adds a widget to the page header. */
    <T extends class_339> T addHeaderWidget(T widget);

    <T extends class_339> T addPinnedWidget(T widget);

    <T extends class_339> T addOverlayWidget(T widget);

    List<class_339> widgets();

    List<class_339> overlayWidgets();

    LabelRow addLabel(String text, String description, int x, int y);

    /**
     * A maxWidth below 40 is raised to 40 by LabelRow.
     */
    LabelRow addLabel(String text, String description, int x, int y, int maxWidth);

    int layoutSettings(List<Setting<?>> settings, Rect area, int y, int rowGap);

    int layoutSettings(List<Setting<?>> settings, Rect area, int y, int rowGap, Predicate<Setting<?>> isHidden);

    int addSettingsSection(String label, Rect area, int y, int gap);

    /** Adds the reset button of a setting's row. */
    void addSettingResetButton(Setting<?> setting, Rect row, int y);

    /** Key of the currently open color picker. */
    Object expandedColorKey();

    /**
     * Keys are compared with equals. Row helpers pass the setting object itself, so each setting
     * has its own picker.
     */
    void toggleColorPicker(Object key);

    void closeColorPicker();

    /**
     * bounds includes the 2 px margin around the popup; swatch is the anchor it opened from.
     */
    void addColorPicker(ColorPickerWidget popup, Rect bounds, Rect swatch);

    /** Y position for a color popup anchored to a swatch. */
    int colorPopupY(int preferredY, int swatchBottom);

    boolean overlayOpen();

    double settingsScroll();

    int maxSettingsScroll();

    /**
     * The offset is a double so a Scrollbar can pass it straight through as its DoubleConsumer.
     */
    void scrollSettingsTo(double scroll);

    /**
     * Keeps the offset within maxSettingsScroll after a layout changed the content height.
     */
    void clampScrollAfterLayout();

    /** Rebuilds the page layout. */
    void rebuild();

    void rebuildFromTop();

    void saveConfig();

    void leavePage();

    /**
     * One KeyCapture is shared, so only one bind target listens at a time across pages.
     */
    KeyCapture keys();
}
