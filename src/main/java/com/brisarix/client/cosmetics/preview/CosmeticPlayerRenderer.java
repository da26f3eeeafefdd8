package com.brisarix.client.cosmetics.preview;

import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.StoreCapePreviewState;
import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.cosmetics.headwear.HatRenderBridge;
import com.brisarix.client.cosmetics.headwear.HatService;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.gui.title.rig.PoseBridge;
import com.brisarix.client.store.ShieldEquipment;
import com.brisarix.client.store.StoreShieldRenderer;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1068;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_572;
import net.minecraft.class_746;
import net.minecraft.class_811;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the local player through the entity-render pipeline with the cape, hat and
 * shield cosmetics attached.
 */
public final class CosmeticPlayerRenderer {

    /** A player's bounding box. */
    private static final float PLAYER_WIDTH = 0.6F;
    private static final float PLAYER_HEIGHT = 1.8F;

    /**
     * Converts elapsed milliseconds to ticks for the idle animation, e.g. 1000 ms → age 20.
     */
    private static final float TICK_MILLIS = 50.0F;

    private final StoreCapePreviewState cape = new StoreCapePreviewState();
    /**
     * These three objects are overwritten by every submit call, so draws must not overlap.
     */
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf camera = new Quaternionf();
    /** One offset vector reused between draws. */
    private final Vector3f offset = new Vector3f();
    private final long started = class_156.method_658();
    private float yaw = 330.0F;

    private class_1799 shield;
    private StoreShieldRenderer shieldRenderer;
    /** Reused off-hand item render state for the shield. */
    private final class_10444 shieldHand = new class_10444();

    /** The mannequin's skin: the game's profile-keyed default, then the loaded texture. */
    private class_8685 sessionSkin;
    private GameProfile skinProfile;

    private CompletableFuture<Optional<class_8685>> skinLoad;

    /** Drag to turn the model. */
    public void turn(double delta) {
        // A drag of 20 turns 22 degrees the other way, e.g. yaw 10 → -12. Java's % keeps the sign,
        // so yaw stays within (-360, 360) but can be negative.
        yaw = (float) ((yaw - delta * 1.1) % 360.0);
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /** Where the turn currently points, degrees. */
    public float yaw() {
        return yaw;
    }

    /** Draws the player with cosmetics into the given area. */
    public boolean draw(class_332 context, int x, int y, int width, int height) {
        // The scale follows the area's height, e.g. height 150 → 60.
        submit(context, prepare(true), height / 2.5F, x, y, width, height);
        return true;
    }

    /**
     * A fresh snapshot of the local player, or of the session's skin when no world exists.
     *
     * @param cosmetics when false the snapshot shows the bare player without cape, hat or shield
     */
    public class_10055 prepare(boolean cosmetics) {
        return prepare(cosmetics, null);
    }

    /**
     * {@link #prepare(boolean)} with an optional main-arm override for this snapshot only.
     */
    public class_10055 prepare(boolean cosmetics, class_1306 mainArm) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        long now = class_156.method_658();
        class_10055 state;
        UUID wearer;
        if (player != null) {
            state = stand(player.method_52814(), player.method_6068(),
                    (now - started) / TICK_MILLIS, yaw);
            wearer = player.method_5667();
        } else {
            state = sessionMannequin(client);
            wearer = client.method_1548().method_44717();
        }
        // The override sets both arm fields so they stay in agreement.
        if (mainArm != null) {
            state.field_55303 = mainArm;
            state.field_53408 = mainArm;
        }
        // The skin layers follow the player's chosen visible parts.
        state.field_53543 = partVisible(client, player, class_1664.field_7563);
        state.field_53544 = partVisible(client, player, class_1664.field_7564);
        state.field_53530 = partVisible(client, player, class_1664.field_7568);
        state.field_53531 = partVisible(client, player, class_1664.field_7570);
        state.field_53545 = partVisible(client, player, class_1664.field_7566);
        state.field_53546 = partVisible(client, player, class_1664.field_7565);
        state.field_53532 = partVisible(client, player, class_1664.field_7559);
        // A bare snapshot returns here, before any cape, hat or shield data is attached.
        if (!cosmetics) return state;

        CapeDefinition equipped = CapeManager.get().getEquippedCape(wearer);
        if (!equipped.isNone()) {
            CapesModule capes = BrisarixCosmetics.capesModule();
            // Without a capes module the cape animates. When paused, time 0 freezes it.
            boolean animate = capes == null || !capes.isAnimationPaused();
            state.setData(CapeRenderStateBridge.CAPE,
                    cape.prepareLive(equipped, animate ? now / 1000.0 : 0.0));
            // Showing a cape clears the part flag read from field_7559, overriding the player's
            // setting.
            state.field_53532 = false;
        }

        // The equipped hat, if any.
        HatService hats = Headwear.service();
        String hat = hats == null ? null : hats.equippedId();
        // Null when there is no service or nothing is equipped.
        state.setData(HatRenderBridge.HAT, hat == null ? null : HatRenderBridge.prepare(hat, 0.0F));

        // A shield is held only when its texture is available.
        ShieldEquipment shields = ShieldEquipment.get();
        class_2960 shieldTexture = shields == null ? null : shields.ownTexture();
        if (shieldTexture != null) holdShield(client, player, state, shieldTexture);
        return state;
    }

