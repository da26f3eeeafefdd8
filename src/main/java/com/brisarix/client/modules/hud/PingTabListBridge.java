/*
 * Static holder for the PingModule handed over by its constructor; each query returns false or
 * null until setInstance has run. nametags returns the module only while nametag ping applies, so
 * callers must null-check it, and format never adds the ms suffix.
 */
package com.brisarix.client.modules.hud;

import net.minecraft.class_640;

/** Static access to the ping module for tab list and nametag rendering. */
public final class PingTabListBridge {
    private static PingModule module;

    private PingTabListBridge() {
    }

    public static void setInstance(PingModule instance) {
        module = instance;
    }

    public static boolean shouldShowNumber() {
        return module != null && module.isEnabled() && module.isShowNumberPing();
    }

    public static String format(class_640 entry) {
        return PingStyle.text(entry.method_2959(), false);
    }

    public static PingModule nametags() {
        return module != null && module.isShowNametagPing() ? module : null;
    }
}
