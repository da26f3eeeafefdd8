package com.brisarix.client.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the key a binding is currently bound to.
 */
@Mixin(class_304.class)
public interface KeyBindingAccessor {
    /**
     * Reads field_1655 on each call; nothing is cached on this side.
     */
    @Accessor("field_1655")
    class_3675.class_306 brisarix$getBoundKey();
}
