/*
 * Appends a bracketed count from TotemPopBridge to the name text that class_897's method_62426
 * returns, but only for player entities.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.TotemPopBridge;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    @Inject(method = "method_62426", at = @At("RETURN"), cancellable = true)
    private void brisarix$appendEnemyPopCount(class_1297 entity, CallbackInfoReturnable<class_2561> cir) {
        // Skips non-players and null results, so an entity without a label never gains one.
        if (!(entity instanceof class_1657 player) || cir.getReturnValue() == null) return;
        int count = TotemPopBridge.enemyCount(player.method_5667());
        // A count of zero or below leaves the name unchanged.
        if (count <= 0) return;
        int color = TotemPopBridge.enemyColor();
        // A count of 3 appends " [3]". Masking with 0xFFFFFF keeps only the low 24 bits, so a
        // colour of 0x80FF0000 is applied as 0xFF0000.
        cir.setReturnValue(cir.getReturnValue().method_27661().method_10852(class_2561.method_43470(" [" + count + "]")
            .method_27694(style -> style.method_36139(color & 0xFFFFFF))));
    }
}
