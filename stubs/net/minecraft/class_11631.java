// Stand-in for Minecraft's debug HUD entry ids (class_11631): only the members this mod calls.
package net.minecraft;

public final class class_11631 {
    public static final class_2960 field_61583 = class_2960.method_60656("crosshair");
    public static final class_2960 field_61553 = class_2960.method_60656("gpu_utilization");

    private class_11631() {
    }
}
