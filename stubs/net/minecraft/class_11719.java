// Stand-in for Minecraft's style sprite source (class_11719): only the members this mod calls.
package net.minecraft;

public interface class_11719 {
    record class_11721(class_2960 id) implements class_11719 {
    }
}
