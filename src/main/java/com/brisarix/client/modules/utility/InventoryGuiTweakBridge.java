package com.brisarix.client.modules.utility;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.scale.ContainerScale;
import com.brisarix.client.gui.scale.GuiScaleLevels;

import net.minecraft.class_1041;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Static access to the {@link InventoryGuiTweakModule} scale for the mixins that apply it.
 */
public final class InventoryGuiTweakBridge {

    private InventoryGuiTweakBridge() {
    }

    private static InventoryGuiTweakModule module;

    /**
     * The game's scale factor: the one pinned by {@link #beginScaledRender} while a scaled render is in progress,
     * else the window's own.
     */
    public static int gameFactor(class_1041 window) {
        // Zero stands for "nothing pinned", so a pinned factor of 0 cannot be told apart from
        // none.
        return renderingFromFactor != 0 ? renderingFromFactor : window.method_4495();
    }

    /**
     * The scale factor a container screen should use, or 0 for "no override". Only handled screens are scaled, and
     * only while the module is enabled.
     */
    public static int containerFactor(class_437 screen, class_1041 window) {
        InventoryGuiTweakModule m = module();
        // Without the module there is no override.
        if (m == null) return 0;
        int nominal = gameFactor(window);
        int factor = ContainerScale.scaleFactor(
                GuiScaleLevels.level(m.scaleLevel().getValue()),
                nominal, window.method_4489(), window.method_4506());
        // Returns factor or 0 as shouldScale decides from the class_465 test, the enabled flag,
        // and both factors.
        return ContainerScale.shouldScale(screen instanceof class_465<?>, m.isEnabled(), factor, nominal)
                ? factor : 0;
    }

    /** The game scale factor pinned for the current scaled render, or 0 when none is in progress. */
    private static int renderingFromFactor;

    /** Pins the game scale factor for a scaled render until {@link #endScaledRender()}. */
    public static void beginScaledRender(int factor) {
        // This is a single static value with no nesting. A second begin overwrites the first, and
        // one end clears it.
        renderingFromFactor = factor;
    }

    /** See {@link #beginScaledRender(int)}. */
    public static void endScaledRender() {
        renderingFromFactor = 0;
    }

    /** Whether a scaled render is in progress. */
    public static boolean isRenderingScaled() {
        return renderingFromFactor != 0;
    }

    /**
     * Runs the screen's sizing with the window set to the container's own factor when it has one, the game factor
     * otherwise, then restores the window's factor.
     */
    public static void callSized(class_437 screen, class_1041 window, Operation<Void> original) {
        // previous is read before the factor is set, so the finally block restores the window's
        // own value.
        int factor = containerFactor(screen, window);
        // 0 means no override, so the game factor applies.
        int previous = window.method_4495();
        // During a scaled render gameFactor returns the pinned factor, not the window's current
        // one.
        if (factor == 0) factor = gameFactor(window);
        window.method_15997(factor);
        // The finally block restores the factor even if the original sizing throws. The sizes are
        // read only after the factor has been set.
        try {
            original.call(screen, window.method_4486(), window.method_4502());
        } finally {
            window.method_15997(previous);
        }
    }

    private static InventoryGuiTweakModule module() {
        if (module == null) {
            module = Brisarix.modules().getModule("Inventory GUI Tweak")
                    .filter(InventoryGuiTweakModule.class::isInstance)
                    .map(InventoryGuiTweakModule.class::cast)
                    .orElse(null);
        }
        return module;
    }
}
