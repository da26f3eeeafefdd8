// Stand-in for Minecraft's simple framebuffer (class_6367): only the members this mod calls.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String name, int width, int height, boolean useDepth) {
        super(name, useDepth);
        method_1234(width, height);
    }
}
