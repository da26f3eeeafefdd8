package com.brisarix.client.modules.utility;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.mixin.HandledScreenAccessor;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11909;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Cross-slot drag shift-clicking: hold Shift and drag the left mouse button over
 * inventory slots to quick-move each one you touch.
 *
 * <p>Each slot is shift-clicked once per drag; the per-drag slot set keeps a slot
 * from being quick-moved again after its contents change.
 *
 * <p>Also lets a Drop key bound to a mouse button drop the hovered item in
 * inventories and repeat while held.
 */
public class MouseTweaksModule extends com.brisarix.client.core.module.Module {

    /** Ticks the mouse-bound Drop button must be held before the drop repeats. */
    static final int DROP_REPEAT_DELAY_TICKS = 10;

    private final BooleanSetting mouseDropKey = addSetting(new BooleanSetting(
            "Mouse Drop Key", true,
            "A Drop key bound to a mouse button drops the hovered item in inventories"
            + " (Ctrl drops the stack) and keeps dropping while held, like a keyboard"
            + " Drop key."));

    /**
     * Slot ids already quick-moved in this drag. add returns false for a repeat, so each slot
     * moves at most once. Cleared by reset.
     */
    private final Set<Integer> processedSlotIds = new HashSet<>();
    private boolean dragging;

    /** Consecutive ticks the mouse-bound Drop button was observed held; 0 when not held. */
    private int dropHeldTicks;

    public MouseTweaksModule() {
        super("Mouse Tweaks", "Hold Shift and drag to quick-move items across slots.", ModuleCategory.UTILITY, false);
        MouseTweaksBridge.setInstance(this);
    }

    public boolean handleDrag(class_437 screen, class_11909 event) {
        // Any drag without Shift or with another button ends the current drag, so the next
        // shift-drag starts with an empty set.
        if (!isEnabled() || !isShiftHeld() || event.method_74245() != 0) {
            reset();
            return false;
        }
        // Other screens return false and leave the drag state untouched.
        if (!(screen instanceof HandledScreenAccessor accessor)) return false;

        dragging = true;
        class_1735 slot = accessor.brisarix$invokeGetSlotAt(event.comp_4798(), event.comp_4799());
        // Empty slots are not recorded, so a slot that fills later in the same drag can still be
        // moved.
        if (slot != null && !slot.method_7677().method_7960() && processedSlotIds.add(slot.field_7874)) {
            accessor.brisarix$invokeOnMouseClick(slot, slot.field_7874, 0, class_1713.field_7794);
        }
        // Reports the drag as handled even when no slot moved this event.
        return true;
    }

    /** Drops the hovered item when the clicked mouse button is bound to Drop. */
    public void handleInventoryClick(class_437 screen, class_11909 event) {
        if (!mouseDropOn()) return;
        if (!class_310.method_1551().field_1690.field_1869.method_1433(event)) return;
        throwHoveredSlot(screen);
    }

    /** Ends a drag once Shift or the left button is released, and repeats a held mouse Drop. */
    @Override
    public void onTick() {
        // The drag ends here because handleDrag only runs on drag events and never sees the
        // release.
        if (dragging && (!isShiftHeld() || !isLeftMouseHeld())) {
            reset();
        }
        repeatMouseDrop();
    }

    private void repeatMouseDrop() {
        class_310 mc = class_310.method_1551();
        class_304 drop = mc.field_1690.field_1869;
        class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(drop);
        Long handle = windowHandle();
        boolean held = mouseDropOn()
                && key.method_1442() == class_3675.class_307.field_1672
                && handle != null
                && GLFW.glfwGetMouseButton(handle, key.method_1444()) == GLFW.GLFW_PRESS;
        // The count restarts at 0 on any tick the button is not held, or when the key is not a
        // mouse button.
        dropHeldTicks = held ? dropHeldTicks + 1 : 0;
        // With a delay of 10, the first repeat fires on the 11th held tick and then on every tick
        // after.
        if (!repeatsAfter(dropHeldTicks)) return;

        // Outside a screen the press goes to the key binding; inside one the hovered slot is dropped.
        if (mc.field_1755 == null) {
            class_304.method_1420(key);
        } else if (dropsInInventory(key.method_1444())) {
            throwHoveredSlot(mc.field_1755);
        }
    }

    /** Drops the hovered slot's item, or its whole stack while Ctrl is held; nothing over empty space. */
    private void throwHoveredSlot(class_437 screen) {
        if (!(screen instanceof HandledScreenAccessor accessor)) {
            return;
        }

        class_1735 slot = accessor.brisarix$getFocusedSlot();
        // No focused slot, or method_7681 false, means nothing is dropped.
        if (slot == null || !slot.method_7681()) return;

        // The button argument is 1 while method_74188 is true (the whole stack), otherwise 0.
        accessor.brisarix$invokeOnMouseClick(slot, slot.field_7874, class_310.method_1551().method_74188() ? 1 : 0, class_1713.field_7795);
    }

    private boolean mouseDropOn() {
        return isEnabled() && mouseDropKey.getValue();
    }

    /** Left and right buttons keep their normal inventory clicks, so only other buttons drop there. */
    static boolean dropsInInventory(int button) {
        return button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    }

    /** Whether a drop held for {@code heldTicks} ticks should repeat. */
    static boolean repeatsAfter(int heldTicks) {
        return heldTicks > DROP_REPEAT_DELAY_TICKS;
    }

    private void reset() {
        dragging = false;
        processedSlotIds.clear();
    }

    private boolean isShiftHeld() {
        Long handle = windowHandle();
        if (handle == null) return false;
        return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    private boolean isLeftMouseHeld() {
        Long handle = windowHandle();
        return handle != null && GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
    }

    /** The GLFW window handle, or null when there is no window. */
    private Long windowHandle() {
        class_310 mc = class_310.method_1551();
        // Null when there is no window, so the GLFW callers treat that as nothing held.
        return mc.method_22683() == null ? null : mc.method_22683().method_4490();
    }
}
