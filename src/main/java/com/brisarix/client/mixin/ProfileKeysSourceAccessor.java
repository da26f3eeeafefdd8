/*
 * Gives read access to two fields of class_310: the authlib UserApiService in field_26902 and the
 * boolean field_61503.
 */
package com.brisarix.client.mixin;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface ProfileKeysSourceAccessor {
    @Accessor("field_26902")
    UserApiService brisarix$getUserApiService();

    @Accessor("field_61503")
    boolean brisarix$isOfflineDeveloperMode();
}
