/*
 * Rewrites the cursor position and cursor deltas that class_312 computes in method_1601,
 * method_1598 and method_55793 whenever InventoryGuiTweakBridge reports a non-zero container
 * factor for the current screen. Each of the four wrappers looks the factor up again at call time,
 * so no state is shared between them. With factor 0 the wrapped call runs unchanged. Otherwise the
 * value goes through ContainerScale.toScaled with the window's size and ContainerScale.scaledSize
 * for that factor. The X wrappers use the window's method_4480 and method_4489, and the Y wrappers
 * use method_4507 and method_4506.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.gui.scale.ContainerScale;
import com.brisarix.client.modules.utility.InventoryGuiTweakBridge;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Returns mouse coordinates inside the container GUI's own scaled space, so the screen's
 * input logic agrees with the scaled frame drawn by {@link ContainerScaleScreenMixin}.
 *
 * <p>Screens without a container factor keep receiving true game-resolution positions.
 */
@Mixin(class_312.class)
public abstract class ContainerScaleMouseMixin {

    /**
     * The shadowed client; its field_1755 is the screen that every wrapper passes to the factor
     * lookup.
     */
    @Shadow @Final private class_310 field_1779;

    @WrapOperation(
            method = {"method_1601", "method_1598", "method_55793"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_312;method_68879(Lnet/minecraft/class_1041;)D")
    )
    private double brisarix$containerX(class_312 mouse, class_1041 window, Operation<Double> original) {
        // The factor is read on every call rather than cached, because the open screen or the
        // window can change between events.
        int factor = InventoryGuiTweakBridge.containerFactor(field_1779.field_1755, window);
        // Zero means no container scaling, and the original reading is returned. Otherwise the raw
        // coordinate from method_1603 is converted against the window's method_4480 and the scaled
        // size for this factor.
        return factor == 0
                ? original.call(mouse, window)
                : ContainerScale.toScaled(mouse.method_1603(), window.method_4480(), ContainerScale.scaledSize(window.method_4489(), factor));
    }

    @WrapOperation(
            method = {"method_1601", "method_1598", "method_55793"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_312;method_68883(Lnet/minecraft/class_1041;)D")
    )
    private double brisarix$containerY(class_312 mouse, class_1041 window, Operation<Double> original) {
        // Same pattern as the X wrapper, using the vertical counterparts method_1604, method_4507
        // and method_4506.
        int factor = InventoryGuiTweakBridge.containerFactor(field_1779.field_1755, window);
        return factor == 0
                ? original.call(mouse, window)
                : ContainerScale.toScaled(mouse.method_1604(), window.method_4507(), ContainerScale.scaledSize(window.method_4506(), factor));
    }

    // Cursor deltas must convert by the factor ratio or every drag moves factor times too
    // fast.
    @WrapOperation(
            method = "method_55793",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_312;method_68880(Lnet/minecraft/class_1041;D)D")
    )
    private double brisarix$containerDeltaX(class_1041 window, double inputX, Operation<Double> original) {
        // Only method_55793 is wrapped for deltas. The incoming inputX, not the mouse's stored
        // position, goes through the same toScaled mapping as the X position, with the same window
        // arguments.
        int factor = InventoryGuiTweakBridge.containerFactor(field_1779.field_1755, window);
        return factor == 0
                ? original.call(window, inputX)
                : ContainerScale.toScaled(inputX, window.method_4480(), ContainerScale.scaledSize(window.method_4489(), factor));
    }

    @WrapOperation(
            method = "method_55793",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_312;method_68884(Lnet/minecraft/class_1041;D)D")
    )
    private double brisarix$containerDeltaY(class_1041 window, double inputY, Operation<Double> original) {
        // Vertical counterpart of the delta X wrapper, built from inputY and the window's
        // method_4507 and method_4506.
        int factor = InventoryGuiTweakBridge.containerFactor(field_1779.field_1755, window);
        return factor == 0
                ? original.call(window, inputY)
                : ContainerScale.toScaled(inputY, window.method_4507(), ContainerScale.scaledSize(window.method_4506(), factor));
    }
}
