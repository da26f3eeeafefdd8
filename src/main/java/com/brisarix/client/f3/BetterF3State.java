package com.brisarix.client.f3;

import com.brisarix.client.modules.world.BetterF3Module;

import net.minecraft.class_310;

/**
 * Holds the configured Better F3 module once it exists and answers the hooks' questions about it.
 */
public final class BetterF3State {

    /**
     * Null until bind is called; every query treats that as inactive.
     */
    private static BetterF3Module module;

    private BetterF3State() {
    }

    public static void bind(BetterF3Module instance) {
        module = instance;
    }

    /** True only when the module is switched on and the debug screen is up. */
    public static boolean active() {
        // Read once so the null check and the isEnabled call see the same module.
        BetterF3Module current = module;
        if (current == null || !current.isEnabled()) {
            return false;
        }
        class_310 client = class_310.method_1551();
        // A null client or null field counts as inactive rather than failing.
        return client != null && client.field_61504 != null && client.field_61504.method_72776();
    }

    public static BetterF3Module module() {
        return module;
    }

    // Each answers one setting, and only while the screen is active -------------------------------------

    public static boolean hidesSidebar() {
        // active() is checked first, so the setting is never read while inactive or before bind.
        return active() && module.hideSidebar().getValue().booleanValue();
    }

    public static boolean hidesBossBar() {
        return active() && module.hideBossBar().getValue().booleanValue();
    }

    public static boolean hidesDebugCrosshair() {
        return active() && module.hideDebugCrosshair().getValue().booleanValue();
    }

    public static boolean forcesProfilerChart() {
        return active() && module.alwaysShowProfiler().getValue().booleanValue();
    }

    public static boolean forcesTickCharts() {
        return active() && module.alwaysShowTps().getValue().booleanValue();
    }

    public static boolean forcesPingChart() {
        return active() && module.alwaysShowPing().getValue().booleanValue();
    }
}
