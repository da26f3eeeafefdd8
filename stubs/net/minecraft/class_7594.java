// Stand-in for Minecraft's chat message handler (class_7594): only the members this mod calls.
package net.minecraft;

public class class_7594 {
}
