// Stand-in for Minecraft's voxel shape (class_265): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public class_265 method_1096(double x, double y, double z) {
        List<class_238> moved = new ArrayList<>();
        for (class_238 box : boxes) moved.add(box.method_997(new class_243(x, y, z)));
        return new class_265(moved);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public List<class_238> method_1090() {
        return boxes;
    }
}
