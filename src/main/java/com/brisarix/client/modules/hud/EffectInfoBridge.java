/*
 * Holds one static EffectInfoModule reference set by setInstance and forwards effect rendering to
 * it; until it is set, both render methods do nothing.
 */
package com.brisarix.client.modules.hud;

import net.minecraft.class_1293;
import net.minecraft.class_332;

/**
 * Static render bridge that forwards effect rendering to the registered
 * {@link EffectInfoModule}, if any.
 */
public final class EffectInfoBridge {
    private static EffectInfoModule module;

    private EffectInfoBridge() {}
    public static void setInstance(EffectInfoModule instance) { module = instance; }

    public static void render(class_332 context, class_1293 effect, int x, int y) {
        if (module != null) module.renderEffect(context, effect, x, y);
    }

    public static void renderInventoryCard(class_332 context, class_1293 effect,
                                           int x, int y, int width, int height) {
        // Passes an explicit width and height plus INVENTORY_CARD, whereas render uses the shorter
        // overload with only a position.
        if (module != null) module.renderEffect(context, effect, x, y, width, height,
                EffectInfoModule.RenderContext.INVENTORY_CARD);
    }
}
