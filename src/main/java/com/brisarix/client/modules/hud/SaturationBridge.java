/*
 * Static hooks called from rendering and game-event code are forwarded to the Saturation module's
 * drawing or to its tracker, but only while that module exists and is enabled. Every entry point
 * asks enabled() first, which looks the module up by name, caches it, and returns null when it is
 * missing, of another type or switched off, so callers need no checks of their own. Server ticks
 * don't use the instance tracker; they call the tracker's static snapshotHost instead.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.hunger.SaturationTracker;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/** Static entry points that forward to the Saturation module while it is enabled. */
public final class SaturationBridge {
    /**
     * Cached lookup result; while no matching module is registered it stays null and the lookup is
     * repeated on every call.
     */
    private static SaturationModule module;

    private SaturationBridge() {}

    public static void renderUnderShanks(class_332 context, int top, int right) {
        var saturation = enabled();
        if (saturation != null) saturation.renderUnderShanks(context, top, right);
    }

    public static void renderOverShanks(class_332 context, class_1657 player, int top, int right) {
        var saturation = enabled();
        if (saturation != null) saturation.renderOverShanks(context, player, top, right);
    }

    public static void onHealthUpdate(class_746 player,
                                      float health,
                                      int food,
                                      float saturationLevel) {
        var saturation = enabled();
        // Health updates are dropped for a null player as well as for a disabled module.
        if (saturation != null && player != null)
            saturation.tracker().onHealthUpdate(player, health, food, saturationLevel);
    }

    public static void onPiercingAttack(class_746 player) {
        var saturation = enabled();
        // The stack from method_6047 is passed to the tracker along with the player.
        if (saturation != null && player != null)
            saturation.tracker().onPiercingAttack(player, player.method_6047());
    }

    public static void onAttack(class_746 player, class_1297 target) {
        var saturation = enabled();
        if (saturation != null) saturation.tracker().onAttack(player, target);
    }

    public static void onDamaged(class_746 player,
                                 class_1297 entity,
                                 class_1282 source) {
        var saturation = enabled();
        if (saturation != null && player != null)
            saturation.tracker().onDamaged(player, entity, source);
    }

    public static void onServerTick(MinecraftServer server) {
        if (enabled() != null) SaturationTracker.snapshotHost(server);
    }

    public static void onBlockBroken(class_746 player) {
        var saturation = enabled();
        if (saturation != null) saturation.tracker().onBlockBroken(player);
    }

    /**
     * A same-named module that is not a SaturationModule counts as absent. The enabled check runs
     * on every call, so toggling the module takes effect at once without clearing the cache.
     */
    private static SaturationModule enabled() {
        if (module == null) {
            module = Brisarix.modules().getModule("Saturation")
                    .filter(SaturationModule.class::isInstance)
                    .map(SaturationModule.class::cast)
                    .orElse(null);
        }
        return module != null && module.isEnabled() ? module : null;
    }
}
