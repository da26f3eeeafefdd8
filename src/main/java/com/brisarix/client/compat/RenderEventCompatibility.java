/*
 * Hooks three callbacks into Fabric's world render events: two run at the start of the main pass,
 * in registration order, giving every module its frame tick and then letting the hitbox module
 * prepare its frame, and one runs before the block outline. Fabric keeps each registered listener,
 * so calling register twice would run every callback twice.
 */
package com.brisarix.client.compat;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.modules.combat.CombatHitboxesModule;
import com.brisarix.client.modules.visual.BlockOutlineModule;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;

/**
 * Registers the world render event callbacks used by the client's modules.
 */
public final class RenderEventCompatibility {
    private RenderEventCompatibility() {
    }

    public static void register(CombatHitboxesModule combatHitboxes, BlockOutlineModule blockOutline) {
        WorldRenderEvents.START_MAIN.register((WorldRenderEvents.StartMain) context -> Brisarix.modules().frameTickAll());
        WorldRenderEvents.START_MAIN.register(
                (WorldRenderEvents.StartMain) context -> combatHitboxes.prepareFrame());
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register(
                (WorldRenderEvents.BeforeBlockOutline) blockOutline::handleBeforeOutline);
    }
}
