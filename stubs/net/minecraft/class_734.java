// Stand-in for Minecraft's totem particle (class_734): only the members this mod calls.
package net.minecraft;

public class class_734 extends class_703 {
    public class_734(double x, double y, double z) {
        super(x, y, z);
    }
}
