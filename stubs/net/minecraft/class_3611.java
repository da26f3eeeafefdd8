// Stand-in for Minecraft's fluid (class_3611): only the members this mod calls.
package net.minecraft;

public class class_3611 {
    public static final class_3611 EMPTY = new class_3611();
    public static final class_3611 WATER = new class_3611();
    public static final class_3611 LAVA = new class_3611();

    private final class_3610 defaultState = new class_3610(this);

    public class_3610 defaultState() {
        return defaultState;
    }
}
