// Stand-in for Minecraft's synchronous resource reloader (class_4013): only the members this mod calls.
package net.minecraft;

@FunctionalInterface
public interface class_4013 {
    void method_14491(class_3300 manager);
}
