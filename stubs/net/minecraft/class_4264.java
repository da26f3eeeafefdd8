// Stand-in for Minecraft's pressable widget (class_4264): only the members this mod calls.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306(class_11907 input);

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        method_25306(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !field_22764 || !input.method_74229()) {
            return false;
        }
        method_25354(class_310.method_1551().method_1483());
        method_25306(input);
        return true;
    }

    /**
     * The button is drawn here as a flat filled rectangle with centred text, whereas Minecraft
     * draws its textured button sprites.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int fill = !field_22763 ? 0xFF2A2A2A : method_49606() || method_25370() ? 0xFF7A7A7A : 0xFF5A5A5A;
        context.method_25294(x, y, x + method_25368(), y + method_25364(), fill);
        class_327 font = class_310.method_1551().field_1772;
        int color = field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
        context.method_27534(font, method_25369(), x + method_25368() / 2, y + (method_25364() - 8) / 2, color);
    }
}
