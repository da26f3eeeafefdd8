// Stand-in for Minecraft's screen (class_437): only the members this mod calls.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import com.brisarix.client.mixin.ScreenAccessor;
import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068, ScreenAccessor {
    protected final class_2561 field_22785;
    protected final class_310 field_22787;
    protected final class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> field_22786 = new ArrayList<>();
    private final List<class_4068> field_33816 = new ArrayList<>();
    private final List<class_6379> field_33815 = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
        this.field_22787 = class_310.method_1551();
        this.field_22793 = field_22787 == null ? null : field_22787.field_1772;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public final void method_25423(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        ScreenEvents.clearScreen(this);
        if (!initialized) {
            method_25426();
        } else {
            method_48640();
        }
        initialized = true;
        ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, width, height);
    }

    public void method_25410(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        ScreenEvents.clearScreen(this);
        method_41843();
        ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, width, height);
    }

    protected void method_48640() {
        method_41843();
    }

    protected void method_41843() {
        method_37067();
        method_48267();
        method_25426();
    }

    protected void method_25426() {
    }

    protected void method_37067() {
        field_22786.clear();
        field_33816.clear();
        field_33815.clear();
    }

    public void method_25432() {
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_71048();
        method_25420(context, mouseX, mouseY, delta);
        ScreenEvents.afterBackground(this).invoker().afterBackground(this, context, mouseX, mouseY, delta);
        context.method_71048();
        method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(field_33816)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
        } else {
            method_57728(context, delta);
        }
    }

    // The menu panorama is not rendered: a flat dark backdrop stands in for it.
    protected void method_57728(class_332 context, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF202028);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        field_33816.add(child);
        return method_25429(child);
    }

    protected <T extends class_4068> T method_37060(T drawable) {
        field_33816.add(drawable);
        return drawable;
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        field_22786.add(child);
        field_33815.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) field_33816.remove(drawable);
        if (child instanceof class_6379 selectable) field_33815.remove(selectable);
        field_22786.remove(child);
        if (focused == child) focused = null;
    }

    public List<? extends class_364> method_25396() {
        return field_22786;
    }

    @Override
    public <T extends class_364 & class_4068 & class_6379> T brisarix$addDrawableChild(T child) {
        return method_37063(child);
    }

    @Override
    public List<class_4068> brisarix$drawables() {
        return field_33816;
    }

    public class_364 method_25399() {
        return focused;
    }

    /**
     * Only class_339 elements are told they gained or lost focus here, whereas Minecraft tells any
     * element.
     */
    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused instanceof class_339 old) old.method_25365(false);
        focused = element;
        if (element instanceof class_339 now) now.method_25365(true);
    }

    public void method_48267() {
        method_25395(null);
    }

    public boolean method_25397() {
        return dragging;
    }

    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Only children that are class_339 are offered the click here, whereas Minecraft's screens
     * offer it to every child element.
     */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(field_22786)) {
            if (child instanceof class_339 widget && widget.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0 && method_25397()) {
            method_25398(false);
            if (focused instanceof class_339 widget) return widget.method_25406(click);
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (focused instanceof class_339 widget && method_25397() && click.method_74245() == 0) {
            return widget.method_25403(click, deltaX, deltaY);
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(field_22786)) {
            if (child instanceof class_339 widget && widget.method_25405(mouseX, mouseY)
                    && widget.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Tab and arrow keys do not move focus between widgets here, unlike Minecraft's screens, which
     * navigate with them.
     */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused instanceof class_339 widget && widget.method_25404(input);
    }

    public boolean method_16803(class_11908 input) {
        return focused instanceof class_339 widget && widget.method_16803(input);
    }

    public boolean method_25400(class_11905 input) {
        return focused instanceof class_339 widget && widget.method_25400(input);
    }
}
