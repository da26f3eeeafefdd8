// Stand-in for Minecraft's chat HUD (class_338): only the members this mod calls.
package net.minecraft;

public class class_338 {
}
