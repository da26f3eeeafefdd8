/*
 * Each call to choices() or bounds() first checks whether the module's displayed-key list is a
 * different object from the one the cache was last built from. If it is, the cache is rebuilt by
 * filtering the module's key choices to those of this instance's kind (mouse or keyboard) that are
 * selected, and the bounding box is recomputed from their keyboard-layout positions. choices()
 * returns an unmodifiable copy, while bounds() returns the same array, updated in place by each
 * rebuild.
 */
package com.brisarix.client.hud;

import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.modules.hud.KeystrokesModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the selected keys of one kind (keyboard or mouse) and their layout bounds,
 * rebuilt only when the module's selection list changes.
 */
final class SelectedKeys {
    private final KeystrokesModule module;
    private final boolean mouse;
    /**
     * The array holds {min column, max right edge, min row, max row}; zeros with a max row of -1
     * mean that no key has a position.
     */
    private final float[] bounds = {0f, 0f, 0f, -1f};
    private List<Integer> builtFor;
    private List<KeystrokesModule.KeyChoice> choices = List.of();

    SelectedKeys(KeystrokesModule module, boolean mouse) {
        this.module = module;
        this.mouse = mouse;
    }

    List<KeystrokesModule.KeyChoice> choices() {
        refresh();
        return choices;
    }

    float[] bounds() {
        refresh();
        return bounds;
    }

    private void refresh() {
        List<Integer> selection = module.getDisplayedKeyCodes();
        // A rebuild happens only when getDisplayedKeyCodes returns a different list object; a new
        // list with equal contents still triggers a rebuild.
        if (selection == builtFor) return; // Same selection instance: nothing to rebuild.
        builtFor = selection;
        List<KeystrokesModule.KeyChoice> shown = new ArrayList<>();
        float minCol = Float.MAX_VALUE;
        float maxRight = -Float.MAX_VALUE;
        int minRow = Integer.MAX_VALUE;
        int maxRow = Integer.MIN_VALUE;
        for (KeystrokesModule.KeyChoice choice : KeystrokesModule.getKeyChoices()) {
            if (KeybindManager.isMouseCode(choice.code()) != mouse) continue;
            if (!module.isKeySelected(choice.code())) continue;
            shown.add(choice);
            KeyboardLayout.Position position = KeyboardLayout.positionOf(choice.code());
            // A key without a layout position is still listed in choices but does not affect the
            // bounds.
            if (position == null) continue;
            minCol = Math.min(minCol, position.col());
            // The right edge is the column plus the key width; e.g. column 2 with width 1.5 gives
            // 3.5.
            maxRight = Math.max(maxRight, position.col() + choice.width());
            minRow = Math.min(minRow, position.row());
            maxRow = Math.max(maxRow, position.row());
        }
        choices = List.copyOf(shown);
        // minRow is still at its start value only when no shown key had a position.
        if (minRow == Integer.MAX_VALUE) {
            bounds[0] = bounds[1] = bounds[2] = 0f;
            bounds[3] = -1f;
        } else {
            bounds[0] = minCol;
            bounds[1] = maxRight;
            bounds[2] = minRow;
            bounds[3] = maxRow;
        }
    }
}
