/*
 * Exposes field_55340, an array of class_10444.class_10446, for reading. Also exposes the int
 * field_55339 through both a getter and a setter, so callers can change that count.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class)
public interface StoreItemRenderStateAccessor {
    @Accessor("field_55340")
    class_10444.class_10446[] brisarix$previewLayers();

    @Accessor("field_55339")
    int brisarix$activeLayerCount();

    @Accessor("field_55339")
    void brisarix$setActiveLayerCount(int count);
}
