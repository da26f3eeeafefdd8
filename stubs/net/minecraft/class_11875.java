// Stand-in for Minecraft's draw context cursor (class_11875): only the members this mod calls.
package net.minecraft;

public class class_11875 {
}
