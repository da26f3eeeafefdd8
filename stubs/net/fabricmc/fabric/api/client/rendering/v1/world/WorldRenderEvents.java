// Stand-in for Fabric API's world render events (WorldRenderEvents): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_12074;

public final class WorldRenderEvents {
    public static final Event<StartMain> START_MAIN = new Event<>(listeners -> context -> {
        for (StartMain listener : listeners) {
            listener.startMain(context);
        }
    });

    // The invoker answers false (vanilla outline skipped) once a listener answers false.
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(listeners -> (context, outline) -> {
        for (BeforeBlockOutline listener : listeners) {
            if (!listener.beforeBlockOutline(context, outline)) {
                return false;
            }
        }
        return true;
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(WorldRenderContext context, class_12074 outlineRenderState);
    }
}
