// Stand-in for Minecraft's debug entry for the player position (class_11621): only the members this mod calls.
package net.minecraft;

public class class_11621 {
}
