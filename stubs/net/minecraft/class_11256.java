// Stand-in for Minecraft's special GUI element render state (class_11256): only the members this mod calls.
package net.minecraft;

import org.joml.Matrix3x2f;

public interface class_11256 {
    int comp_4122();

    int comp_4123();

    int comp_4124();

    int comp_4125();

    float comp_4133();

    class_8030 comp_4128();

    class_8030 comp_4274();

    default Matrix3x2f method_72127() {
        return new Matrix3x2f();
    }

    static class_8030 method_71535(int x1, int y1, int x2, int y2, class_8030 scissorArea) {
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1);
        return scissorArea != null ? scissorArea.method_49701(rect) : rect;
    }
}
