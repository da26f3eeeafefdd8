// Stand-in for Minecraft's world gizmos (class_12180): only the members this mod calls.
package net.minecraft;

// World drawing is not rebuilt: these submit nothing.
public final class class_12180 {
    private class_12180() {
    }

    public static void method_75541(class_238 box, class_12179 style) {
    }

    public static void method_75544(class_243 pos, int color, float size) {
    }

    public static void method_75546(class_243 from, class_243 to, int color, float width) {
    }

    public static void method_75556(class_243 from, class_243 to, int color, float width) {
    }

    public static final class class_12181 implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
