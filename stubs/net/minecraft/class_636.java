// Stand-in for Minecraft's client interaction manager (class_636): only the members this mod calls.
package net.minecraft;

public class class_636 {
}
