/*
 * Reads class_563's left (field_3365) and right (field_27412) wing parts, which
 * ElytraCapeGlowMixin transforms into one at a time.
 */
package com.brisarix.client.mixin;

import net.minecraft.class_563;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_563.class)
public interface ElytraEntityModelAccessor {
    @Accessor("field_3365")
    class_630 brisarix$leftWing();

    @Accessor("field_27412")
    class_630 brisarix$rightWing();
}
