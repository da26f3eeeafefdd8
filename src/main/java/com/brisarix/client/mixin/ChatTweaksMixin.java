package com.brisarix.client.mixin;

import com.brisarix.client.modules.utility.ChatTweaksModule;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Highlights incoming chat messages and stacks repeated ones into a single counted line.

@Mixin(class_338.class)
public abstract class ChatTweaksMixin
{
    @Shadow
    @Final
    private List<class_303> field_2061;

    @Shadow
    protected abstract void method_44813();

    /**
     * Replaces the message argument on entry, so the rest of the method works with the returned
     * text.
     */
    @ModifyVariable(
            method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_2561 brisarix$chatTweaks(class_2561 message)
    {
        ChatTweaksModule module = ChatTweaksModule.active();
        // A null message passes through unchanged.
        if(module == null || message == null) return message;

        class_2561 styled = module.highlightIncoming(message);
        if(!module.isStacking()) return styled;

        // An empty chat history means any remembered stack is stale.
        if(this.field_2061.isEmpty()) module.resetStack();

        // Counted on the plain string of the original message, so highlighting does not affect
        // matching.
        int count = module.push(message.getString());
        if(count > 1)
        {
            // Repeated message: drop the previous copy and refresh the visible lines.
            this.field_2061.remove(0);
            method_44813();
        }

        // The count is applied to the highlighted text.
        return ChatTweaksModule.withCount(styled, count);
    }
}
