// Stand-in for Minecraft's particle texture sheet (class_3999): only the members this mod calls.
package net.minecraft;

public class class_3999 {
}
