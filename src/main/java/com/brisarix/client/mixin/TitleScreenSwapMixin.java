package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.TitleTakeover;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets TitleTakeover replace any screen passed to class_310.method_1507, so the
 * custom title screen is used wherever a title screen gets opened.
 */
@Mixin(class_310.class)
public abstract class TitleScreenSwapMixin {
    /**
     * HEAD with argsOnly routes every caller's screen argument through swap; whatever swap returns
     * is what method_1507 then uses.
     */
    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 brisarix$swapTitleScreen(final class_437 screen) {
        return TitleTakeover.swap((class_310) (Object) this, screen);
    }
}
