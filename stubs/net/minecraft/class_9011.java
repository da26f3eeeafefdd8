// Stand-in for Minecraft's scoreboard entry (class_9011): only the members this mod calls.
package net.minecraft;

public record class_9011(String comp_2127, int comp_2128, class_2561 comp_2129, class_9022 comp_2130) {
    public boolean method_55385() {
        return comp_2127.startsWith("#");
    }

    public class_2561 method_55387() {
        return comp_2129 != null ? comp_2129 : class_2561.method_43470(comp_2127);
    }

    public class_5250 method_55386(class_9022 fallback) {
        return (comp_2130 != null ? comp_2130 : fallback).format(comp_2128);
    }
}
