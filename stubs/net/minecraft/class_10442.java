// Stand-in for Minecraft's item model manager (class_10442): only the members this mod calls.
package net.minecraft;

// Items are blank placeholders: updating a render state does nothing.
public class class_10442 {
    public void method_65597(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
    }

    public void method_65598(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world,
            class_11566 holder, int seed) {
    }
}
