// Stand-in for Minecraft's character input (class_11905): only the members this mod calls.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
}
