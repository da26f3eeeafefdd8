/*
 * Opens two members of class_437. brisarix$addDrawableChild invokes method_37063 with a child that
 * is at once class_364, class_4068 and class_6379, and returns it with that same type.
 * brisarix$drawables reads the class_4068 list in field_33816.
 */
package com.brisarix.client.mixin;

import java.util.List;

import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_437.class)
public interface ScreenAccessor {
    @Invoker("method_37063")
    <T extends class_364 & class_4068 & class_6379> T brisarix$addDrawableChild(T child);

    @Accessor("field_33816")
    List<class_4068> brisarix$drawables();
}
