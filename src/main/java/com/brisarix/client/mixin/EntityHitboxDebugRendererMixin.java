package com.brisarix.client.mixin;

import com.brisarix.client.modules.combat.CombatHitboxesBridge;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the Combat module draw an entity's hitbox in place of the debug renderer whenever
 * the module reports that it handled the entity.
 *
 * <p>Targets the renderer by name, so the mixin is declared {@link Pseudo}.
 */
@Pseudo
@Mixin(targets = "net.minecraft.class_12155")
public abstract class EntityHitboxDebugRendererMixin {
    /**
     * A true result cancels the original draw so the hitbox is drawn once, by the module; false
     * keeps the original. All three arguments pass through unchanged.
     */
    @Inject(method = "method_75432", at = @At("HEAD"), cancellable = true)
    private void brisarix$drawHitbox(class_1297 entity, float interpolationProgress, boolean inLocalServer, CallbackInfo ci) {
        if (CombatHitboxesBridge.drawHitbox(entity, interpolationProgress, inLocalServer)) {
            ci.cancel();
        }
    }
}
