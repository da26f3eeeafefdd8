// Stand-in for Minecraft's villager type (class_3854): only the members this mod calls.
package net.minecraft;

public final class class_3854 {
    public static final class_5321<class_3854> field_17073 = register("plains");

    private class_3854() {
    }

    private static class_5321<class_3854> register(String name) {
        class_2960 id = class_2960.method_60656(name);
        class_2378.method_10230(class_7923.field_41194, id, new class_3854());
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("villager_type")), id);
    }
}
