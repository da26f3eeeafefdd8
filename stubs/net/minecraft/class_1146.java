// Stand-in for Minecraft's weighted sound set (class_1146): only the members this mod calls.
package net.minecraft;

public class class_1146 {
    private final class_2960 id;
    private final String subtitle;

    public class_1146(class_2960 id, String subtitle) {
        this.id = id;
        this.subtitle = subtitle;
    }

    public class_2960 id() {
        return id;
    }
}
