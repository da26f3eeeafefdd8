// Stand-in for Minecraft's particle (class_703): only the members this mod calls.
package net.minecraft;

public class class_703 {
    private final double x;
    private final double y;
    private final double z;
    private float scale = 1.0F;

    public class_703(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_703 method_3087(float scale) {
        // Repeated calls multiply here, while the game's particle sets its box to 0.2 times each
        // call's factor alone.
        this.scale *= scale;
        return this;
    }

    public class_238 method_3064() {
        double half = 0.1 * scale;
        return new class_238(x - half, y - half, z - half, x + half, y + half, z + half);
    }
}
