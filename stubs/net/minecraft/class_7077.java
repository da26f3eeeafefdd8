// Stand-in for Minecraft's pressable text widget (class_7077): only the members this mod calls.
package net.minecraft;

public class class_7077 extends class_4185 {
    public class_7077(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, width, height, message, onPress);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int color = method_49606() ? 0xFFFFFF55 : 0xFFFFFFFF;
        context.method_27535(class_310.method_1551().field_1772, method_25369(), method_46426(), method_46427(), color);
    }
}
