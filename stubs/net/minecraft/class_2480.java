// Stand-in for Minecraft's shulker box block (class_2480): only the members this mod calls.
package net.minecraft;

public class class_2480 extends class_2248 {
    private final class_1767 color;

    public class_2480(class_1767 color) {
        this.color = color;
    }

    public class_1767 method_10528() {
        return color;
    }
}
