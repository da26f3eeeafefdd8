/*
 * Static forwarders from attack hooks to the reach module. Until setInstance receives a module
 * each call does nothing, and passing null turns forwarding off again.
 */
package com.brisarix.client.modules.hud;

import net.minecraft.class_1297;

/** Static access to the reach display module for attack hooks. */
public final class ReachDisplayBridge {
    private static ReachDisplayModule module;

    private ReachDisplayBridge() {
    }

    public static void setInstance(ReachDisplayModule instance) {
        module = instance;
    }

    public static void captureMyAttack(class_1297 target) {
        if (module != null) module.captureMyAttack(target);
    }

    public static void confirmMyHit(class_1297 target) {
        if (module != null) module.confirmMyHit(target);
    }

    public static void clearPendingHits() {
        if (module != null) module.clearPendingHits();
    }
}
