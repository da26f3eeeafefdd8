// Stand-in for Minecraft's piercing weapon component (class_12125): only the members this mod calls.
package net.minecraft;

public class class_12125 {
}
