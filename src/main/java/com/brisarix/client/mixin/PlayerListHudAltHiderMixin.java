/*
 * Rewrites the class_2561 that class_355.method_1918 returns for each class_640 entry. If
 * AltHiderModule treats the entry's method_2966().id() as the local identity, the name is replaced
 * first. BadgeBridge then decorates the result for every entry, local or not.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.badge.BadgeBridge;
import com.brisarix.client.modules.visual.AltHiderModule;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
public abstract class PlayerListHudAltHiderMixin {
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void brisarix$spoofLocalTabName(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        class_2561 visible = cir.getReturnValue();
        if (AltHiderModule.isLocalIdentity(entry.method_2966().id())) {
            visible = AltHiderModule.replaceVisibleName(visible);
        }
        // Decoration runs on the replaced name, so badges attach to what is shown rather than to
        // the hidden name.
        cir.setReturnValue(BadgeBridge.decorate(entry.method_2966().id(), visible));
    }
}
