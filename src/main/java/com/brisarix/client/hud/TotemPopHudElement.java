/*
 * Draws a totem icon with an optional shake-and-burst pop animation and an optional
 * remaining-count number beside, above, below or over it. getWidth, getHeight and render each pass
 * the same module settings and measured text size to layout, so the bounds the element reports
 * match what render draws. The animation is driven by a 0..1 progress value: the burst and flash
 * outline are drawn first, then the icon is scaled about its center on top. While the HUD editor
 * screen is open, a fixed preview frame replaces the live animation. renderPreview lets a caller
 * supply progress and count directly.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.TotemPopCounterModule;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class TotemPopHudElement extends HudElement {
    private static final int ICON_LEFT = 2;
    private static final int ICON_TOP = 2;
    private static final int ICON_SIZE = 16;
    private static final int ICON_CENTER = ICON_LEFT + ICON_SIZE / 2;
    /**
     * The icon sits 2 pixels in from each edge of a 20-pixel square box, so its center is at 10;
     * fillClipped keeps every burst and outline rectangle inside this box.
     */
    private static final int ICON_BOUNDS = ICON_SIZE + ICON_LEFT * 2;
    private static final int TEXT_GAP = 2;
    private static final int BURST_RED = 0xFFE62E3F;
    private static final int BURST_WHITE = 0xFFFFFFFF;
    private final TotemPopCounterModule module;
    private final class_1799 totem = new class_1799(class_1802.field_8288);

    public TotemPopHudElement(TotemPopCounterModule module) {
        super("totem_pop_counter", 0.02, 0.18);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        // The element takes no space when neither the indicator nor the counter is enabled, even
        // if the module itself is on.
        return module.isEnabled() && (module.isShowIndicator() || module.isShowSelfCounter());
    }

    @Override
    public int getWidth(class_310 client) {
        String label = module.getCounterPosition();
        boolean showCounter = module.isShowSelfCounter();
        // The width depends on the digits of the current remaining count, so the element grows,
        // for example, from one digit to two.
        int textWidth = counterWidth(client);
        return layout(label, showCounter, textWidth, client.field_1772.field_2000).width;
    }

    @Override
    public int getHeight(class_310 client) {
        String label = module.getCounterPosition();
        boolean showCounter = module.isShowSelfCounter();
        int textWidth = counterWidth(client);
        return layout(label, showCounter, textWidth, client.field_1772.field_2000).height;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        boolean preview = isEditorPreview(client);
        String label = module.getCounterPosition();
        boolean showCounter = module.isShowSelfCounter();
        int textWidth = counterWidth(client);
        CounterLayout layout = layout(label, showCounter, textWidth, client.field_1772.field_2000);
        int iconX = x + layout.iconX();
        int iconY = y + layout.iconY();

        // The live animation runs only outside the editor; in the editor an enabled indicator
        // shows a frozen frame so its look can be judged while positioning.
        if (module.isShowIndicator() && !preview) {
            if (module.isIndicatorActive()) {
                // Elapsed time over duration, clamped to 0..1; for example 150 ms into a 600 ms
                // animation gives 0.25.
                float progress = clamp((float) module.getIndicatorElapsedMillis() / module.getAnimationDurationMillis());
                renderPopAnimation(context, iconX, iconY, progress);
            } else {
                // The offset of 2 matches ICON_LEFT and ICON_TOP, so the idle icon lines up with
                // the animated one.
                context.method_51427(totem, iconX + 2, iconY + 2);
            }
        } else if (module.isShowIndicator()) {
            renderIndicatorPreview(context, iconX, iconY);
        } else {
            context.method_51427(totem, iconX + 2, iconY + 2);
        }

        if (module.isShowSelfCounter()) {
            String value = Integer.toString(module.getRemainingTotems());
            int counterX = x + layout.textX();
            int counterY = y + layout.textY();
            context.method_27535(client.field_1772, class_2561.method_43470(value), counterX, counterY, module.getLocalCounterColor());
        }
    }

    private void renderIndicatorPreview(class_332 context, int iconX, int iconY) {
        // A fixed progress of 0.55 and intensity of 0.8 give a mid-fade burst and, because 0.55 is
        // not above 0.55, a red outline at alpha about 130.
        renderBurst(context, 0.55F, 0.8F, iconX, iconY, 0, 0);
        renderFlashOutline(context, 0.55F, 0.8F, iconX, iconY, 0, 0);
        context.method_51427(totem, iconX + 2, iconY + 2);
    }

    /**
     * The width of "0" stands in for the count text here, while renderPreview measures the actual
     * count string.
     */
    public CounterLayout previewLayout(class_327 textRenderer) {
        return layout(
                module.getCounterPosition(),
                module.isShowSelfCounter(),
                textRenderer.method_1727("0"),
                textRenderer.field_2000
        );
    }

    /**
     * At progress 1 or above, or with the indicator off, only the static icon is drawn; the
     * counter color comes from counterColorFor with the caller's flash state.
     */
    public void renderPreview(class_332 context, class_327 textRenderer, int x, int y, float progress, int count, boolean flashOn) {
        String value = Integer.toString(count);
        CounterLayout layout = layout(module.getCounterPosition(), module.isShowSelfCounter(), textRenderer.method_1727(value), textRenderer.field_2000);
        int iconX = x + layout.iconX();
        int iconY = y + layout.iconY();

        if (module.isShowIndicator() && progress < 1.0F) {
            renderPopAnimation(context, iconX, iconY, progress);
        } else {
            context.method_51427(totem, iconX + 2, iconY + 2);
        }

        if (module.isShowSelfCounter()) {
            context.method_25303(textRenderer, value, x + layout.textX(), y + layout.textY(), module.counterColorFor(count, flashOn));
        }
    }

    private void renderPopAnimation(class_332 context, int iconX, int iconY, float progress) {
        float intensity = (float) module.getAnimationIntensity();
        float popSize = (float) module.getPopAnimationSize();
        // The jolt phase covers the first 22% of progress: at progress 0.11, easeOut(0.5) is 0.75,
        // so jolt is 0.25, and it reaches 0 at 0.22.
        float jolt = 1.0F - easeOut(clamp(progress / 0.22F));
        // After the jolt, recover fades from 1 to 0 over the remaining 78%, damping the sine
        // wobble in scale.
        float recover = progress > 0.22F ? 1.0F - clamp((progress - 0.22F) / 0.78F) : 0.0F;
        float growth = Math.min(0.6F, 0.45F * intensity * popSize);
        // With intensity and pop size of 1, growth is 0.45, so at progress 0.11 the scale is 1 +
        // 0.45 × 0.25 = 1.1125; growth is capped at 0.6.
        float scale = 1.0F + growth * jolt + 0.09F * intensity * (float) Math.sin((progress - 0.22F) * Math.PI * 3.0) * recover;
        float shakeX = (float) Math.sin(progress * Math.PI * 28.0) * jolt * intensity * 1.25F;
        float shakeY = (float) Math.sin(progress * Math.PI * 14.0) * jolt * intensity * 0.8F;
        int offsetX = Math.round(shakeX);
        int offsetY = Math.round(shakeY);

        if (module.isShowPopBurst()) {
            renderBurst(context, progress, intensity, iconX, iconY, offsetX, offsetY);
        }
        if (jolt > 0.0F) {
            renderFlashOutline(context, jolt, intensity, iconX, iconY, offsetX, offsetY);
        }

        // Translating to the shaken center, scaling, then translating back scales the icon about
        // its own center rather than its top-left corner.
        context.method_51448().pushMatrix();
        context.method_51448().translate(iconX + ICON_CENTER + offsetX, iconY + ICON_CENTER + offsetY);
        context.method_51448().scale(scale, scale);
        context.method_51448().translate(-(iconX + ICON_CENTER), -(iconY + ICON_CENTER));
        context.method_51427(totem, iconX + ICON_LEFT, iconY + ICON_TOP);
        context.method_51448().popMatrix();
    }

    private void renderBurst(class_332 context, float progress, float intensity, int iconX, int iconY, int offsetX, int offsetY) {
        float fadeStart = 0.9F;
        float burstProgress = clamp(progress / fadeStart);
        float alphaF = 1.0F - burstProgress;
        // The burst fades to zero by progress 0.9; at intensity 1 and progress 0.45, burstProgress
        // is 0.5, the radius is 8.5 and the alpha is 115.
        float radius = 4.0F + burstProgress * (5.0F + intensity * 4.0F);
        int alpha = Math.round(230.0F * alphaF);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            int px = Math.round(iconX + ICON_CENTER + offsetX + (float) Math.cos(angle) * radius);
            int py = Math.round(iconY + ICON_CENTER + offsetY + (float) Math.sin(angle) * radius);
            int length = Math.max(1, Math.round((1.0F + alphaF * 2.0F) * intensity));
            int color = withAlpha(i % 2 == 0 ? BURST_RED : BURST_WHITE, alpha);
            // Ticks nearer the horizontal axis are drawn as horizontal dashes and the others as
            // vertical ones, so each of the eight ticks points outward.
            if (Math.abs(Math.cos(angle)) >= Math.abs(Math.sin(angle))) {
                fillClipped(context, px - length / 2, py, px + (length + 1) / 2, py + 1, color, iconX, iconY);
            } else {
                fillClipped(context, px, py - length / 2, px + 1, py + (length + 1) / 2, color, iconX, iconY);
            }
        }
    }

    private void renderFlashOutline(class_332 context, float jolt, float intensity, int iconX, int iconY, int offsetX, int offsetY) {
        // The outline is white while jolt is above 0.55 and red after that, and fades with jolt.
        int a = Math.round(255.0F * clamp(jolt * (0.65F + intensity * 0.35F)));
        int color = withAlpha(jolt > 0.55F ? BURST_WHITE : BURST_RED, a);
        int left = iconX + ICON_LEFT - 1 + offsetX;
        int top = iconY + ICON_TOP - 1 + offsetY;
        int right = iconX + ICON_LEFT + ICON_SIZE + offsetX;
        int bottom = iconY + ICON_TOP + ICON_SIZE + offsetY;
        fillClipped(context, left, top, right + 1, top + 1, color, iconX, iconY);
        fillClipped(context, left, bottom, right + 1, bottom + 1, color, iconX, iconY);
        fillClipped(context, left, top, left + 1, bottom + 1, color, iconX, iconY);
        fillClipped(context, right, top, right + 1, bottom + 1, color, iconX, iconY);
    }

    private static void fillClipped(class_332 context, int left, int top, int right, int bottom, int color, int clipLeft, int clipTop) {
        // Each edge is clamped into the 20-pixel icon box; a rectangle that collapses to zero
        // width or height is skipped.
        int x1 = Math.max(clipLeft, Math.min(clipLeft + ICON_BOUNDS, left));
        int y1 = Math.max(clipTop, Math.min(clipTop + ICON_BOUNDS, top));
        int x2 = Math.max(clipLeft, Math.min(clipLeft + ICON_BOUNDS, right));
        int y2 = Math.max(clipTop, Math.min(clipTop + ICON_BOUNDS, bottom));
        if (x2 > x1 && y2 > y1) {
            context.method_25294(x1, y1, x2, y2, color);
        }
    }

    private static int withAlpha(int color, int alpha) {
        // The top byte is replaced by the clamped alpha: withAlpha(0xFFE62E3F, 115) gives
        // 0x73E62E3F.
        return Math.max(0, Math.min(255, alpha)) << 24 | (color & 0x00FFFFFF);
    }

    private static float easeOut(float value) {
        float clamped = clamp(value);
        // Quadratic ease-out: an input of 0.5 gives 0.75.
        return 1.0F - (1.0F - clamped) * (1.0F - clamped);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private int counterWidth(class_310 client) {
        return client.field_1772.method_1727(Integer.toString(module.getRemainingTotems()));
    }

    public record CounterLayout(int iconX, int iconY, int textX, int textY, int width, int height) {
    }

    /**
     * With the counter hidden, only the 20×20 icon box is used; for "Left" with text 12 wide and 9
     * high, the icon moves to x 14, the text sits at y 5 and the width is 34.
     */
    public static CounterLayout layout(String position, boolean showCounter, int textWidth, int textHeight) {
        if (!showCounter) {
            return new CounterLayout(0, 0, 0, 0, ICON_BOUNDS, ICON_BOUNDS);
        }
        return switch (position) {
            case "Left" -> {
                int iconX = textWidth + TEXT_GAP;
                yield new CounterLayout(iconX, 0, 0, (ICON_BOUNDS - textHeight) / 2, iconX + ICON_BOUNDS, ICON_BOUNDS);
            }
            case "Right" -> {
                int textX = ICON_BOUNDS + TEXT_GAP;
                yield new CounterLayout(0, 0, textX, (ICON_BOUNDS - textHeight) / 2, textX + textWidth, ICON_BOUNDS);
            }
            case "Above" -> {
                // Above and below center the narrower of the text or the icon: text 30 wide puts
                // the icon at x 5 and the text at x 0, with width 30.
                int iconX = Math.max(0, (textWidth - ICON_BOUNDS) / 2);
                int height = textHeight + TEXT_GAP + ICON_BOUNDS;
                yield new CounterLayout(iconX, textHeight + TEXT_GAP, Math.max(0, (ICON_BOUNDS - textWidth) / 2), 0, Math.max(ICON_BOUNDS, textWidth), height);
            }
            case "Below" -> {
                int iconX = Math.max(0, (textWidth - ICON_BOUNDS) / 2);
                int height = ICON_BOUNDS + TEXT_GAP + textHeight;
                yield new CounterLayout(iconX, 0, Math.max(0, (ICON_BOUNDS - textWidth) / 2), ICON_BOUNDS + TEXT_GAP, Math.max(ICON_BOUNDS, textWidth), height);
            }
            // Any other position value centers the count over the icon, for example text 6 wide at
            // x 7.
            default -> new CounterLayout(0, 0, (ICON_BOUNDS - textWidth) / 2, (ICON_BOUNDS - textHeight) / 2, ICON_BOUNDS, ICON_BOUNDS);
        };
    }

    private boolean isEditorPreview(class_310 client) {
        return client.field_1755 instanceof HudEditorScreen;
    }
}
