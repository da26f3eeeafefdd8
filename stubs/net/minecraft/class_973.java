// Stand-in for Minecraft's stuck arrows feature renderer (class_973): only the members this mod calls.
package net.minecraft;

public class class_973 {
}
