// Stand-in for Minecraft's model and texture (class_10693): only the members this mod calls.
package net.minecraft;

public record class_10693<T>(T model, class_2960 texture) {
}
