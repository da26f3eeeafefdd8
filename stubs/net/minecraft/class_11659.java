// Stand-in for Minecraft's ordered render command queue (class_11659): only the members this mod calls.
package net.minecraft;

public interface class_11659 {
    class_11659 method_73529(int order);

    void method_73483(class_4587 matrices, class_1921 layer, class_11660 renderer);

    void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite,
            boolean sheeted, boolean glint, int tint, Object crumbling, int outlineColor);

    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }
}
