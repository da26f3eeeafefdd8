/*
 * A HUD text element with its own string, color and position, drawn with the client's font. It is
 * visible only while both its own enabled flag and the parent flag set through setParentEnabled
 * are true. The parent module is only reported through getModule. With chroma on, the color cycles
 * through hues every three seconds from the system clock instead of using the stored color.
 */
package com.brisarix.client.hud;

import java.awt.Color;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A single instance of the customizable text HUD element.
 *
 * <p>Each instance has its own content, color and position.
 */
public class CustomTextInstance extends HudElement {
    private static final double CHROMA_CYCLE_MILLIS = 3000.0;

    private String text;
    private int color;
    private boolean chroma;
    private boolean enabled = true;
    private boolean parentEnabled = true;
    private com.brisarix.client.core.module.Module parentModule;

    public CustomTextInstance(String id, double defaultNormalizedX, double defaultNormalizedY, String text, int color) {
        super(id, defaultNormalizedX, defaultNormalizedY);
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isChroma() {
        return chroma;
    }

    public void setChroma(boolean chroma) {
        this.chroma = chroma;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setParentEnabled(boolean parentEnabled) {
        this.parentEnabled = parentEnabled;
    }

    public void setParentModule(com.brisarix.client.core.module.Module parentModule) {
        this.parentModule = parentModule;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return parentModule;
    }

    @Override
    public boolean isVisible() {
        return parentEnabled && enabled;
    }

    /**
     * The rendered content. An empty instance still draws a blank placeholder
     * character so it keeps a width.
     */
    private String displayText() {
        // getWidth and render both go through this method, so the measured width always matches
        // the drawn content.
        return text.isEmpty() ? " " : text;
    }

    @Override
    public int getWidth(class_310 client) {
        return client.field_1772.method_1727(displayText());
    }

    @Override
    public int getHeight(class_310 client) {
        return client.field_1772.field_2000;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        context.method_27535(client.field_1772, class_2561.method_43470(displayText()), x, y, displayColor());
    }

    /** The color the text is drawn in, honoring chroma. */
    public int displayColor() {
        return chroma ? chromaColor() : color;
    }

    private int chromaColor() {
        // The clock position within the 3000 ms cycle becomes a hue fraction; 1500 ms into a cycle
        // gives 0.5.
        double hue = (System.currentTimeMillis() % (long) CHROMA_CYCLE_MILLIS) / CHROMA_CYCLE_MILLIS;
        int rgb = Color.HSBtoRGB((float) hue, 0.85F, 1.0F);
        // HSBtoRGB fills the top byte itself, so it is masked off and replaced with full opacity.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
