/*
 * At the end of method_25426 on class_442, a TitleMenu is attached to the screen. Its widgets are
 * registered through ScreenAccessor's brisarix$addDrawableChild, and instances of
 * BrisarixTitleScreen are skipped.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleMenu;

import net.minecraft.class_310;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin {
    /**
     * Created lazily, once per screen instance, and reused on later method_25426 calls, so the
     * same TitleMenu is initialised again rather than replaced.
     */
    @Unique
    private TitleMenu brisarix$menu;

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void brisarix$addTitleMenu(final CallbackInfo ci) {
        final class_442 screen = (class_442) (Object)this;
        // Instances of BrisarixTitleScreen get no TitleMenu from this hook.
        if (screen instanceof BrisarixTitleScreen) {
            return;
        }
        if (this.brisarix$menu == null) {
            this.brisarix$menu = new TitleMenu(screen);
        }
        this.brisarix$menu.init(class_310.method_1551(), ((ScreenAccessor) screen)::brisarix$addDrawableChild);
    }
}
