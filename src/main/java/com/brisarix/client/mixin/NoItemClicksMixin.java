/*
 * Replaces vanilla clicks, for buttons that NoItemClicksBridge.blocksButton selects, with a
 * press-drag-release gesture on a handled screen. A press on a filled slot with an empty cursor is
 * swallowed and its stack snapshotted, and drags note whether another slot was reached. The
 * release then replays vanilla pickup clicks to move the whole stack there if it fits. The @Unique
 * fields hold this state per screen and are reset on every press.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.utility.NoItemClicksBridge;

import net.minecraft.class_11909;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_465.class)
public abstract class NoItemClicksMixin {
    @Shadow private class_1735 method_64240(double mouseX, double mouseY) { throw new AssertionError(); }
    @Shadow protected abstract void method_2383(class_1735 slot, int slotId, int button, class_1713 action);

    /**
     * Start slot of the tracked press; null means no gesture, so the drag and release hooks pass
     * the button to vanilla.
     */
    @Unique private class_1735 brisarix$dragStart;
    @Unique private int brisarix$dragButton = -1;
    /**
     * Button whose press was refused; its drags and next release are swallowed, then it returns to
     * -1.
     */
    @Unique private int brisarix$blockedButton = -1;
    @Unique private boolean brisarix$moved;
    /**
     * Copy of the start stack at press time, checked on release against the slot's current stack.
     */
    @Unique private class_1799 brisarix$dragStack = class_1799.field_8037;

    /**
     * Each press discards any gesture left from an earlier one.
     */
    @Inject(method = "method_25402", at = @At("HEAD"))
    private void brisarix$clearPreviousDrag(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        brisarix$dragStart = null;
        brisarix$dragButton = -1;
        brisarix$blockedButton = -1;
        brisarix$moved = false;
        brisarix$dragStack = class_1799.field_8037;
    }

    @Inject(method = "method_25402", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_465;method_64240(DD)Lnet/minecraft/class_1735;"), cancellable = true)
    private void brisarix$beginSafeDrag(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        if (!NoItemClicksBridge.blocksButton(click.method_74245())) return;

        class_465<?> self = (class_465<?>)(Object)this;
        class_1735 slot = method_64240(click.comp_4798(), click.comp_4799());
        if (slot == null) return;

        // creativeClone needs a player with method_56992 true and a click matching key binding
        // field_1871.
        boolean creativeCatalog = self instanceof CreativeInventoryScreenAccessor creative && creative.brisarix$isCreativeInventorySlot(slot);
        class_1799 carried = self.method_17577().method_34255();
        class_310 client = class_310.method_1551();
        boolean creativeClone = client.field_1724 != null && client.field_1724.method_56992() && client.field_1690.field_1871.method_1433(click);

        if (click.method_74239() && !creativeCatalog && !creativeClone && !client.field_1690.method_42446().method_41753()) return;
        // A double click while holding items is swallowed and its button blocked.
        if (doubled && !carried.method_7960()) {
            brisarix$blockedButton = click.method_74245();
            cir.setReturnValue(true);
            return;
        }

        if (!slot.method_7681()) return;

        // When holding items, the press is refused in the catalog, or when the slot can't take the
        // held stack or holds a different item or components; otherwise vanilla handles it.
        if (!carried.method_7960()) {
            if (creativeCatalog || !slot.method_7680(carried) || !class_1799.method_31577(carried, slot.method_7677())) {
                brisarix$blockedButton = click.method_74245();
                cir.setReturnValue(true);
            }
            return;
        }
        // Empty cursor on a filled slot: the press is swallowed so nothing is picked up, and a
        // copy is kept for the release check.
        brisarix$dragStart = slot;
        brisarix$dragStack = slot.method_7677().method_7972();
        brisarix$dragButton = click.method_74245();
        brisarix$moved = false;
        cir.setReturnValue(true);
    }

    @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
    private void brisarix$trackSafeDrag(class_11909 click, double offsetX, double offsetY, CallbackInfoReturnable<Boolean> cir) {
        if (click.method_74245() == brisarix$blockedButton) {
            cir.setReturnValue(true);
            return;
        }

        if (brisarix$dragStart == null || click.method_74245() != brisarix$dragButton) return;
        class_1735 hovered = method_64240(click.comp_4798(), click.comp_4799());
        // Hovering empty space or the start slot doesn't count as moving.
        brisarix$moved |= hovered != null && hovered != brisarix$dragStart;
        cir.setReturnValue(true);
    }

    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void brisarix$finishSafeDrag(class_11909 click, CallbackInfoReturnable<Boolean> cir) {
        if (click.method_74245() == brisarix$blockedButton) {
            brisarix$blockedButton = -1;
            cir.setReturnValue(true);
            return;
        }

        if (brisarix$dragStart == null || click.method_74245() != brisarix$dragButton) return;
        class_1735 start = brisarix$dragStart;
        class_1735 end = method_64240(click.comp_4798(), click.comp_4799());
        brisarix$dragStart = null;
        brisarix$dragButton = -1;
        class_465<?> self = (class_465<?>)(Object)this;
        class_746 player = class_310.method_1551().field_1724;
        // Merge only after a real move to another slot, with the button still blocked, an empty
        // cursor, an unchanged start stack the player may take, and a target that holds it all.
        // For example, 40 there plus 20 dragged under a limit of 64 merges, while 50 plus 20
        // doesn't.
        boolean merge = brisarix$moved && end != null && end != start && NoItemClicksBridge.blocksButton(click.method_74245())
                && player != null && self.method_17577().method_34255().method_7960()
                && class_1799.method_7973(start.method_7677(), brisarix$dragStack) && start.method_7674(player)
                && end.method_7680(brisarix$dragStack)
                && (end.method_7677().method_7960() || class_1799.method_31577(end.method_7677(), brisarix$dragStack))
                && end.method_7677().method_7947() + brisarix$dragStack.method_7947() <= end.method_7676(brisarix$dragStack);
        brisarix$moved = false;
        brisarix$dragStack = class_1799.field_8037;
        // Replays vanilla clicks (button 0, field_7790): pick up from start, put down on end, then
        // return any cursor leftover to start.
        if (merge) {
            method_2383(start, start.field_7874, 0, class_1713.field_7790);
            method_2383(end, end.field_7874, 0, class_1713.field_7790);
            if (!self.method_17577().method_34255().method_7960()) method_2383(start, start.field_7874, 0, class_1713.field_7790);
        }
        // The release is consumed even when nothing moves.
        cir.setReturnValue(true);
    }
}
