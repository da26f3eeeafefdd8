// Stand-in for Minecraft's score number format (class_9022): only the members this mod calls.
package net.minecraft;

public interface class_9022 {
    class_5250 format(int number);
}
