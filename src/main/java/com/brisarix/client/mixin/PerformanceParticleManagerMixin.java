/*
 * Before a particle is added through method_3058, counts the live particles and asks
 * PerformanceSettings.cullParticle whether to drop the new one. It passes the point from
 * method_3064().method_1005() and that count.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.render.PerformanceSettings;

import java.util.Map;
import java.util.Queue;

import net.minecraft.class_11938;
import net.minecraft.class_243;
import net.minecraft.class_3999;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class PerformanceParticleManagerMixin {
    @Shadow @Final private Map<class_3999, class_11938<?>> field_3830;
    @Shadow @Final private Queue<class_703> field_3836;

    @Inject(method = "method_3058(Lnet/minecraft/class_703;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void brisarix$cullParticle(class_703 particle, CallbackInfo ci) {
        // The total is the queue field_3836 plus each renderer's method_74289 count: 10 queued
        // with renderers at 200 and 50 gives 260.
        int active = field_3836.size();
        for (class_11938<?> renderer : field_3830.values()) active += renderer.method_74289();
        class_243 origin = particle.method_3064().method_1005();
        if (PerformanceSettings.cullParticle(origin.field_1352, origin.field_1351, origin.field_1350, active)) ci.cancel();
    }
}
