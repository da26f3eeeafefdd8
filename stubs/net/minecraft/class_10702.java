// Stand-in for Minecraft's spawn condition selectors (class_10702): only the members this mod calls.
package net.minecraft;

public final class class_10702 {
    public static final class_10702 field_56285 = new class_10702();

    private class_10702() {
    }
}
