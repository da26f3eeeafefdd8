/*
 * Sizes and draws a title and a subtitle as scaled, centered lines, both as an editor preview and,
 * through renderLive, for live titles. The bounds use the preview strings while editing and the
 * module's live title otherwise. baseWidth and effectiveScale are shared by the bounds methods and
 * renderAt, so the box and the drawing use the same numbers. The element counts as visible only
 * inside the editor; renderLive draws at coordinates and an alpha given by the caller, and does
 * nothing when the module is disabled, titles are disabled or there is no live title.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.TitleTweaksModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class TitleTweaksHudElement extends HudElement {
    private static final class_2561 PREVIEW_TITLE = class_2561.method_43470("Title Preview");
    private static final class_2561 PREVIEW_SUBTITLE = class_2561.method_43470("Subtitle Preview");
    private static final int VANILLA_TITLE_SCALE = 4;
    private static final int VANILLA_SUBTITLE_SCALE = 2;
    /**
     * Unscaled box height before effectiveScale; e.g. a scale of 0.5 gives 40.
     */
    private static final int BASE_HEIGHT = 80;
    private final TitleTweaksModule module;

    public TitleTweaksHudElement(TitleTweaksModule module) {
        super("title_tweaks", 0.5, 0.32);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        return module.isEnabled() && HudEditorScreen.isEditing();
    }

    private class_2561 titleForBounds(class_310 client) {
        return !HudEditorScreen.isEditing() && module.hasLiveTitle() ? module.getLiveTitle() : PREVIEW_TITLE;
    }

    private class_2561 subtitleForBounds(class_310 client) {
        if (!HudEditorScreen.isEditing() && module.hasLiveTitle()) return module.getLiveSubtitle();
        return PREVIEW_SUBTITLE;
    }

    private int baseWidth(class_310 client, class_2561 title, class_2561 subtitle) {
        int titleWidth = title == null ? 0 : client.field_1772.method_27525(title) * VANILLA_TITLE_SCALE;
        int subtitleWidth = subtitle == null ? 0 : client.field_1772.method_27525(subtitle) * VANILLA_SUBTITLE_SCALE;
        // The title counts at 4x and the subtitle at 2x, plus an 8-pixel margin, and never less
        // than 40; e.g. widths 50 and 70 give max(200, 140) + 8 = 208.
        return Math.max(40, Math.max(titleWidth, subtitleWidth) + 8);
    }

    private float effectiveScale(class_310 client, int width) {
        float scale = module.getTitleScale();
        if (module.isAutomaticTitleScaling()) {
            // With automatic scaling, the space allowed is the screen width minus 20, but at least
            // 40; the scale is reduced only when width times scale exceeds it.
            int available = Math.max(40, client.method_22683().method_4486() - 20);
            if (width * scale > available) {
                scale *= available / (float) width;
            }
        }
        // The 0.05 floor keeps the scale from reaching zero or going negative.
        return Math.max(0.05f, scale);
    }

    @Override
    public int getWidth(class_310 client) {
        int width = baseWidth(client, titleForBounds(client), subtitleForBounds(client));
        // Uses the same minimums as renderAt (40 wide, 20 high), so the bounds match the drawn
        // box.
        return Math.max(40, (int) Math.ceil(width * effectiveScale(client, width)));
    }

    @Override
    public int getHeight(class_310 client) {
        int width = baseWidth(client, titleForBounds(client), subtitleForBounds(client));
        return Math.max(20, (int) Math.ceil(BASE_HEIGHT * effectiveScale(client, width)));
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        // Outside the editor nothing is drawn here; live titles are drawn only through renderLive.
        if (!HudEditorScreen.isEditing()) return;
        renderAt(context, client, x, y, PREVIEW_TITLE, PREVIEW_SUBTITLE, 255);
    }

    public void renderLive(class_332 context, class_310 client, int x, int y, int vanillaAlpha) {
        if (!module.isEnabled() || module.isDisableTitles() || !module.hasLiveTitle()) return;
        renderAt(context, client, x, y, module.getLiveTitle(), module.getLiveSubtitle(), vanillaAlpha);
    }

    private void renderAt(class_332 context, class_310 client, int x, int y, class_2561 title, class_2561 subtitle, int vanillaAlpha) {
        int width = baseWidth(client, title, subtitle);
        float titleScale = effectiveScale(client, width);
        int localWidth = Math.max(40, (int) Math.ceil(width * titleScale));
        int localHeight = Math.max(20, (int) Math.ceil(BASE_HEIGHT * titleScale));
        // Opacity scales the caller's alpha and is clamped to 0..255; e.g. 200 times 0.5 gives
        // 100, and a result of 0 returns before any matrix is pushed.
        int alpha = Math.max(0, Math.min(255, Math.round(vanillaAlpha * module.getTitleOpacity())));
        if (alpha <= 0) return;

        context.method_51448().pushMatrix();
        // The origin moves to the box center before scaling, so lines drawn at minus half their
        // width end up centered.
        context.method_51448().translate(x + localWidth / 2f, y + localHeight / 2f);
        context.method_51448().scale(titleScale, titleScale);
        // Alpha goes in the top byte over white; e.g. alpha 100 gives 0x64FFFFFF.
        int color = (alpha << 24) | 0xFFFFFF;

        if (title != null) {
            // Nested push and pop keep the 4x title scale from carrying over into the subtitle.
            context.method_51448().pushMatrix();
            context.method_51448().scale(VANILLA_TITLE_SCALE, VANILLA_TITLE_SCALE);
            // y = -10 in 4x space puts the title above the center, and the subtitle's y = 5 in 2x
            // space puts it below.
            drawLine(context, client, title, -client.field_1772.method_27525(title) / 2, -10,
                    client.field_1772.method_27525(title), color);
            context.method_51448().popMatrix();
        }
        if (subtitle != null) {
            context.method_51448().pushMatrix();
            context.method_51448().scale(VANILLA_SUBTITLE_SCALE, VANILLA_SUBTITLE_SCALE);
            drawLine(context, client, subtitle, -client.field_1772.method_27525(subtitle) / 2, 5,
                    client.field_1772.method_27525(subtitle), color);
            context.method_51448().popMatrix();
        }
        context.method_51448().popMatrix();
    }

    private void drawLine(class_332 context, class_310 client, class_2561 text, int x, int y, int width, int color) {
        // With shadow removal on, the text is drawn through method_51439 with a final false;
        // otherwise it is drawn through method_60649, which also receives the text width.
        if (module.isRemoveTextShadow()) {
            context.method_51439(client.field_1772, text, x, y, color, false);
        } else {
            context.method_60649(client.field_1772, text, x, y, width, color);
        }
    }
}
