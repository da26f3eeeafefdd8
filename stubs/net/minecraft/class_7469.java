// Stand-in for Minecraft's message signature (class_7469): only the members this mod calls.
package net.minecraft;

public class class_7469 {
}
