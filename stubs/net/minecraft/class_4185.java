// Stand-in for Minecraft's button widget (class_4185): only the members this mod calls.
package net.minecraft;

public class class_4185 extends class_4264 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void method_25306(class_11907 input) {
        onPress.onPress(this);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }
}
