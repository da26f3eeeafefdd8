package com.brisarix.client.modules.combat;

import net.minecraft.class_1297;

/**
 * Static access point for the render hooks to reach the Combat Hitboxes module.
 */
public final class CombatHitboxesBridge {
    /**
     * Null until setInstance runs. Both queries answer false meanwhile, so the render hooks need
     * no null checks of their own.
     */
    private static CombatHitboxesModule instance;

    private CombatHitboxesBridge() {}

    /**
     * Replaces any earlier module; passing null turns both queries off.
     */
    public static void setInstance(CombatHitboxesModule module) {
        instance = module;
    }

    /** True when the module handled the entity; always false for the local server's render call. */
    public static boolean drawHitbox(class_1297 entity, float tickProgress, boolean inLocalServer) {
        return instance != null && instance.renderEntity(entity, tickProgress, inLocalServer);
    }

    /** True while stuck projectiles should not render at all. */
    public static boolean hideStuckArrows() {
        return instance != null && instance.isEnabled() && instance.isHideStuckArrows();
    }
}
