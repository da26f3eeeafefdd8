/*
 * Holds one static helper that builds a class_11231 from the class_1059's method_71659 and
 * method_75484 results.
 */
package com.brisarix.client.compat;

import net.minecraft.class_1059;
import net.minecraft.class_11231;

/**
 * Small compatibility facade for Minecraft rendering APIs.
 */
public final class GameCompatibility {
    private GameCompatibility() {
    }

    public static class_11231 textureSetup(class_1059 atlas) {
        return class_11231.method_70900(atlas.method_71659(), atlas.method_75484());
    }
}
