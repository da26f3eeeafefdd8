// Stand-in for Minecraft's atlas ids (class_10725): only the members this mod calls.
package net.minecraft;

public class class_10725 {
    public static final class_2960 field_56382 = class_2960.method_60656("blocks");
    public static final class_2960 field_56385 = class_2960.method_60656("gui");
}
