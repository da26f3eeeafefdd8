// Stand-in for Minecraft's GUI element (class_364): only the members this mod calls.
package net.minecraft;

public interface class_364 {
}
