/*
 * Adds cape glow layers on top of the elytra at the end of class_979's method_17161. For a player
 * render state with an elytra and a cape state that has glow passes, it poses the class_563 model
 * and walks both wings. On each wing it submits every wing-capable glow pass to the queue, using a
 * render layer chosen by brisarix$layer. The mask face is cached in static fields and rebuilt only
 * when CapeManager returns a different mask. A RuntimeException during drawing is caught and
 * logged only once.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.ElytraWingFace;
import com.brisarix.client.cosmetics.cape.PlayerCapeState;
import com.brisarix.client.cosmetics.cape.render.CapeGlowPass;
import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;
import com.brisarix.client.cosmetics.cape.render.ElytraGlowPass;
import com.brisarix.client.cosmetics.cape.texture.ElytraMask;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10192;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_563;
import net.minecraft.class_630;
import net.minecraft.class_9334;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the per-layer glow of elytra-capable capes over the wing panels, each layer with
 * its own {@link ElytraWingFace face} and on its own queue order after the plain wings.
 */
@Mixin(class_979.class)
public abstract class ElytraCapeGlowMixin {
    /**
     * The shadowed elytra model; it is posed with the current state before its wing parts are read
     * through ElytraEntityModelAccessor.
     */
    @Shadow @Final private class_563 field_4852;

    /**
     * Cached with brisarix$face; the face is rebuilt only when the manager returns a different
     * mask instance.
     */
    @Unique
    private static ElytraMask brisarix$mask;
    /**
     * Null until the first draw; brisarix$face() fills it lazily.
     */
    @Unique
    private static ElytraWingFace brisarix$face;
    /**
     * This flag is static, so after the first failure no later failure from any renderer instance
     * is logged while the class stays loaded.
     */
    @Unique
    private static boolean brisarix$failureLogged;

    @Inject(
        method = "method_17161",
        at = @At("TAIL")
    )
    private void brisarix$drawWingGlow(class_4587 matrixStack, class_11659 queue, int light, class_10034 state,
                                       float limbAngle, float limbDistance, CallbackInfo callback) {
        // Bails out for non-player states, and whenever field_53457 is set, before any component
        // lookup.
        if (!(state instanceof class_10055 playerState) || state.field_53457) return;
        PlayerCapeState wearer = playerState.getData(CapeRenderStateBridge.CAPE);
        class_10192 equippable = state.field_53418.method_58694(class_9334.field_54196);
        // Drawing goes ahead only with a cape state that has at least one glow pass, an equippable
        // component whose comp_3176 is not empty, and the field_54197 component present on the
        // stack in field_53418.
        if (
            wearer == null
            || wearer.glowCount() == 0
            || equippable == null
            || equippable.comp_3176().isEmpty()
            || !state.field_53418.method_57826(class_9334.field_54197)
        ) {
            return;
        }

        try {
            ElytraWingFace face = brisarix$face();
            // Pose the wings as the elytra model does, then transform into each wing.
            this.field_4852.method_17079(state);
            ElytraEntityModelAccessor wings = (ElytraEntityModelAccessor) this.field_4852;
            // The outer push is matched by the pop after the loop, and each wing gets its own push
            // and pop inside it.
            matrixStack.method_22903();
            matrixStack.method_46416(0.0F, 0.0F, 0.125F);
            this.field_4852.method_63512().method_22703(matrixStack);

            // Side 0 is the left wing from brisarix$leftWing and side 1 is the right. Each wing
            // transform is popped before the next side, so one wing's pose does not carry into the
            // other.
            for (int side = 0; side < 2; side++) {
                boolean left = side == 0;
                class_630 wing = left ? wings.brisarix$leftWing() : wings.brisarix$rightWing();
                matrixStack.method_22903();
                wing.method_22703(matrixStack);
                CapeGlowPass[] glow = wearer.glowPasses();
                for (int i = 0; i < wearer.glowCount(); i++) {
                    // Passes that drawsOnWings rejects are skipped but still use up their index,
                    // so queue orders stay aligned with the glow array.
                    if (!ElytraGlowPass.drawsOnWings(glow[i])) continue;
                    ElytraGlowPass pass = wearer.elytraPass(i, left, face);
                    pass.light(light);
                    // Order i + 1 never uses 0 and follows array order. For example, the pass at i
                    // = 2 is submitted at order 3.
                    queue.method_73529(i + 1).method_73483(matrixStack, brisarix$layer(glow[i]), pass);
                }
                matrixStack.method_22909();
            }

            matrixStack.method_22909();
        } catch (RuntimeException exception) {
            // Only the first failure is logged, so an error that repeats every frame writes a
            // single entry.
            if (!brisarix$failureLogged) {
                brisarix$failureLogged = true;
                BrisarixClient.LOGGER.error("Elytra cape glow failed; wings keep the plain texture", exception);
            }
        }
    }

    @Unique
    private static class_1921 brisarix$layer(CapeGlowPass glow) {
        // Parallax mappings get a CapeParallaxRenderer layer, and all other mappings get a
        // class_12249.method_76014 layer on the glow texture.
        if (glow.mapping().isParallax()) {
            CapeParallaxLayer parallax = glow.mapping().parallax();
            // An elytra rim texture, when set, takes the place of the glow texture on the wings.
            class_2960 rim = parallax.elytraRim() == null
                ? glow.texture()
                : CapeManager.get().guiTexture(parallax.elytraRim());
            return CapeParallaxRenderer.layer(parallax, rim, true);
        }
        return class_12249.method_76014(glow.texture());
    }

    @Unique
    private static ElytraWingFace brisarix$face() {
        ElytraMask mask = CapeManager.get().elytraMask();
        // Masks are compared by reference, so a newly built mask always triggers a rebuild. A null
        // mask that follows a non-null one switches the face to the rectangle.
        if (brisarix$face == null || mask != brisarix$mask) {
            brisarix$mask = mask;
            // The lambda captures this particular mask, so a later mask change never alters a face
            // that is already built.
            brisarix$face = mask == null
                // Without a mask the whole wing rectangle glows.
                ? ElytraWingFace.rectangle()
                // The mask is sampled over the 64×32 elytra texture.
                : new ElytraWingFace((u, v) -> mask.keeps(u, v, 64, 32));
        }
        return brisarix$face;
    }
}
