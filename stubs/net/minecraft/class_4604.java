// Stand-in for Minecraft's frustum (class_4604): only the members this mod calls.
package net.minecraft;

public class class_4604 {
}
