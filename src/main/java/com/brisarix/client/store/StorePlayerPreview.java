/*
 * Draws a posed figure for a store product card inside a given rectangle. It uses the local
 * player's render state when a player exists and a session mannequin from the
 * CosmeticPlayerRenderer otherwise. draw builds a closure that fills in, in order, the state's
 * cape data, the shield or cleared hand items, the hat data and a normalised scale, then submits
 * it with a scale chosen by product kind and the productShot flag. turn and zoom change the
 * renderer and the zoom factor between frames, and the next draw picks the changes up, since each
 * draw reads view.yaw() and zoom afresh.
 */
package com.brisarix.client.store;

import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.CapePreviewSource;
import com.brisarix.client.cosmetics.cape.StoreCapePreviewState;
import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;
import com.brisarix.client.cosmetics.headwear.HatRenderBridge;
import com.brisarix.client.cosmetics.headwear.HatVariant;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.cosmetics.preview.CosmeticPlayerRenderer;
import com.brisarix.client.gui.title.rig.PoseBridge;
import com.brisarix.client.mixin.StoreItemRenderStateAccessor;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_10799;
import net.minecraft.class_12079;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_7920;
import net.minecraft.class_811;
import net.minecraft.class_8685;

/**
 * Live player preview for store product cards, showing capes, shields and hats on the player or a mannequin.
 */
public final class StorePlayerPreview {
    /**
     * Shared across draws; whatever prepare or prepareLive returns on it becomes the state's CAPE
     * data.
     */
    private final StoreCapePreviewState cape = new StoreCapePreviewState();
    /**
     * Supplies the mannequin, the yaw copied into each state and the submit calls that do the
     * actual drawing.
     */
    private final CosmeticPlayerRenderer view = new CosmeticPlayerRenderer();
    /**
     * Multiplies every submit scale and is kept within [0.8, 1.3] by zoom(double).
     */
    private float zoom = 1.0F;
    /**
     * Divisors for the hat product-shot scale, min(w / 1.35, h / 0.95) * zoom; a 270×190 card at
     * zoom 1 gets min(200, 200) = 200. SHOT_FOCUS and SHOT_PITCH go to submitFocused unchanged.
     */
    private static final float SHOT_WIDTH = 1.35F;
    private static final float SHOT_HEIGHT = 0.95F;
    private static final float SHOT_FOCUS = 1.86F;
    private static final float SHOT_PITCH = -0.45F;
    /**
     * Same role for worn hat views: a 200×250 card at zoom 1 gets min(200 / 1.0, 250 / 1.25) =
     * 200.
     */
    private static final float WORN_WIDTH = 1.0F;
    private static final float WORN_HEIGHT = 1.25F;
    private static final float WORN_FOCUS = 1.55F;
    private static final float WORN_PITCH = -0.15F;
    /**
     * Tighter crop for hat product cards, focused on the head.
     */
    private boolean productShot;

    /**
     * Once set, the flag has no reset, so it should be called right after construction; it only
     * changes HAT cards, which then use the SHOT framing and BLANK_SKIN.
     */
    public StorePlayerPreview productShot() {
        productShot = true;
        return this;
    }

    /**
     * Built once and swapped into the state only for hat product shots.
     */
    private static final class_8685 BLANK_SKIN = class_8685.method_74884(new class_12079.class_10726(class_2960.method_60655(
            "brisarix-client",
            "store/blank_skin"
    )), null, null, class_7920.field_41123);
    /**
     * Backdrop texture for hat product cards.
     */
    private static final class_2960 HAT_STUDIO = class_2960.method_60655("brisarix-client", "textures/store/backgrounds/hat_studio.png");

    /**
     * Paints the hat-card backdrop from its 512x640 texture.
     */
    public static void hatStudio(class_332 context, int x, int y, int w, int h) {
        // The full 512×640 region is drawn into w×h, so a card with a different aspect ratio
        // stretches the backdrop.
        context.method_25302(class_10799.field_56883, HAT_STUDIO, x, y, 0, 0, w, h, 512, 640, 512, 640);
    }

    /**
     * Start of the shield preview cycle, which alternates raised and lowered every five seconds.
     */
    private final long shieldCycleStarted = System.nanoTime();
    /**
     * Created lazily the first time a shield card has an uploaded texture, then reused for every
     * later shield draw.
     */
    private StoreShieldRenderer shieldRenderer;
    /**
     * Item state owned by this preview and handed to PoseBridge.handItem for shield cards; every
     * other kind resets it so no shield carries over.
     */
    private final class_10444 ownShield = new class_10444();
    /**
     * Id of the hat shown on HAT cards; null shows no hat.
     */
    private String hat;

