// Stand-in for Minecraft's signed chat message (class_7471): only the members this mod calls.
package net.minecraft;

public class class_7471 {
}
