// Stand-in for Minecraft's clickable widget (class_339): only the members this mod calls.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected float field_22765 = 1.0F;
    private boolean focused;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = context.method_58135(mouseX, mouseY) && mouseX >= x && mouseY >= y
                && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
        class_310 client = class_310.method_1551();
        // Shows the tooltip at once and only while hovered, wrapped at 170 pixels; Minecraft's
        // widget routes it through a tooltip state that also shows it on keyboard focus and can
        // hold it back by a delay.
        if (field_22762 && tooltip != null && client != null && client.field_1772 != null) {
            context.method_51447(client.field_1772, client.field_1772.method_1728(tooltip.content(), 170), mouseX, mouseY);
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    /**
     * Adds nothing here; Minecraft's widget adds its title and, when active, a focused or hovered
     * usage hint.
     */
    protected void method_37021(class_6382 builder) {
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_53533(int height) {
        this.field_22759 = height;
    }

    public int method_55442() {
        return x + field_22758;
    }

    public int method_55443() {
        return y + field_22759;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public void method_25350(float alpha) {
        this.field_22765 = alpha;
    }

    public boolean method_49606() {
        return field_22762;
    }

    public boolean method_25367() {
        return field_22762 || focused;
    }

    public boolean method_37303() {
        return field_22764 && field_22763;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25405(double mouseX, double mouseY) {
        return method_37303() && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!method_37303() || click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1483() != null) method_25354(client.method_1483());
        method_25348(click, doubled);
        return true;
    }

    public boolean method_25406(class_11909 click) {
        if (click.method_74245() != 0) return false;
        method_25357(click);
        return true;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (click.method_74245() != 0) return false;
        method_25349(click, deltaX, deltaY);
        return true;
    }

    public void method_25348(class_11909 click, boolean doubled) {
    }

    public void method_25357(class_11909 click) {
    }

    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25404(class_11908 input) {
        return false;
    }

    public boolean method_16803(class_11908 input) {
        return false;
    }

    public boolean method_25400(class_11905 input) {
        return false;
    }

    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    /**
     * Always null here, so keyboard navigation never lands on the widget; Minecraft's widget
     * returns a path to itself when it is active and not already focused.
     */
    public class_8016 method_48205(class_8023 navigation) {
        return null;
    }
}
