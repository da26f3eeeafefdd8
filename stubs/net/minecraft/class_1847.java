// Stand-in for Minecraft's potions (class_1847): only the members this mod calls.
package net.minecraft;

public final class class_1847 {
    private static final class_5321<class_2378<class_1842>> REGISTRY = class_5321.method_29180(class_2960.method_60656("potion"));

    public static final class_6880<class_1842> field_8978 = register("strength", "strength");
    public static final class_6880<class_1842> field_8965 = register("long_strength", "strength");
    public static final class_6880<class_1842> field_8993 = register("strong_strength", "strength");
    public static final class_6880<class_1842> field_9005 = register("swiftness", "swiftness");
    public static final class_6880<class_1842> field_8983 = register("long_swiftness", "swiftness");
    public static final class_6880<class_1842> field_8966 = register("strong_swiftness", "swiftness");
    public static final class_6880<class_1842> field_50154 = register("weaving", "weaving");
    public static final class_6880<class_1842> field_50155 = register("oozing", "oozing");
    public static final class_6880<class_1842> field_8987 = register("fire_resistance", "fire_resistance");
    public static final class_6880<class_1842> field_8969 = register("long_fire_resistance", "fire_resistance");
    public static final class_6880<class_1842> field_9004 = register("harming", "harming");

    private class_1847() {
    }

    /**
     * Real potions are registered into the potion registry, whereas here each holder is built
     * straight from a key and a value with no registry call.
     */
    private static class_6880<class_1842> register(String id, String baseName) {
        return new class_6880.class_6883<>(class_5321.method_29179(REGISTRY, class_2960.method_60656(id)), new class_1842(baseName));
    }
}
