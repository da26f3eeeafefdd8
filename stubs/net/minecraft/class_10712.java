// Stand-in for Minecraft's tooltip display component (class_10712): only the members this mod calls.
package net.minecraft;

public class class_10712 {
}
