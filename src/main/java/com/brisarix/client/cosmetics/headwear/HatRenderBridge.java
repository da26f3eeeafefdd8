package com.brisarix.client.cosmetics.headwear;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Carries a worn hat from where render state is extracted to where it is drawn, through the
 * render-state-data bus.
 *
 * <p>Each {@link HatVariant} keeps its resting hat prebuilt, one per built-in variant rather than one per
 * wearer, since the resting hand-off does not depend on who is wearing it; downloaded hats carry one
 * prebuilt at delivery. A fresh hand-off is built only while a hat tips.
 */
public final class HatRenderBridge {

    /** The render-state-data key carrying the hat. A null value means there is no hat to draw. */
    public static final RenderStateDataKey<Worn> HAT =
            RenderStateDataKey.create(() -> "brisarix-client:hat");

    /**
     * Everything a hat render needs, already resolved: the model and texture, and the tip amount.
     */
    public record Worn(HatMesh mesh, class_2960 texture, float tipDegrees) {}

    /** The built-in variants' hand-offs with no tip, one per variant, shared by every calm wearer. */
    private static final Map<HatVariant, Worn> RESTING = new HashMap<>();

    private static boolean failureLogged;

    private HatRenderBridge() {}

    /**
     * Extraction hook: resolves the wearer's hat into {@code state}, or no hat when none is drawn. Only the
     * local player's hat tips.
     */
    public static void extract(class_11890 renderState, class_10055 state) {
        Worn worn = null;
        try {
            HatService service = Headwear.service();
            // self is an identity comparison with the client's player field. Only when it holds
            // can the hat tip.
            boolean self = renderState == class_310.method_1551().field_1724;
            if (service != null && !HatFeatureRenderer.hidden(state)
                    && Brisarix.clientSettings().showsCosmeticsOn(self)) {
                String hat = service.worn(renderState.method_5667(), self);
                float tip = self && hat != null ? service.tipDegrees(System.nanoTime()) : 0f;
                worn = prepare(hat, tip);
            }
        } catch (RuntimeException e) {
            // The cosmetic must not take down the render pipeline: log once and draw no hat.
            if (!failureLogged) {
                failureLogged = true;
                BrisarixClient.LOGGER.error("Hat render preparation failed; hats will be skipped where it fails", e);
            }
        }
        // Written even when null or after a failure, so the key always holds this extraction's
        // result.
        state.setData(HAT, worn);
    }

    /**
     * The hand-off for a worn {@code id}, built-in or catalogued, or null when there is nothing to draw. A
     * built-in keeps its resting instance per variant and allocates only while its tip animates; a catalogued
     * hat's {@link HatRegistry.Delivered} carries its own resting hand-off, prebuilt once at delivery.
     */
    public static Worn prepare(String id, float tipDegrees) {
        // Built-in variants are checked first, so a built-in id never reaches the registry.
        HatVariant variant = HatVariant.byId(id);
        if (variant != null) {
            return prepare(variant, tipDegrees);
        }
        HatRegistry registry = Headwear.registry();
        HatRegistry.Delivered delivered = registry == null ? null : registry.get(id);
        if (delivered == null) {
            return null;
        }
        // Prebuilt once at delivery; a fresh hand-off is built only for a hat that is actually tipping.
        // The Delivered record is itself replaced on a re-delivery, so a version bump never serves a
        // stale model.
        return tipDegrees == 0f ? delivered.resting() : new Worn(delivered.mesh(), delivered.texture(), tipDegrees);
    }

    /** The built-in variant's hand-off, or null when its model is missing. */
    public static Worn prepare(HatVariant variant, float tipDegrees) {
        HatMesh mesh = Headwear.assets().mesh(variant);
        if (mesh == null) {
            return null;
        }
        if (tipDegrees != 0f) {
            // Tipping is per-frame: a fresh hand-off for the moving angle.
            return new Worn(mesh, variant.texture(), tipDegrees);
        }
        // One retained calm instance per variant; a variant without a model is never retained.
        return RESTING.computeIfAbsent(variant, v -> new Worn(mesh, v.texture(), 0f));
    }
}
