// Stand-in for Minecraft's world chunk (class_2818): only the members this mod calls.
package net.minecraft;

public class class_2818 {
    private final class_1937 world;
    private final class_1923 pos;
    private long inhabitedTime;

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_1937 method_12200() {
        return world;
    }

    public class_1923 method_12004() {
        return pos;
    }

    /**
     * The heightmap type is ignored here; Minecraft reads the chunk's heightmap of that type.
     */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        return world.topBlockY(x, z);
    }

    public long method_12033() {
        return inhabitedTime;
    }

    public void method_12028(long inhabitedTime) {
        this.inhabitedTime = inhabitedTime;
    }
}
