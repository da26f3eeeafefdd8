// Stand-in for Minecraft's world renderer (class_761): only the members this mod calls.
package net.minecraft;

public class class_761 {
    public class_12180.class_12181 method_75414() {
        return new class_12180.class_12181();
    }

    /**
     * Both debug strings are empty here, whereas the game reports chunk and entity stats.
     */
    public String method_3272() {
        return "";
    }

    public String method_3289() {
        return "";
    }
}
