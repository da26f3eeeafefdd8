// Stand-in for Minecraft's in-game overlay renderer (class_4603): only the members this mod calls.
package net.minecraft;

public class class_4603 {
    private class_1799 floatingItem = class_1799.field_8037;
    private int floatingItemTicks;

    /**
     * The random argument is ignored here, whereas Minecraft draws the item's drift offsets from
     * it.
     */
    public void method_70938(class_1799 stack, class_5819 random) {
        this.floatingItem = stack;
        this.floatingItemTicks = 40;
    }

    public void method_70940() {
        this.floatingItem = class_1799.field_8037;
        this.floatingItemTicks = 0;
    }
}
