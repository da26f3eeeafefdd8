// Stand-in for Minecraft's held item context (class_11566): only the members this mod calls.
package net.minecraft;

public interface class_11566 {
}
