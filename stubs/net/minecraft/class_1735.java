// Stand-in for Minecraft's inventory slot (class_1735): only the members this mod calls.
package net.minecraft;

public class class_1735 {
    public int field_7874;
    public final int field_7873;
    public final int field_7872;
    /**
     * Real slots read and write their inventory at their index, but this slot keeps its own stack,
     * linked to no inventory.
     */
    private class_1799 stack = class_1799.field_8037;

    public class_1735(int index, int x, int y) {
        this.field_7874 = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stack;
    }

    public void method_7673(class_1799 stack) {
        this.stack = stack;
    }

    public boolean method_7681() {
        return !stack.method_7960();
    }

    public boolean method_7680(class_1799 stack) {
        return true;
    }

    public boolean method_7674(class_1657 player) {
        return true;
    }

    public int method_7676(class_1799 stack) {
        return stack.method_7914();
    }
}
