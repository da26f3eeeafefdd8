// Stand-in for Minecraft's text content (class_7417): only the members this mod calls.
package net.minecraft;

public interface class_7417 {
}
