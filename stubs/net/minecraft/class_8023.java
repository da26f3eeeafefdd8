// Stand-in for Minecraft's GUI navigation (class_8023): only the members this mod calls.
package net.minecraft;

public interface class_8023 {
}
