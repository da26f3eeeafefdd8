package com.brisarix.client.mixin;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes slot lookup, slot clicks, the focused slot and the screen origin of handled screens.
 */
@Mixin(class_465.class)
public interface HandledScreenAccessor {
    /**
     * Invokers call method_64240 and method_2383 directly. Arguments pass through unchanged with
     * no checks on this side.
     */
    @Invoker("method_64240") class_1735 brisarix$invokeGetSlotAt(double mouseX, double mouseY);
    @Invoker("method_2383") void brisarix$invokeOnMouseClick(class_1735 slot, int slotId, int button, class_1713 actionType);

    @Accessor("field_2787") class_1735 brisarix$getFocusedSlot();
    /**
     * field_2776 and field_2800 are the screen origin named in the type comment.
     */
    @Accessor("field_2776") int brisarix$getX();
    @Accessor("field_2800") int brisarix$getY();
}
