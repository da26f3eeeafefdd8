package com.brisarix.client.mixin;

import net.minecraft.class_308;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private update of a {@link class_308.class_11274} lighting buffer slot with
 * two light directions.
 */
@Mixin(class_308.class)
public interface DiffuseLightingInvoker {
    /**
     * Both direction vectors are handed to method_71035 together with the buffer slot they are
     * written into.
     */
    @Invoker("method_71035")
    void brisarix$updateBuffer(class_308.class_11274 buffer, Vector3f light0, Vector3f light1);
}
