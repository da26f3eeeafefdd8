// Stand-in for Minecraft's world gizmos (class_12180): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// World drawing is not rebuilt: submitted gizmos are only listed, until someone takes the list.
public final class class_12180 {
    private static final List<Gizmo> SUBMITTED = new ArrayList<>();

    public record Gizmo(String kind, Object where, class_12179 style) {
    }

    private class_12180() {
    }

    public static synchronized List<Gizmo> takeSubmitted() {
        List<Gizmo> taken = List.copyOf(SUBMITTED);
        SUBMITTED.clear();
        return taken;
    }

    private static synchronized void submit(String kind, Object where, class_12179 style) {
        SUBMITTED.add(new Gizmo(kind, where, style));
    }

    public static void method_75541(class_238 box, class_12179 style) {
        submit("box", box, style);
    }

    public static void method_75544(class_243 pos, int color, float size) {
        submit("point", pos, class_12179.method_75536(color, size));
    }

    public static void method_75546(class_243 from, class_243 to, int color, float width) {
        submit("line", List.of(from, to), class_12179.method_75536(color, width));
    }

    public static void method_75556(class_243 from, class_243 to, int color, float width) {
        submit("arrow", List.of(from, to), class_12179.method_75536(color, width));
    }

    public static final class class_12181 implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
