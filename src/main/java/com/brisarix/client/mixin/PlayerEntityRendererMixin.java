/*
 * Makes the local player's own name tag show and then rewrites the tag text, through two hooks on
 * class_1007 that use the same visibility test. brisarix$showLocalName can force method_74935 to
 * return true for client.field_1724. brisarix$applyLocalDisplayName runs at the end of
 * method_62604 and edits the class_10055 state in a fixed order. It swaps in the AltHiderModule
 * name, then lets BadgeBridge decorate the name, then adds a bracketed ping label taken from the
 * class_640 entry of client.method_1562().
 */
package com.brisarix.client.mixin;

import com.brisarix.client.badge.BadgeBridge;
import com.brisarix.client.modules.hud.PingModule;
import com.brisarix.client.modules.hud.PingStyle;
import com.brisarix.client.modules.hud.PingTabListBridge;
import com.brisarix.client.modules.visual.AltHiderModule;
import com.brisarix.client.modules.visual.NametagsModule;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {
    /**
     * Runs after method_74935 has produced its own answer. A failed check leaves that answer as it
     * is, and only a full pass sets it to true, so this hook can show a tag but never hide one.
     */
    @Inject(method = "method_74935", at = @At("RETURN"), cancellable = true)
    private void brisarix$showLocalName(class_11890 entity, double squaredDistanceToCamera, CallbackInfoReturnable<Boolean> cir) {
        class_310 client = class_310.method_1551();
        if (!NametagsModule.shouldRenderLocalName()) return;
        if (client.field_1687 == null || client.field_1755 != null || client.field_1724 == null) return;
        if (entity != client.field_1724 || !entity.method_5805()) return;
        if (client.method_1560() != entity) return;
        if (client.field_1690.method_31044().method_31034()) return;
        cir.setReturnValue(true);
    }

    @Inject(method = "method_62604", at = @At("TAIL"))
    private void brisarix$applyLocalDisplayName(class_11890 entity, class_10055 state, float tickProgress, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Repeats the checks of brisarix$showLocalName except method_5805. If the two drift apart,
        // the name may be replaced while the tag stays hidden.
        boolean localVisible = NametagsModule.shouldRenderLocalName()
            && client.field_1687 != null
            && client.field_1755 == null
            && client.field_1724 != null
            && entity == client.field_1724
            && client.method_1560() == entity
            && !client.field_1690.method_31044().method_31034();
        if (localVisible) {
            // The replacement is built from entity.method_5476(), not from the name already in the
            // state.
            state.field_53337 = AltHiderModule.replaceVisibleName(entity.method_5476());
        }
        // Entities other than field_1724 are always decorated, but the local one only when
        // localVisible is true, so a hidden local tag is left alone.
        if (entity != client.field_1724 || localVisible) {
            state.field_53337 = BadgeBridge.decorate(entity.method_5667(), state.field_53337);
        }

        PingModule ping = PingTabListBridge.nametags();
        // entry is null when ping is null, when the entity is field_1724, when there is no name to
        // append to, or when client.method_1562() is null. Otherwise it is looked up by the
        // entity's method_5667 value and may still be null.
        class_640 entry = ping == null || entity == client.field_1724
            || state.field_53337 == null || client.method_1562() == null
            ? null
            : client.method_1562().method_2871(entity.method_5667());
        if (entry == null) {
            return;
        }

        // Masking with 0xFFFFFF keeps only the low 24 bits of the PingStyle color, so 0xFF55FF55
        // becomes 0x55FF55. Only the brackets get the class_124.field_1080 style.
        class_2561 label = class_2561.method_43470("[").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(PingStyle.text(entry.method_2959(), ping.isNametagSuffix()))
                .method_54663(PingStyle.color(entry.method_2959()) & 0xFFFFFF))
            .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        if (!ping.isNametagBelow()) {
            // Adds a space and the label after the name, then returns, so field_53525 stays
            // untouched.
            state.field_53337 = state.field_53337.method_27661().method_27693(" ").method_10852(label);
            return;
        }
        // A null field_53525 becomes the label alone; otherwise the label is added after a space.
        state.field_53525 = state.field_53525 == null
            ? label
            : state.field_53525.method_27661().method_27693(" ").method_10852(label);
    }
}
