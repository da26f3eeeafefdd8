// Stand-in for Minecraft's object allocator (class_9922): only the members this mod calls.
package net.minecraft;

public interface class_9922 {
}
