// Stand-in for Minecraft's enchantment keys (class_1893): only the members this mod calls.
package net.minecraft;

public final class class_1893 {
    private static final class_5321<class_2378<class_1887>> REGISTRY = class_5321.method_29180(class_2960.method_60656("enchantment"));

    public static final class_5321<class_1887> field_63420 = class_5321.method_29179(REGISTRY, class_2960.method_60656("lunge"));

    private class_1893() {
    }
}
