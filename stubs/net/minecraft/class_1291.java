// Stand-in for Minecraft's status effect (class_1291): only the members this mod calls.
package net.minecraft;

public class class_1291 {
    private final String name;
    private final int color;

    public class_1291(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public int method_5556() {
        return color;
    }

    public class_2561 method_5560() {
        return class_2561.method_43470(name);
    }

    @Override
    public String toString() {
        return "StatusEffect{" + name + "}";
    }
}
