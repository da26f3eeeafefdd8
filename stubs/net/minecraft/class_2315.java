// Stand-in for Minecraft's dispenser block (class_2315): only the members this mod calls.
package net.minecraft;

public class class_2315 extends class_2248 {
}
