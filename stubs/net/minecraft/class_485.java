// Stand-in for Minecraft's status effects display (class_485): only the members this mod calls.
package net.minecraft;

public class class_485 {
}
