// Stand-in for Minecraft's gizmo style (class_12179): only the members this mod calls.
package net.minecraft;

public final class class_12179 {
    private final int stroke;
    private final float width;
    private final Integer fill;

    private class_12179(int stroke, float width, Integer fill) {
        this.stroke = stroke;
        this.width = width;
        this.fill = fill;
    }

    public static class_12179 method_75536(int stroke, float width) {
        return new class_12179(stroke, width, null);
    }

    public static class_12179 method_75537(int fill, float width, int stroke) {
        return new class_12179(stroke, width, fill);
    }

    public int stroke() {
        return stroke;
    }

    public float width() {
        return width;
    }

    public Integer fill() {
        return fill;
    }
}
