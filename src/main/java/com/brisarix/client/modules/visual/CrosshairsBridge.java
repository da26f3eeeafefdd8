package com.brisarix.client.modules.visual;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/** Static entry point connecting {@link CrosshairsModule} to the HUD crosshair rendering. */
public final class CrosshairsBridge {
    /** Below this squared horizontal speed the player counts as standing still. */
    private static final double MOVING_SPEED_SQUARED = 0.001D;

    /**
     * Null until setInstance runs. render needs it set, and replacesCrosshair is false while it is
     * null.
     */
    private static CrosshairsModule module;
    /**
     * Shared across frames so easing and swing state carry between calls.
     */
    private static final CrosshairRenderer RENDERER = new CrosshairRenderer();
    private static final CrosshairDynamics DYNAMICS = new CrosshairDynamics();

    private CrosshairsBridge() {
    }

    /** Registers the active module. */
    public static void setInstance(CrosshairsModule instance) {
        module = instance;
    }

    /** Whether {@link #render} should run in place of the vanilla crosshair. */
    public static boolean replacesCrosshair() {
        return module != null && module.isEnabled();
    }

    /**
     * Draws the crosshair centred where vanilla centres its sprite. Dynamic spread and the target
     * indicator read the player's live state.
     */
    public static void render(class_332 context, class_310 client) {
        // Matches vanilla's sprite centre. For width 427: (427 - 15) / 2 + 7 = 213.
        int x = (context.method_51421() - SPRITE_SIZE) / 2 + SPRITE_SIZE / 2;
        int y = (context.method_51443() - SPRITE_SIZE) / 2 + SPRITE_SIZE / 2;
        long now = System.nanoTime();
        int spread = 0;
        class_746 player = client.field_1724;
        String mode = module.dynamic().getValue();
        // With mode Off the dynamics are not updated, so the first update after re-enabling closes
        // nearly the whole gap at once.
        if (player != null && !"Off".equals(mode)) {
            boolean moving = player.method_18798().method_37268() > MOVING_SPEED_SQUARED;
            // The airborne target needs both not being on the ground and field_7479 being false.
            float move = DYNAMICS.updateMovement(CrosshairDynamics.movementTarget(moving,
                player.method_5624(), !player.method_24828() && !player.method_31549().field_7479), now);
            DYNAMICS.updateSwing(player.field_6252, player.field_6279, now);
            spread = CrosshairDynamics.spread(mode, move, DYNAMICS.kick(now),
                module.spreadMultiplier().getValue());
        }
        boolean target = CrosshairIndicator
            .triggers(client.field_1692, module.indicatorTargets().getValue());
        RENDERER.draw(context, x, y, module, spread, target);
    }

    private static final int SPRITE_SIZE = 15;
}
