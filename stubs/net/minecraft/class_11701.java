// Stand-in for Minecraft's sprite holder (class_11701): only the members this mod calls.
package net.minecraft;

public interface class_11701 {
    class_1058 method_73030(class_4730 id);
}
