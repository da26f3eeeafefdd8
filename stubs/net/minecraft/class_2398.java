// Stand-in for Minecraft's particle types (class_2398): only the members this mod calls.
package net.minecraft;

public final class class_2398 {
    /**
     * These are bare types and not effects, while in the game each one is a simple type that is
     * also an effect.
     */
    public static final class_2396<?> field_11205 = new class_2396<>("minecraft:crit");
    public static final class_2396<?> field_11208 = new class_2396<>("minecraft:enchanted_hit");
    public static final class_2396<?> field_11236 = new class_2396<>("minecraft:explosion");
    public static final class_2396<?> field_11221 = new class_2396<>("minecraft:explosion_emitter");
    public static final class_2396<?> field_11251 = new class_2396<>("minecraft:smoke");
    public static final class_2396<?> field_11237 = new class_2396<>("minecraft:large_smoke");
    public static final class_2396<?> field_11240 = new class_2396<>("minecraft:flame");
    public static final class_2396<?> field_11209 = new class_2396<>("minecraft:damage_indicator");
    public static final class_2396<?> field_11220 = new class_2396<>("minecraft:totem_of_undying");

    private class_2398() {
    }
}
