// Stand-in for Minecraft's texture transform (class_12250): only the members this mod calls.
package net.minecraft;

import java.util.function.Supplier;
import org.joml.Matrix4f;

public class class_12250 {
    private final String name;
    private final Supplier<Matrix4f> matrix;

    public class_12250(String name, Supplier<Matrix4f> matrix) {
        this.name = name;
        this.matrix = matrix;
    }
}
