package com.brisarix.client.gui.settings;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;

/**
 * The "click the bind button, then press a key to bind" state machine: one
 * target listens at a time, and the capture ends when any key is detected.
 * Escape or Backspace during capture unbinds instead of binding that key.
 */
public final class KeyCapture {

    /** What a fresh capture targets: a module bind or the global menu key. */
    private Module module;
    /**
     * module and menuKey are mutually exclusive: each listen call clears the other, so at most one
     * target listens.
     */
    private boolean menuKey;

    /** Begins listening for a bind press on {@code module}. */
    public void listenFor(Module module) {
        this.module = module;
        this.menuKey = false;
    }

    /** Begins listening for a new global menu key press. */
    public void listenForMenuKey() {
        this.menuKey = true;
        this.module = null;
    }

    public boolean isListeningFor(Module module) {
        return this.module == module;
    }

    public boolean isListeningForMenuKey() {
        return menuKey;
    }

    public boolean isListening() {
        return module != null || menuKey;
    }

    /**
     * One poll tick: returns whether a key was detected (and the capture is
     * now over). Escape/Backspace (GLFW 256/259) unbind rather than bind.
     */
    public boolean poll(long windowHandle) {
        // -1 means no key this tick; the capture stays active.
        int key = Brisarix.keybinds().pollAnyPressedKey(windowHandle);
        if (key == -1) return false;
        boolean menu = menuKey;
        Module target = module;
        // The capture is cleared before the bind is applied, so it ends whichever branch runs
        // below.
        module = null;
        menuKey = false;
        boolean clear = key == 256 || key == 259;
        if (menu) {
            if (clear) Brisarix.keybinds().resetMenuKey();
            else Brisarix.keybinds().setMenuKey(key);
            return true;
        }
        // With nothing listening, a detected key is still reported as true, but nothing is bound.
        if (target == null) return true;
        if (clear) Brisarix.keybinds().unbind(target);
        else Brisarix.keybinds().bind(target, key);
        return true;
    }
}
