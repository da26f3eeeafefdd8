// Stand-in for Minecraft's sprite provider (class_4002): only the members this mod calls.
package net.minecraft;

public interface class_4002 {
}
