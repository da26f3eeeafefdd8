/*
 * Hooks the start of two class_1799 methods so that ContainerTooltips can take over part of a
 * stack's tooltip. One hook may substitute the tooltip data result, and the other may drop the
 * lines for one component. Both pass the stack itself to ContainerTooltips and leave the vanilla
 * path running whenever it declines.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.tooltip.ContainerTooltips;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_5632;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Item hooks for container tooltips: a custom tooltip preview and hiding the listed
 * container contents.
 */
@Mixin(class_1799.class)
public abstract class ContainerTooltipsItemStackMixin {

    // A non-null result from ContainerTooltips replaces the stack's tooltip data.
    @Inject(method = "method_32347", at = @At("HEAD"), cancellable = true)
    private void brisarix$containerPreview(CallbackInfoReturnable<Optional<class_5632>> cir) {
        // A null from ContainerTooltips means it declines. An empty Optional is still a result and
        // is returned, which suppresses the vanilla data.
        Optional<class_5632> component = ContainerTooltips.tooltipData((class_1799) (Object) this);

        if (component != null) {
            cir.setReturnValue(component);
        }
    }

    // Skips the container component's item list when ContainerTooltips hides it.
    @Inject(method = "method_57369", at = @At("HEAD"), cancellable = true)
    private void brisarix$hideContainerList(
            class_9331<?> componentType,
            class_1792.class_9635 context,
            class_10712 tooltipDisplay,
            Consumer<class_2561> textConsumer,
            class_1836 flag,
            CallbackInfo ci
    ) {
        // The identity comparison with class_9334.field_49622 limits the cancel to that one
        // component type, so other components passed to method_57369 still add their lines.
        if (componentType == class_9334.field_49622 && ContainerTooltips.hidesItemList((class_1799) (Object) this)) {
            ci.cancel();
        }
    }
}
