package com.brisarix.client.core.keybind;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.mixin.KeyBindingAccessor;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Polls module keybinds each client tick (only while no screen is open) and
 * maintains the rebindable key that opens and closes the modules menu.
 *
 * <p>Key codes are GLFW key codes; mouse buttons are encoded as
 * {@code MOUSE_BUTTON_OFFSET - button} so keys and buttons never collide.
 */
public final class KeybindManager {
    /**
     * Equals GLFW_KEY_UNKNOWN. It lies between real key codes (all >= 0) and mouse codes (<=
     * -100), so it can't be read as either.
     */
    public static final int UNBOUND = -1;
    public static final int MOUSE_BUTTON_OFFSET = -100;

    private final Map<Module, Integer> bindings = new HashMap<>();
    /**
     * Last seen down/up state per module. It drives press and release edge detection in tick.
     */
    private final Map<Module, Boolean> pressedState = new HashMap<>();

    private final class_304 modulesKeyBinding =
            new class_304("key.brisarix.modules", class_3675.class_307.field_1668, GLFW.GLFW_KEY_RIGHT_SHIFT, class_304.class_11900.field_62556);
    private boolean menuBindingRegistered;
    private boolean menuKeyWasPressed;

    public static int encodeMouseButton(int glfwButton) {
        // Encoding and decoding are the same subtraction, so each undoes the other: button 2 maps
        // to -102 and back to 2.
        return MOUSE_BUTTON_OFFSET - glfwButton;
    }

    public static boolean isMouseCode(int code) {
        return code <= MOUSE_BUTTON_OFFSET;
    }

    public static int decodeMouseButton(int code) {
        return MOUSE_BUTTON_OFFSET - code;
    }

    public void bind(Module module, int code) {
        // pressedState is left alone. A module that is held when rebound gets onKeyRelease on the
        // next tick if the new code is up.
        bindings.put(module, code);
    }

    public void unbind(Module module) {
        bindings.remove(module);
        // Clearing the state means a later bind starts as "not pressed" and fires no stray
        // release.
        pressedState.remove(module);
    }

    /** Current binding for a module, or {@link #UNBOUND}. */
    public int getBinding(Module module) {
        return bindings.getOrDefault(module, UNBOUND);
    }

    public int getMenuKey() {
        return storedCode(((KeyBindingAccessor) modulesKeyBinding).brisarix$getBoundKey());
    }

    /** Registers the menu-open key with Fabric, once. */
    public void registerMenuKeyBinding() {
        // The flag limits registration with Fabric to one per instance, however often this is
        // called.
        if (!menuBindingRegistered) {
            KeyBindingHelper.registerKeyBinding(modulesKeyBinding);
            menuBindingRegistered = true;
        }
    }

    public void setMenuKey(int code) {
        // This reverses storedCode: mouse codes are decoded back to the button index before the
        // bound key is built.
        class_3675.class_306 key = (code == UNBOUND)
                ? class_3675.field_16237
                : isMouseCode(code)
                ? class_3675.class_307.field_1672.method_1447(decodeMouseButton(code))
                : class_3675.method_15985(new class_11908(code, 0, 0));
        modulesKeyBinding.method_1422(key);
        class_304.method_1426();
    }

    public void resetMenuKey() {
        modulesKeyBinding.method_1422(modulesKeyBinding.method_1429());
        class_304.method_1426();
    }

    /** The key binding registered for the menu-open key. */
    public class_304 getMenuKeyBinding() {
        return modulesKeyBinding;
    }

    /** The key code a key binding's bound key maps to, with mouse buttons encoded. */
    public static int storedCode(class_3675.class_306 key) {
        // Mouse-type keys are re-encoded so button N can't be confused with key code N.
        return key.method_1442() == class_3675.class_307.field_1672
                ? encodeMouseButton(key.method_1444())
                : key.method_1444();
    }

    /**
     * Called every tick. A fresh press of the menu key closes the menu when it is
     * open, or opens it when no other screen is open. Module binds are polled
     * only outside of screens.
     */
    public void tick(class_310 client, Runnable openModulesMenu, Runnable closeModulesMenu, boolean menuOpen) {
        // With no window nothing is polled, and menuKeyWasPressed keeps its old value.
        if (client.method_22683() == null) return;
        long window = client.method_22683().method_4490();
        boolean menuPressed = modulesKeyBinding.method_1434();
        // Only the tick on which the key goes down acts, so holding it doesn't toggle the menu
        // every tick. Closing is checked first, so the key also works while the menu is showing.
        if (menuPressed && !menuKeyWasPressed) {
            if (menuOpen) {
                closeModulesMenu.run();
            } else if (client.field_1755 == null) {
                openModulesMenu.run();
            }
        }
        // This is updated even when nothing ran. A press that starts while another screen is open
        // won't open the menu later while still held.
        menuKeyWasPressed = menuPressed;

        // While a screen is open pressedState is frozen. A key released during the screen fires
        // onKeyRelease on the first tick after it closes.
        if (client.field_1755 != null) return;
        for (Map.Entry<Module, Integer> entry : bindings.entrySet()) {
            Module module = entry.getKey();
            int code = entry.getValue();
            boolean down = isDown(window, code);
            boolean was = pressedState.getOrDefault(module, false);
            if (down && !was) {
                module.onKeyPress();
            } else if (!down && was) {
                module.onKeyRelease();
            }
            pressedState.put(module, down);
        }
    }

    private boolean isDown(long window, int code) {
        // UNBOUND must never reach glfwGetKey, and unbound modules always read as up.
        if (code == UNBOUND) return false;
        if (isMouseCode(code)) {
            return GLFW.glfwGetMouseButton(window, decodeMouseButton(code)) == GLFW.GLFW_PRESS;
        }
        return GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS;
    }

    /** Returns any key/mouse code currently held, or {@link #UNBOUND}; used for capture. */
    public int pollAnyPressedKey(long window) {
        // Keys first (GLFW key codes 32..348), then mouse buttons 1..7; the left button is not captured.
        for (int k = 32; k <= 348; k++) {
            // The lowest held code wins when several keys are down.
            if (GLFW.glfwGetKey(window, k) == GLFW.GLFW_PRESS) return k;
        }
        for (int b = 1; b <= 7; b++) {
            if (GLFW.glfwGetMouseButton(window, b) == GLFW.GLFW_PRESS) return encodeMouseButton(b);
        }
        return UNBOUND;
    }
}
