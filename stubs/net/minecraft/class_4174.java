// Stand-in for Minecraft's food component (class_4174): only the members this mod calls.
package net.minecraft;

public record class_4174(int comp_2491, float comp_2492, boolean comp_2493) {
}
