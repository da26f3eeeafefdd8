// Stand-in for Minecraft's swing animation transforms (class_12152): only the members this mod calls.
package net.minecraft;

public final class class_12152 {
    private class_12152() {
    }

    public static void method_75395(class_10034 state, class_4587 matrices) {
    }
}
