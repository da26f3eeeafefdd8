// Stand-in for Minecraft's entity hitbox debug renderer (class_12155): only the members this mod calls.
package net.minecraft;

public class class_12155 {
}
