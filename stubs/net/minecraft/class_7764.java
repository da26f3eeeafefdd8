// Stand-in for Minecraft's sprite contents (class_7764): only the members this mod calls.
package net.minecraft;

public class class_7764 {
    private final class_2960 id;
    private final int width;
    private final int height;

    public class_7764(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public class_2960 id() {
        return id;
    }

    public int method_45807() {
        return width;
    }

    public int method_45815() {
        return height;
    }
}
