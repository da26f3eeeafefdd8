// Stand-in for Minecraft's held item renderer (class_759): only the members this mod calls.
package net.minecraft;

public class class_759 {
}
