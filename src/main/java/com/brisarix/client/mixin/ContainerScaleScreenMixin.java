package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.brisarix.client.gui.scale.ContainerGuiRenderer;
import com.brisarix.client.modules.utility.InventoryGuiTweakBridge;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_757;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Renders a container GUI at its own scale: the window's GUI scale is switched to the
 * container factor for the render call, the screen draws into a separate scaled context
 * whose frame is flushed by {@link ContainerGuiRenderer}, and the game scale is restored
 * afterwards.
 */
@Mixin(class_437.class)
public abstract class ContainerScaleScreenMixin {
    /**
     * Wraps the whole render so the scale switch, the layout and the restore bracket exactly one
     * original call.
     */
    @WrapMethod(method = "method_47413")
    private void brisarix$renderAtContainerScale(class_332 originalGraphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        class_437 screen = (class_437) (Object) this;
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        int factor = InventoryGuiTweakBridge.containerFactor(screen, window);

        // With no factor, the original graphics and mouse values pass straight through.
        if (factor == 0) {
            if (screen instanceof class_465<?> && (screen.field_22789 != window.method_4486() || screen.field_22790 != window.method_4502())) {
                // A container still laid out for a container scale is restored to the game's
                // scaled size before rendering.
                screen.method_25410(window.method_4486(), window.method_4502());
            }
            original.call(originalGraphics, mouseX, mouseY, partialTick);
            return;
        }

        class_757 gameRenderer = client.field_1773;
        ContainerScaleGameRendererAccessor access = (ContainerScaleGameRendererAccessor) gameRenderer;
        class_758 fogRenderer = access.brisarix$getFogRenderer();
        // Captured before method_15997 changes the scale; the finally block puts this value back.
        int gameFactor = window.method_4495();

        // Called with the same fog value later given to ContainerGuiRenderer.render, while the
        // window still holds the game factor.
        access.brisarix$getGuiRenderer()
                .method_70890(fogRenderer.method_71109(class_758.class_4596.field_60101));

        // Switched before the layout check, so the sizes read below are the container-scale sizes.
        window.method_15997(factor);
        InventoryGuiTweakBridge.beginScaledRender(gameFactor);

        // Whatever the screen throws, the finally block ends the scaled render and restores the
        // game factor.
        try {
            if (screen.field_22789 != window.method_4486() || screen.field_22790 != window.method_4502()) {
                // Lay the screen out against the container-scale size.
                screen.method_25410(window.method_4486(), window.method_4502());
            }

            // Read after the scale switch and truncated toward zero to whole pixels for the scaled
            // context.
            int scaledMouseX = (int) client.field_1729.method_68879(window);
            int scaledMouseY = (int) client.field_1729.method_68883(window);
            class_332 scaledGraphics = new class_332(client, ContainerGuiRenderer.beginFrame(client), scaledMouseX, scaledMouseY);
            original.call(scaledGraphics, scaledMouseX, scaledMouseY, partialTick);

            // Flush the scaled frame, then hand its held-item cursor to the game-scale context.
            ContainerGuiRenderer.render(fogRenderer.method_71109(class_758.class_4596.field_60101));
            originalGraphics.method_74037(((ContainerScaleCursorAccessor) scaledGraphics).brisarix$getCursor());
        } finally {
            // Undone in reverse order of setup: the scaled state ends first, then the window
            // factor returns.
            InventoryGuiTweakBridge.endScaledRender();
            window.method_15997(gameFactor);
        }
    }

    // Subtitles are skipped while a container frame is drawn at its own scale, leaving them
    // to the game-scale pass.
    @WrapWithCondition(method = "method_25420", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_329;method_72738()V"
    ))
    private boolean brisarix$deferSubtitlesToGameScale(class_329 gui) {
        // A false result skips the subtitle call for this pass only.
        return !InventoryGuiTweakBridge.isRenderingScaled();
    }
}
