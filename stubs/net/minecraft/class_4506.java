// Stand-in for Minecraft's stuck stingers feature renderer (class_4506): only the members this mod calls.
package net.minecraft;

public class class_4506 {
}