    public void hat(HatVariant variant) {
        // Unlike the String overload, this one does not pass the id to Headwear.want.
        hat = variant == null ? null : variant.id();
    }

    public void hat(String hatId) {
        hat = hatId;
        Headwear.want(hatId);
    }

    public boolean shieldRaised() {
        // Counts whole five-second periods since construction, and odd periods are raised: at 7 s
        // the count is 1, so the shield is raised; at 12 s it is 2, so lowered. The cycle starts
        // lowered.
        return (System.nanoTime() - shieldCycleStarted) / 5_000_000_000L % 2L == 1L;
    }

    public void turn(double delta) {
        view.turn(delta);
    }

    public void zoom(double delta) {
        // Each unit of delta moves zoom by 0.06; from 1.0, a delta of 10 gives 1.6, which clamps
        // to 1.3.
        zoom = Math.clamp(zoom + (float) delta * 0.06F, 0.8F, 1.3F);
    }

    /** Draws the preview figure for the product. Returns whether a figure was rendered. */
    public boolean draw(
            class_332 context,
            StoreProduct product,
            CapePreviewTextures textures,
            int x,
            int y,
            int w,
            int h,
            boolean animate,
            class_2960 uploaded,
            boolean commerceArtwork,
            boolean development,
            CapeDefinition uploadedCape,
            CapePreviewSource uploadedSource,
            double uploadedSeconds
    ) {
        class_310 client = class_310.method_1551();

        /*
         * Commerce artwork uses the uploaded texture; bundled textures are used only for launch capes
         * in development.
         */
        class_2960 texture = commerceArtwork
                ? uploaded
                : development && LaunchCapeCatalog.contains(product.id())
                        ? textures.modelTexture(product.id(), animate)
                        : null;
        // Used only as the last cape fallback, through its isNone() check.
        CapeDefinition registered = CapeManager.get().registry().getOrNone(product.id());
        Runnable render = () -> {
            // Without a local player, for example on the title screen, the figure is the
            // renderer's session mannequin; with one, the state comes from the player's own entity
            // renderer.
            class_10017 raw = client.field_1724 == null
                    ? view.sessionMannequin(client)
                    : client.method_1561().method_3953(client.field_1724).method_62425(client.field_1724, 1.0F);
            // Any other state type draws nothing, yet draw still returns true.
            if (raw instanceof class_10055 state) {
                boolean shieldPreview = product.kind() == StoreProduct.Kind.SHIELD;
                if (!shieldPreview) {
                    // Cape precedence: an uploaded live cape at uploadedSeconds, then the chosen
                    // texture, then the registered cape when the card is neither commerce artwork
                    // nor a concept. The registered cape animates from the wall clock in seconds
                    // only when animate is set and is frozen at 0 otherwise. For an id like
                    // concept-x with no upload or texture, null clears the cape.
                    state.setData(
                            CapeRenderStateBridge.CAPE,
                            uploadedCape != null
                                    ? cape.prepareLive(uploadedCape, uploadedSeconds, uploadedSource)
                                    : texture != null
                                    ? cape.prepare(product.id(), texture)
                                    : !commerceArtwork
                                            && !product.concept()
                                            && !registered.isNone()
                                    ? cape.prepareLive(
                                            registered,
                                            animate ? class_156.method_658() / 1000.0 : 0.0
                                    ) : null
                    );
                }
                if (!shieldPreview) {
                    state.field_53532 = false;
                }
                /*
                 * Reset world-dependent render state to fixed values so the preview looks the same
                 * wherever the player is.
                 */
                state.field_61820 = 0x00F000F0;
                state.field_61823.clear();
                state.field_61821 = 0;
                state.field_53333 = false;
                state.field_53542 = false;
                state.field_53461 = false;
                state.field_53449 = 0.0F;
                state.field_53460 = false;
                state.field_53456 = false;
                state.field_53459 = false;
                state.field_53463 = null;
                state.field_53465 = class_4050.field_18076;
                // Copying the renderer's yaw here is what makes turn(double) rotate the figure.
                state.field_53446 = view.yaw();
                state.field_53447 = 0.0F;
                state.field_53448 = 0.0F;
                state.field_53410 = false;
                state.field_53411 = false;
                state.field_53412 = false;
                state.field_53403 = 0.0F;
                state.field_53451 = 0.0F;
                state.field_53413 = false;
                state.field_53414 = false;
                state.field_63604 = 0.0F;
                if (shieldPreview) {
                    state.field_55307.method_65605();
                    state.field_63602 = class_1799.field_8037;
                    state.field_55306 = class_572.class_573.field_3409;
                    // A fresh shield stack each frame, resolved into the hand state below.
                    class_1799 shield = class_1802.field_8255.method_7854();
                    class_10444 hand = PoseBridge.handItem(state, class_1306.field_6183, ownShield);
                    // With a player the item is resolved against that player; without one, null
                    // goes to the two context arguments and 0 to the last.
                    if (client.field_1724 != null) {
                        client.method_65386().method_65597(
                                hand, shield, class_811.field_4320, client.field_1724
                        );
                    } else {
                        client.method_65386().method_65598(
                                hand, shield, class_811.field_4320, null, null, 0
                        );
                    }
                    // Without an uploaded texture, the hand state is reset after resolving, as
                    // other kinds do for their item states.
                    if (uploaded != null) {
                        if (shieldRenderer == null) {
                            shieldRenderer = new StoreShieldRenderer();
                        }
                        shieldRenderer.dress(hand, uploaded, class_811.field_4320, shieldRaised());
                        class_10444.class_10446[] layers =
                                ((StoreItemRenderStateAccessor) hand).brisarix$previewLayers();
                        // dress leaves the transform alone when the layer already has a shield
                        // renderer, so the raised pose has to be applied here explicitly.
                        if (shieldRaised() && layers.length > 0) {
                            layers[0].method_67993(StoreShieldRenderer.BLOCKING);
                        }
                    } else {
                        hand.method_65605();
                    }
                    state.field_63601 = shield;
                    state.field_53409 = state.field_55303 == class_1306.field_6183
                            ? class_1268.field_5808
                            : class_1268.field_5810;
                    // The arm pose and field_53414 follow the same five-second raised/lowered
                    // cycle as the shield transform.
                    state.field_55304 = shieldRaised()
                            ? class_572.class_573.field_3406
                            : class_572.class_573.field_3410;
                    state.field_53414 = shieldRaised();
                } else {
                    // Resets the fields the shield branch sets, plus further item fields and
                    // ownShield, so nothing from an earlier shield frame stays on the state.
                    state.field_55304 = class_572.class_573.field_3409;
                    state.field_55306 = class_572.class_573.field_3409;
                    state.field_55305.method_65605();
                    state.field_55307.method_65605();
                    ownShield.method_65605();
                    state.field_63601 = class_1799.field_8037;
                    state.field_63602 = class_1799.field_8037;
                    state.field_53467.method_65605();
                    state.field_55315 = null;
                    state.field_55316 = null;
                    state.field_55309 = class_1799.field_8037;
                    state.field_53418 = class_1799.field_8037;
                    state.field_53419 = class_1799.field_8037;
                    state.field_53420 = class_1799.field_8037;
                }
                boolean hatView = product.kind() == StoreProduct.Kind.HAT;
                /*
                 * Hat product shots use a blank skin.
                 */
                if (hatView && productShot) {
                    // Worn hat views and every other kind keep the state's own skin.
                    state.field_53520 = BLANK_SKIN;
                }
                /*
                 * Only hat views carry hat render data; every other kind clears it.
                 */
                state.setData(HatRenderBridge.HAT, hatView && hat != null ? HatRenderBridge.prepare(hat, 0.0F) : null);
                /*
                 * Normalise the figure's scale back to 1.
                 */
                state.field_53329 /= state.field_53453;
                state.field_53330 /= state.field_53453;
                // Must come after both divisions, or they would divide by 1; with a scale of 0.5,
                // values 0.9 and 1.8 become 1.8 and 3.6.
                state.field_53453 = 1.0F;
                // Product shots frame the head tightly and worn views frame more of the figure;
                // both go through submitFocused with their own focus and pitch.
                if (hatView && productShot) {
                    view.submitFocused(
                            context, state, Math.min(w / SHOT_WIDTH, h / SHOT_HEIGHT) * zoom,
                            SHOT_FOCUS, SHOT_PITCH, x, y, w, h
                    );
                } else if (hatView) {
                    view.submitFocused(
                            context, state, Math.min(w / WORN_WIDTH, h / WORN_HEIGHT) * zoom,
                            WORN_FOCUS, WORN_PITCH, x, y, w, h
                    );
                } else {
                    // Non-hat cards scale from height alone: a 250-pixel-high card at zoom 1 gets
                    // 250 / 2.5 = 100.
                    view.submit(context, state, h / 2.5F * zoom, x, y, w, h);
                }
            }
        };
        /*
         * Shield previews render directly; everything else renders with the preview cape set to "none".
         */
        if (product.kind() == StoreProduct.Kind.SHIELD) {
            render.run();
        } else {
            CapeManager.get().withPreviewCape("none", render);
        }
        // The result does not depend on whether the state type check passed.
        return true;
    }
}
