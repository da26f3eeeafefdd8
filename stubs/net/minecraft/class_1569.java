// Stand-in for Minecraft's hostile-mob marker (class_1569): only the members this mod calls.
package net.minecraft;

public interface class_1569 {
}
