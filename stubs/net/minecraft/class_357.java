// Stand-in for Minecraft's slider widget (class_357): only the members this mod calls.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;
    private boolean sliderFocused;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        int alpha = Math.round(field_22765 * 255.0F) << 24;
        // Plain fills here; Minecraft's slider draws its track and handle from GUI sprites.
        context.method_25294(x, y, x + w, y + h, alpha | 0x303030);
        context.method_73198(x, y, w, h, alpha | (method_25367() ? 0xFFFFFF : 0x000000));
        int handleX = x + (int) (field_22753 * (w - 8));
        context.method_25294(handleX, y, handleX + 8, y + h, alpha | (method_49606() ? 0xC0C0C0 : 0x909090));
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1772 != null && method_25369() != null) {
            context.method_27534(client.field_1772, method_25369(), x + w / 2, y + (h - 8) / 2,
                    alpha | (field_22763 ? 0xFFFFFF : 0xA0A0A0));
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        setValueFromMouse(click.comp_4798());
    }

    @Override
    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
        setValueFromMouse(click.comp_4798());
    }

    @Override
    public void method_25357(class_11909 click) {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1483() != null) method_25354(client.method_1483());
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        if (!focused) sliderFocused = false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.method_74229()) {
            sliderFocused = !sliderFocused;
            return true;
        }
        if (sliderFocused && (input.method_74232() || input.method_74233())) {
            setValue(field_22753 + (input.method_74232() ? -1.0 : 1.0) / (method_25368() - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }
}
