// Stand-in for Fabric API's screen keyboard events (ScreenKeyboardEvents): only the members this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11908;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private static final Map<class_437, Event<AllowKeyPress>> KEY_PRESS = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    /**
     * Created on demand with no initialisation check, which Fabric API does make.
     */
    public static synchronized Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, input) -> {
            for (AllowKeyPress listener : listeners) {
                if (!listener.allowKeyPress(current, input)) {
                    return false;
                }
            }
            return true;
        }));
    }

    static synchronized void clear(class_437 screen) {
        KEY_PRESS.remove(screen);
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, class_11908 input);
    }
}
