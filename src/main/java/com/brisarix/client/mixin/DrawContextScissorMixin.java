/*
 * Wraps class_332's method_58135, a boolean check on an x and y point. While MenuScale is drawing,
 * the point is first mapped through MenuScale.toScreen using the result of method_51448, and only
 * then does the original check run.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.brisarix.client.gui.MenuScale;

import net.minecraft.class_332;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_332.class)
public abstract class DrawContextScissorMixin {
    /**
     * One shared scratch vector, reused on every call. toScreen overwrites it and the next line
     * reads it straight back.
     */
    @Unique
    private static final Vector2f BRISARIX$POINT = new Vector2f();

    @WrapMethod(method = "method_58135")
    private boolean brisarix$menuScaleScissor(int x, int y, Operation<Boolean> original) {
        if (!MenuScale.isDrawing()) return original.call(x, y);
        MenuScale.toScreen(((class_332) (Object) this).method_51448(), x, y, BRISARIX$POINT);
        // The int casts truncate toward zero, so a mapped 12.7 becomes 12 and a mapped -0.5
        // becomes 0.
        return original.call((int) BRISARIX$POINT.x, (int) BRISARIX$POINT.y);
    }
}
