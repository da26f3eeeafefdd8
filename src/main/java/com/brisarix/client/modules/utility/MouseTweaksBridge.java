package com.brisarix.client.modules.utility;

import net.minecraft.class_11909;
import net.minecraft.class_437;

/**
 * Static bridge between the injection layer and {@link MouseTweaksModule}, since
 * the injection layer has no module reference of its own.
 *
 * <p>{@link #handleDrag} returns whether the drag was handled by the module;
 * {@link #handleInventoryClick} lets the module drop the hovered item on a click
 * bound to Drop.
 */
public final class MouseTweaksBridge {

    private MouseTweaksBridge() {
    }

    /**
     * Set by the MouseTweaksModule constructor, and the last one constructed wins. While it is
     * null, drags are reported unhandled and clicks are ignored.
     */
    private static MouseTweaksModule instance;

    public static void setInstance(MouseTweaksModule module) {
        instance = module;
    }

    public static boolean handleDrag(class_437 screen, class_11909 event) {
        return instance != null && instance.handleDrag(screen, event);
    }

    public static void handleInventoryClick(class_437 screen, class_11909 event) {
        if (instance != null) instance.handleInventoryClick(screen, event);
    }
}