    /**
     * The mannequin for screens without a world: the session profile's default skin first,
     * then the real texture once loaded.
     */
    public class_10055 sessionMannequin(class_310 client) {
        GameProfile profile = SessionProfile.get(client.method_53462(),
                client.method_73361().comp_837());
        // Identity comparison: a new profile object restarts the load even when equal. The default
        // skin is set only once, so a later profile keeps the previous skin until its load
        // finishes.
        if (profile != skinProfile) {
            skinProfile = profile;
            if (sessionSkin == null) sessionSkin = class_1068.method_52854(profile);
            skinLoad = client.method_1582().method_52863(profile);
        }
        if (skinLoad != null && skinLoad.isDone()) {
            // A failed or empty load keeps the current skin. The load is dropped either way and is
            // retried only when the profile changes.
            if (!skinLoad.isCompletedExceptionally()) {
                sessionSkin = skinLoad.join().orElse(sessionSkin);
            }
            skinLoad = null;
        }
        return stand(sessionSkin, client.field_1690.method_42552().method_41753(),
                (class_156.method_658() - started) / TICK_MILLIS, yaw);
    }

    /**
     * Whether a skin part shows: the player's own setting in a world, otherwise the options.
     */
    private static boolean partVisible(class_310 client, class_746 player, class_1664 part) {
        return player != null ? player.method_74091(part) : client.field_1690.method_32594(part);
    }

    /** Draws the state centred in the given screen rectangle. */
    public void submit(class_332 context, class_10055 state, float scale, int x, int y, int width, int height) {
        submit(context, state, scale, x, y, width, height, 0.0F, 0.0F);
    }

    /**
     * Draws with the feet at the given point of a viewport of {@code width} x {@code height}.
     */
    public void submitAt(class_332 context, class_10055 state, float scale, float feetX,
            float feetY, int width, int height, float pitch, float roll) {
        // The offset places the feet relative to the viewport centre in model units, e.g. width
        // 200 and feetX 100 give 0.
        camera.identity().rotateZ(roll).rotateX(0.06F + pitch);
        // Turns the model upright by π around Z, then applies the camera tilt.
        rotation.identity().rotateZ((float) Math.PI).mul(camera);
        offset.set((feetX - width / 2.0F) / scale, (feetY - height / 2.0F) / scale + 0.0625F, 0.0F);
        context.method_70856(state, scale, offset, rotation, camera, 0, 0, width, height);
    }

    /** Variant with model pitch and roll. */
    public void submit(class_332 context, class_10055 state, float scale, int x, int y, int width, int height,
            float pitch, float roll) {
        camera.identity().rotateZ(roll).rotateX(0.06F + pitch);
        rotation.identity().rotateZ((float) Math.PI).mul(camera);
        // Centres on half the model height plus 0.0625, e.g. 1.8 → 0.9625.
        offset.set(0.0F, state.field_53330 / 2.0F + 0.0625F, 0.0F);
        context.method_70856(state, scale, offset, rotation, camera, x, y,
                x + width, y + height);
    }

    /**
     * Draws with the view centred on height {@code focusY} of the model, tilted by {@code pitch}.
     */
    public void submitFocused(class_332 context, class_10055 state, float scale, float focusY,
            float pitch, int x, int y, int width, int height) {
        camera.identity().rotateX(pitch);
        rotation.identity().rotateZ((float) Math.PI).mul(camera);
        offset.set(0.0F, focusY, 0.0F);
        context.method_70856(state, scale, offset, rotation, camera,
                x, y, x + width, y + height);
    }

    /**
     * Puts the shield in the off hand, resolves its item model and dresses it with the
     * given texture.
     */
    private void holdShield(class_310 client, class_746 player,
            class_10055 state, class_2960 own) {
        // The shield stack and its renderer are created on first use and reused for every later
        // snapshot.
        if (shield == null) {
            shield = class_1802.field_8255.method_7854();
            shieldRenderer = new StoreShieldRenderer();
        }
        class_1306 hand = holdInOffHand(state, shield);
        class_10444 item = PoseBridge.handItem(state, hand, shieldHand);
        class_811 display = hand == class_1306.field_6182
                ? class_811.field_4323
                : class_811.field_4320;
        if (player != null) {
            client.method_65386().method_65597(item, shield, display, player);
        } else {
            // Without a player, the item model resolves with no world or entity.
            client.method_65386().method_65598(item, shield, display, null, null, 0);
        }
        shieldRenderer.dress(item, own, display, false);
    }

    /**
     * A standing player in the idle pose. Age drives the idle animation.
     */
    static class_10055 stand(class_8685 skin, class_1306 mainArm, float age, float yaw) {
        class_10055 state = new class_10055();
        state.field_58171 = class_1299.field_6097;
        state.field_53520 = skin;
        state.field_55303 = mainArm;
        state.field_53408 = mainArm;
        state.field_53328 = age;
        state.field_53446 = yaw;
        state.field_53329 = PLAYER_WIDTH;
        state.field_53330 = PLAYER_HEIGHT;
        return state;
    }

    /**
     * Puts the shield into the hand opposite the main arm and returns that arm.
     */
    static class_1306 holdInOffHand(class_10055 state, class_1799 shield) {
        // The shield goes opposite the main arm, so it follows a main-arm override.
        class_1306 hand = state.field_55303.method_5928();
        if (hand == class_1306.field_6182) {
            state.field_63602 = shield;
            state.field_55306 = class_572.class_573.field_3410;
        } else {
            state.field_63601 = shield;
            state.field_55304 = class_572.class_573.field_3410;
        }
        return hand;
    }
}
