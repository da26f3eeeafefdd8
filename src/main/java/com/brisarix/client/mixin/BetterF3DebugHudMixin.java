/*
 * Hooks the debug screen render method in three places. At its head a BetterF3 frame begins, each
 * entry write is rerouted, and the text draw calls are replaced by one BetterF3Hud render. Every
 * hook falls back to the original call while BetterF3State.active() is false. Three return-value
 * modifiers let BetterF3State force the profiler, tick and ping charts on.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.f3.BetterF3Hud;
import com.brisarix.client.f3.BetterF3State;

import java.util.List;

import net.minecraft.class_11630;
import net.minecraft.class_11632;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_332;
import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces the vanilla debug screen text with the BetterF3 layout while it is active.

@Mixin(class_340.class)
public abstract class BetterF3DebugHudMixin
{
    /**
     * Shadowed flag read by the tick chart modifier; while it is set, the forced tick charts are
     * not added.
     */
    @Shadow
    private boolean field_45991;

    /**
     * This and the next two shadowed methods supply the world and the two chunks that
     * BetterF3Hud.render receives.
     */
    @Shadow
    private class_1937 method_1840() { throw new AssertionError(); }

    @Shadow
    private class_2818 method_1836() { throw new AssertionError(); }

    @Shadow
    private class_2818 method_1834() { throw new AssertionError(); }

    /**
     * Calling this from the ping chart rule returns the already modified tick chart result,
     * including any forcing applied below.
     */
    @Shadow
    public abstract boolean method_56829();

    @Inject(method = "method_1846", at = @At("HEAD"))
    private void brisarix$beginBetterF3(class_332 context, CallbackInfo ci)
    {
        // Because this runs at the head, the new frame begins before the entry writes and the draw
        // later in the same call.
        if(BetterF3State.active()) BetterF3Hud.beginFrame();
    }

    /** While BetterF3 is active, vanilla entries are skipped and all other entries write into the misc lines. */
    @WrapOperation(
            method = "method_1846",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11632;method_72751(Lnet/minecraft/class_11630;Lnet/minecraft/class_1937;Lnet/minecraft/class_2818;Lnet/minecraft/class_2818;)V"))
    private void brisarix$routeEntry(class_11632 entry, class_11630 lines, class_1937 world, class_2818 clientChunk,
                                     class_2818 chunk, Operation<Void> original)
    {
        // When inactive, every entry writes to the original lines. When active, entries that
        // BetterF3Hud.isVanilla accepts are dropped and the rest go to the misc lines.
        if(!BetterF3State.active())
        {
            original.call(entry, lines, world, clientChunk, chunk);
        }
        else if(!BetterF3Hud.isVanilla(entry))
        {
            original.call(entry, BetterF3Hud.miscLines(), world, clientChunk, chunk);
        }
    }

    /** While BetterF3 is active, the left text call draws the BetterF3 HUD and the right one draws nothing. */
    @WrapOperation(
            method = "method_1846",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_340;method_51745(Lnet/minecraft/class_332;Ljava/util/List;Z)V"))
    private void brisarix$drawBetterF3(class_340 hud, class_332 context, List<String> text, boolean left,
                                       Operation<Void> original)
    {
        // When active, the call with left false draws nothing. The left call draws BetterF3Hud
        // from the shadowed world and chunks instead of the text list.
        if(!BetterF3State.active())
        {
            original.call(hud, context, text, left);
        }
        else if(left)
        {
            BetterF3Hud.render(context, method_1840(), method_1836(), method_1834());
        }
    }

    @ModifyReturnValue(method = "method_53537", at = @At("RETURN"))
    private boolean brisarix$alwaysShowProfiler(boolean shown)
    {
        return shown || BetterF3State.forcesProfilerChart();
    }

    @ModifyReturnValue(method = "method_56829", at = @At("RETURN"))
    private boolean brisarix$alwaysShowTickCharts(boolean shown)
    {
        // For example, with forcesTickCharts true and the shadowed flag false, the result is true
        // even if vanilla returned false. With the flag true, the vanilla result is kept.
        return shown || (BetterF3State.forcesTickCharts() && !field_45991);
    }

    @ModifyReturnValue(method = "method_53538", at = @At("RETURN"))
    private boolean brisarix$alwaysShowPingCharts(boolean shown)
    {
        // A forced ping chart stays hidden whenever tick charts are shown, including when they
        // were forced above.
        return shown || (BetterF3State.forcesPingChart() && !method_56829());
    }
}
