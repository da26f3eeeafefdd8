// Stand-in for Minecraft's status effects (class_1294): only the members this mod calls.
package net.minecraft;

public final class class_1294 {
    private static final class_5321<class_2378<class_1291>> REGISTRY = class_5321.method_29180(class_2960.method_60656("mob_effect"));

    public static final class_6880<class_1291> field_5904 = register("speed", "Speed", 0x33EBFF);
    public static final class_6880<class_1291> field_5910 = register("strength", "Strength", 0xFFC700);
    public static final class_6880<class_1291> field_5924 = register("regeneration", "Regeneration", 0xCD5CAB);
    public static final class_6880<class_1291> field_5919 = register("blindness", "Blindness", 0x1F1F23);
    public static final class_6880<class_1291> field_5903 = register("hunger", "Hunger", 0x587653);
    public static final class_6880<class_1291> field_5899 = register("poison", "Poison", 0x87A363);
    public static final class_6880<class_1291> field_5920 = register("wither", "Wither", 0x736156);

    private class_1294() {
    }

    private static class_6880<class_1291> register(String id, String name, int color) {
        // Only builds a reference holder keyed under the effect registry; unlike Minecraft,
        // nothing is entered into the registry itself.
        return new class_6880.class_6883<>(class_5321.method_29179(REGISTRY, class_2960.method_60656(id)), new class_1291(name, color));
    }
}
