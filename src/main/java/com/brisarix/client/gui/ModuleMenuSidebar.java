/*
 * Builds the sidebar navigation buttons top to bottom: ALL, an optional NEW MODULES row, one row
 * per category, a gap, then PRESETS and CLIENT SETTINGS. The row pitch is worked out from the
 * height available so the rows spread evenly, and each button asks the Actions callbacks whether
 * it is selected and what to do when clicked.
 */
package com.brisarix.client.gui;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.gui.component.CategoryButton;
import com.brisarix.client.gui.component.GuiIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_327;

/** Fits the navigation rows into the available sidebar height. */
final class ModuleMenuSidebar {
    static final int MIN_PITCH = 24;
    static final int MAX_PITCH = 32;
    static final int SETTINGS_GAP = 10;

    interface Actions {
        boolean isShowing(ModuleCategory category); void showCategory(ModuleCategory category);
        boolean isShowingNewModules(); void showNewModules();
        boolean isShowingPresets(); void openPresets();
        boolean isShowingClientSettings(); void openClientSettings();
    }

    private ModuleMenuSidebar() {}

    static List<CategoryButton> build(class_327 textRenderer, int x, int top, int width,
                                      int bottom, boolean newModules, Actions actions) {
        // Three fixed rows (ALL, PRESETS, CLIENT SETTINGS) plus one per category, plus one when
        // NEW MODULES is shown.
        int rows = ModuleCategory.values().length + (newModules ? 4 : 3);
        // The settings gap is subtracted here because it is added before PRESETS. Example: 5
        // categories with new modules gives 9 rows; a height of 250 leaves 240, so the pitch is 26
        // and the row height 22.
        int pitch = pitch(bottom - top - SETTINGS_GAP, rows);
        // The 4 units left over act as the space between rows.
        int rowHeight = pitch - 4;
        int y = top;
        List<CategoryButton> buttons = new ArrayList<>();
        buttons.add(new CategoryButton(textRenderer, x, y, width, rowHeight,
            class_2561.method_43470("ALL"), GuiIcons.module("all"),
            () -> actions.isShowing(null), () -> actions.showCategory(null)));
        y += pitch;
        if (newModules) {
            buttons.add(new CategoryButton(textRenderer, x, y, width, rowHeight,
                class_2561.method_43470("NEW MODULES"), GuiIcons.module("new_modules"),
                actions::isShowingNewModules, actions::showNewModules));
            y += pitch;
        }
        for (ModuleCategory category : ModuleCategory.values()) {
            buttons.add(new CategoryButton(textRenderer, x, y, width, rowHeight,
                class_2561.method_43470(category.getDisplayName().toUpperCase(Locale.ROOT)),
                GuiIcons.module(category.getDisplayName().toLowerCase(Locale.ROOT)),
                () -> actions.isShowing(category), () -> actions.showCategory(category)));
            y += pitch;
        }
        y += SETTINGS_GAP;
        buttons.add(new CategoryButton(textRenderer, x, y, width, rowHeight,
            class_2561.method_43470("PRESETS"), GuiIcons.module("presets"),
            actions::isShowingPresets, actions::openPresets));
        y += pitch;
        buttons.add(new CategoryButton(textRenderer, x, y, width, rowHeight,
            class_2561.method_43470("CLIENT SETTINGS"), GuiIcons.module("client_settings"),
            actions::isShowingClientSettings, actions::openClientSettings));
        return buttons;
    }

    static int pitch(int available, int rows) {
        // The minimum wins over the fit, so with too little height the rows keep a pitch of 24 and
        // can extend past bottom; zero rows is guarded against division by zero.
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, available / Math.max(1, rows)));
    }
}
