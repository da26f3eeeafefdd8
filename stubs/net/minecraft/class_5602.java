// Stand-in for Minecraft's entity model layers (class_5602): only the members this mod calls.
package net.minecraft;

public final class class_5602 {
    public static final class_5601 field_27577 = new class_5601(class_2960.method_60656("player"), "main");

    private class_5602() {
    }
}
