/*
 * Checks that free look sends the player's look input to a separate camera yaw and pitch held by
 * PerspectiveBridge and leaves the player's own rotation alone. It also checks that releasing the
 * key brings back first person and normal turning. The test reuses or builds a client, sets first
 * person, and places a player with a known rotation. It then drives PerspectiveModule's key press
 * and release while all look input goes through the local look helper.
 */
package com.brisarix.client.modules.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_5498;
import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;

class PerspectiveBridgeTest {

    /** The player's look input, routed as EntityLookDirectionMixin routes it. */
    private static void look(class_1297 entity, double dx, double dy) {
        // Only the local player type class_746 is diverted, and only while the bridge is active;
        // any other entity, or the player once free look ends, turns itself.
        if (PerspectiveBridge.isActive() && entity instanceof class_746) {
            PerspectiveBridge.accumulateDelta(dx, dy);
        } else {
            entity.method_5872(dx, dy);
        }
    }

    @Test
    void freeLookTurnsTheCameraAndNotThePlayer() {
        // The client singleton is reused when one exists, so state left by other tests stays;
        // otherwise a small 320×240 window is created.
        class_310 client = class_310.method_1551() != null ? class_310.method_1551()
                : new class_310(new class_1041(1, 320, 240, 1), "Player");
        // The options object must exist before the perspective can be set on it.
        if (client.field_1690 == null) client.field_1690 = new class_315();
        client.field_1690.method_31043(class_5498.field_26664);
        class_746 player = new class_746(new class_638(), new GameProfile(UUID.randomUUID(), "Player"));
        player.method_36456(30.0F);
        player.method_36457(10.0F);
        client.field_1724 = player;

        PerspectiveModule perspective = new PerspectiveModule();
        perspective.setEnabled(true);
        perspective.onKeyPress();
        assertTrue(PerspectiveBridge.isActive());
        assertEquals(class_5498.field_26665, client.field_1690.method_31044());

        // The expected values imply 0.15 degrees per input unit: yaw 30 + 200×0.15 = 60, and pitch
        // 10 − 1000×0.15 = −140, which is clamped to −90.
        look(player, 200.0, -1000.0);
        assertEquals(60.0F, PerspectiveBridge.getCameraYaw(), 1e-4);
        assertEquals(-90.0F, PerspectiveBridge.getCameraPitch(), 1e-4);
        assertEquals(30.0F, player.method_36454(), 1e-4);
        assertEquals(10.0F, player.method_36455(), 1e-4);

        // Hold mode: letting go ends free look and gives the first-person view back.
        perspective.onKeyRelease();
        assertFalse(PerspectiveBridge.isActive());
        assertEquals(class_5498.field_26664, client.field_1690.method_31044());
        // With free look off, the same 200-unit turn now reaches the player, who goes from yaw 30
        // to 60.
        look(player, 200.0, 0.0);
        assertEquals(60.0F, player.method_36454(), 1e-4);
    }
}
