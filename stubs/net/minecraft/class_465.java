// Stand-in for Minecraft's container screen (class_465): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.HandledScreenAccessor;

public class class_465<T extends class_1703> extends class_437 implements HandledScreenAccessor {
    protected final T field_2797;
    protected int field_2776;
    protected int field_2800;
    /**
     * Nothing here sets this field, whereas Minecraft's container screen sets it to the hovered
     * slot while rendering.
     */
    protected class_1735 field_2787;

    public class_465(T handler, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() {
        return field_2797;
    }

    /**
     * Disabled slots are not skipped here, unlike Minecraft's container screen, which returns only
     * an enabled slot.
     */
    protected class_1735 method_64240(double mouseX, double mouseY) {
        for (class_1735 slot : field_2797.field_7761) {
            double x = mouseX - field_2776 - slot.field_7873;
            double y = mouseY - field_2800 - slot.field_7872;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    // No inventory is simulated: a slot click goes nowhere.
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
    }

    @Override
    public class_1735 brisarix$invokeGetSlotAt(double mouseX, double mouseY) {
        return method_64240(mouseX, mouseY);
    }

    @Override
    public void brisarix$invokeOnMouseClick(class_1735 slot, int slotId, int button, class_1713 actionType) {
        method_2383(slot, slotId, button, actionType);
    }

    @Override
    public class_1735 brisarix$getFocusedSlot() {
        return field_2787;
    }

    @Override
    public int brisarix$getX() {
        return field_2776;
    }

    @Override
    public int brisarix$getY() {
        return field_2800;
    }
}
