// Stand-in for Minecraft's built-in registries (class_7923): only the members this mod calls.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = create("item", "air");
    public static final class_2378<class_2248> field_41175 = create("block", "air");
    public static final class_2378<class_3611> field_41173 = create("fluid", "empty");
    public static final class_2378<class_1299<?>> field_41177 = create("entity_type", "pig");
    public static final class_2378<class_3854> field_41194 = create("villager_type", "plains");
    public static final class_2378<class_3852> field_41195 = create("villager_profession", "none");

    static {
        // Only air and the three fluids are registered here, unlike Minecraft, which registers
        // every vanilla block and fluid.
        class_2378.method_10230(field_41175, class_2960.method_60656("air"), class_2248.AIR);
        class_2378.method_10230(field_41173, class_2960.method_60656("empty"), class_3611.EMPTY);
        class_2378.method_10230(field_41173, class_2960.method_60656("water"), class_3611.WATER);
        class_2378.method_10230(field_41173, class_2960.method_60656("lava"), class_3611.LAVA);
        // Loads the item table, whose static initialiser fills field_41178 (and field_41175 for block items).
        class_1802.bootstrap();
    }

    private class_7923() {
    }

    private static <T> class_2378<T> create(String name, String defaultId) {
        return new class_2378<>(class_5321.method_29180(class_2960.method_60656(name)), class_2960.method_60656(defaultId));
    }
}
