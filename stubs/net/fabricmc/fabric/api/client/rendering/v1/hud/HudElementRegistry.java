// Stand-in for Fabric API's HUD element registry (HudElementRegistry): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    // The vanilla layers the mod names, in vanilla's draw order; the host draws nothing for them.
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(
            new Layer(VanillaHudElements.HEALTH_BAR, (context, tickCounter) -> { }),
            new Layer(VanillaHudElements.CHAT, (context, tickCounter) -> { })));

    private HudElementRegistry() {
    }

    public static synchronized void addLast(class_2960 id, HudElement element) {
        requireNew(id);
        LAYERS.add(new Layer(id, Objects.requireNonNull(element, "element")));
    }

    /**
     * Only health_bar and chat exist before the mod adds anything, so naming any other vanilla
     * layer here or in replaceElement throws IllegalArgumentException, unlike Fabric API, which
     * knows every vanilla HUD layer.
     */
    public static synchronized void attachElementBefore(class_2960 beforeThis, class_2960 id, HudElement element) {
        requireNew(id);
        LAYERS.add(indexOf(beforeThis), new Layer(id, Objects.requireNonNull(element, "element")));
    }

    public static synchronized void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        int index = indexOf(id);
        HudElement replaced = Objects.requireNonNull(replacer.apply(LAYERS.get(index).element()), "replacement");
        LAYERS.set(index, new Layer(id, replaced));
    }

    // For the launcher: the layer ids and elements in draw order.
    public static synchronized Map<class_2960, HudElement> layers() {
        Map<class_2960, HudElement> copy = new LinkedHashMap<>();
        for (Layer layer : LAYERS) {
            copy.put(layer.id(), layer.element());
        }
        return copy;
    }

    // For the launcher: draws every layer in order, as the in-game HUD does each frame.
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : layers().values()) {
            element.render(context, tickCounter);
        }
    }

    private static int indexOf(class_2960 id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD element with id " + id);
    }

    private static void requireNew(class_2960 id) {
        for (Layer layer : LAYERS) {
            if (layer.id().equals(id)) {
                throw new IllegalArgumentException("A HUD element with id " + id + " is already registered");
            }
        }
    }

    private record Layer(class_2960 id, HudElement element) {
    }
}
