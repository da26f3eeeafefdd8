// Stand-in for Minecraft's render tick counter (class_9779): only the members this mod calls.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
