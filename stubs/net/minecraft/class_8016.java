// Stand-in for Minecraft's GUI navigation path (class_8016): only the members this mod calls.
package net.minecraft;

public interface class_8016 {
}
