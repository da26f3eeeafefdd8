// Stand-in for Fabric API's living entity feature render events (LivingEntityFeatureRenderEvents): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_10055;

public final class LivingEntityFeatureRenderEvents {
    // The vanilla cape draws only when every listener allows it.
    public static final Event<AllowCapeRender> ALLOW_CAPE_RENDER = new Event<>(listeners -> state -> {
        for (AllowCapeRender listener : listeners) {
            if (!listener.allowCapeRender(state)) {
                return false;
            }
        }
        return true;
    });

    private LivingEntityFeatureRenderEvents() {
    }

    @FunctionalInterface
    public interface AllowCapeRender {
        boolean allowCapeRender(class_10055 state);
    }
}
