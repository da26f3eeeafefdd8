// Stand-in for Minecraft's entity type (class_1299): only the members this mod calls.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1297> field_6097 = new class_1299<>("player");
    public static final class_1299<class_1297> field_6132 = new class_1299<>("chicken");
    public static final class_1299<class_1297> field_6077 = new class_1299<>("villager");
    public static final class_1299<class_1297> field_6147 = new class_1299<>("iron_golem");

    private final String id;

    private class_1299(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "entity.minecraft." + id;
    }
}
