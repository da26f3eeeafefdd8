// Stand-in for Fabric API's special GUI element registry (SpecialGuiElementRegistry): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_11239;
import net.minecraft.class_310;
import net.minecraft.class_4597;

public final class SpecialGuiElementRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private SpecialGuiElementRegistry() {
    }

    public static synchronized void register(Factory factory) {
        FACTORIES.add(Objects.requireNonNull(factory, "factory"));
    }

    // For the launcher: the registered factories, in registration order.
    public static synchronized List<Factory> factories() {
        return List.copyOf(FACTORIES);
    }

    // For the launcher: one renderer from each registered factory, in registration order.
    public static List<class_11239<?>> createRenderers(Context context) {
        List<class_11239<?>> renderers = new ArrayList<>();
        for (Factory factory : factories()) {
            renderers.add(factory.createSpecialRenderer(context));
        }
        return renderers;
    }

    @FunctionalInterface
    public interface Factory {
        class_11239<?> createSpecialRenderer(Context context);
    }

    public record Context(class_4597.class_4598 vertexConsumers, class_310 client) {
    }
}
