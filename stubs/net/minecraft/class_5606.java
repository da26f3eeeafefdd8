// Stand-in for Minecraft's model part builder (class_5606): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5606 {
    final List<Cuboid> cuboids = new ArrayList<>();
    private int u;
    private int v;

    private class_5606() {
    }

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        cuboids.add(new Cuboid(u, v, x, y, z, sizeX, sizeY, sizeZ));
        return this;
    }

    record Cuboid(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
    }
}
