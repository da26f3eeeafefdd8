// Stand-in for Minecraft's villager profession (class_3852): only the members this mod calls.
package net.minecraft;

public final class class_3852 {
    public static final class_5321<class_3852> field_17060 = register("librarian");

    private class_3852() {
    }

    private static class_5321<class_3852> register(String name) {
        class_2960 id = class_2960.method_60656(name);
        class_2378.method_10230(class_7923.field_41195, id, new class_3852());
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("villager_profession")), id);
    }
}
