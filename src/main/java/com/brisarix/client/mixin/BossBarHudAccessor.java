/*
 * Exposes the boss bar HUD's map field through a Mixin accessor, so other code can cast the HUD to
 * this interface and read the bars by id.
 */
package com.brisarix.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossBarHudAccessor
{
    // The currently shown boss bars, by id.
    @Accessor("field_2060")
    Map<UUID, class_345> brisarix$getBossBars();
}
