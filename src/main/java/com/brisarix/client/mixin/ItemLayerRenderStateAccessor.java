package com.brisarix.client.mixin;

import net.minecraft.class_10444;
import net.minecraft.class_10515;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the special renderer of an item layer render state.
 */
@Mixin(class_10444.class_10446.class)
public interface ItemLayerRenderStateAccessor {
    /**
     * The wildcard leaves the renderer's type argument unknown to callers.
     */
    @Accessor("field_55350")
    class_10515<?> brisarix$specialRenderer();
}
