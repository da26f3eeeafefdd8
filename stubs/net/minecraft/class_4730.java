// Stand-in for Minecraft's sprite identifier (class_4730): only the members this mod calls.
package net.minecraft;

public record class_4730(class_2960 atlas, class_2960 texture) {
}
