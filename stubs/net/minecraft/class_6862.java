// Stand-in for Minecraft's tag key (class_6862): only the members this mod calls.
package net.minecraft;

public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
}
