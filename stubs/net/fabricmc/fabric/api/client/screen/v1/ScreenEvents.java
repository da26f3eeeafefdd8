// Stand-in for Fabric API's screen events (ScreenEvents): only the members this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });

    private static final Map<class_437, Event<BeforeRender>> BEFORE_RENDER = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterBackground>> AFTER_BACKGROUND = new WeakHashMap<>();
    private static final Map<class_437, Event<Remove>> REMOVE = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /**
     * Creates the screen's event on first request without checking anything, unlike Fabric API,
     * which throws IllegalStateException when the screen's events were never set up by
     * initialisation; the other per-screen getters here behave the same way.
     */
    public static synchronized Event<BeforeRender> beforeRender(class_437 screen) {
        return BEFORE_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, context, mouseX, mouseY, delta) -> {
            for (BeforeRender listener : listeners) {
                listener.beforeRender(current, context, mouseX, mouseY, delta);
            }
        }));
    }

    public static synchronized Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, context, mouseX, mouseY, delta) -> {
            for (AfterRender listener : listeners) {
                listener.afterRender(current, context, mouseX, mouseY, delta);
            }
        }));
    }

    public static synchronized Event<AfterBackground> afterBackground(class_437 screen) {
        return AFTER_BACKGROUND.computeIfAbsent(screen, s -> new Event<>(listeners -> (current, context, mouseX, mouseY, delta) -> {
            for (AfterBackground listener : listeners) {
                listener.afterBackground(current, context, mouseX, mouseY, delta);
            }
        }));
    }

    public static synchronized Event<Remove> remove(class_437 screen) {
        return REMOVE.computeIfAbsent(screen, s -> new Event<>(listeners -> current -> {
            for (Remove listener : listeners) {
                listener.onRemove(current);
            }
        }));
    }

    // For the launcher: as Fabric does before a screen is (re)initialised, drops the listeners that
    // belong to that screen instance, here and in ScreenMouseEvents and ScreenKeyboardEvents.
    public static void clearScreen(class_437 screen) {
        synchronized (ScreenEvents.class) {
            BEFORE_RENDER.remove(screen);
            AFTER_RENDER.remove(screen);
            AFTER_BACKGROUND.remove(screen);
            REMOVE.remove(screen);
        }
        ScreenMouseEvents.clear(screen);
        ScreenKeyboardEvents.clear(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(class_437 screen);
    }
}
