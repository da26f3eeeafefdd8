package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.ShadowCasters;
import com.brisarix.client.gui.title.rig.PoseBridge;
import com.brisarix.client.gui.title.rig.RigPose;

import net.minecraft.class_10034;
import net.minecraft.class_572;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the title screen figure's rig pose to the model when the render state
 * carries one, and registers the posed model as a title shadow caster.
 */
@Mixin(class_572.class)
public abstract class TitleFigurePoseMixin {
    /**
     * TAIL so the pose is applied after the vanilla method's own changes and cannot be overwritten
     * by them.
     */
    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V", at = @At("TAIL"))
    private void brisarix$poseTitleFigure(final class_10034 state, final CallbackInfo ci) {
        final RigPose pose = state.getData(PoseBridge.FIGURE);
        // Only states carrying a pose are changed; other models render as vanilla and are not
        // registered as shadow casters.
        if (pose != null) {
            PoseBridge.apply((class_572) (Object)this, pose);
            ShadowCasters.figure((class_572) (Object)this);
        }
    }
}
