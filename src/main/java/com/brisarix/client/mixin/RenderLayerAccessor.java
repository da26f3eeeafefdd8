/*
 * Calls the static class_1921.method_75940, which takes a name and a class_12247, through
 * brisarix$of. The AssertionError body is only reached if Mixin did not replace it.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1921.class)
public interface RenderLayerAccessor {
    @Invoker("method_75940")
    static class_1921 brisarix$of(String name, class_12247 renderSetup) {
        throw new AssertionError("mixin");
    }
}
