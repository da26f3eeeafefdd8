// Stand-in for Minecraft's debug HUD entry (class_11632): only the members this mod calls.
package net.minecraft;

public interface class_11632 {
    void method_72751(class_11630 lines, class_1937 world, class_2818 clientChunk, class_2818 chunk);
}
