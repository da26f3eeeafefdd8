// Stand-in for Minecraft's render dispatcher (class_11684): only the members this mod calls.
package net.minecraft;

// Submissions to its queue are dropped: nothing is drawn.
public class class_11684 {
    private final class_11659 queue = new class_11659() {
        @Override
        public class_11659 method_73529(int order) {
            return this;
        }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, class_11659.class_11660 renderer) {
        }

        @Override
        public void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay,
                class_1058 sprite, boolean sheeted, boolean glint, int tint, Object crumbling, int outlineColor) {
        }
    };

    public class_11659 method_73003() {
        return queue;
    }

    public void method_73002() {
    }
}
