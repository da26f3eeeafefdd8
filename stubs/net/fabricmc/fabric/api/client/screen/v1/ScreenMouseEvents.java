// Stand-in for Fabric API's screen mouse events (ScreenMouseEvents): only the members this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11909;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private static final Map<class_437, Event<AllowMouseClick>> CLICK = new WeakHashMap<>();
    private static final Map<class_437, Event<AllowMouseScroll>> SCROLL = new WeakHashMap<>();
    private static final Map<class_437, Event<AllowMouseDrag>> DRAG = new WeakHashMap<>();
    private static final Map<class_437, Event<AllowMouseRelease>> RELEASE = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    /**
     * Like every getter here, this creates the event on first request with no initialisation
     * check, whereas Fabric API throws IllegalStateException for a screen whose events were never
     * set up.
     */
    public static synchronized Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return CLICK.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, click) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(current, click)) {
                    return false;
                }
            }
            return true;
        }));
    }

    public static synchronized Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return SCROLL.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, mouseX, mouseY, horizontal, vertical) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(current, mouseX, mouseY, horizontal, vertical)) {
                    return false;
                }
            }
            return true;
        }));
    }

    public static synchronized Event<AllowMouseDrag> allowMouseDrag(class_437 screen) {
        return DRAG.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, click, horizontal, vertical) -> {
            for (AllowMouseDrag listener : listeners) {
                if (!listener.allowMouseDrag(current, click, horizontal, vertical)) {
                    return false;
                }
            }
            return true;
        }));
    }

    public static synchronized Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return RELEASE.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, click) -> {
            for (AllowMouseRelease listener : listeners) {
                if (!listener.allowMouseRelease(current, click)) {
                    return false;
                }
            }
            return true;
        }));
    }

    static synchronized void clear(class_437 screen) {
        CLICK.remove(screen);
        SCROLL.remove(screen);
        DRAG.remove(screen);
        RELEASE.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(class_437 screen, class_11909 click, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, class_11909 click);
    }
}
