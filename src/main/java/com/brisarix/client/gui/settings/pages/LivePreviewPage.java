/*
 * Base for settings pages that reserve an 84px pinned preview above the scrolling setting rows.
 * layout stores the text renderer and the pinned rect from the context, then delegates to rows,
 * which subclasses may override. renderPinned draws the frame, scales the fixed-size scene to fit
 * it and calls drawScene. layout must run before renderPinned, because it sets the fields that
 * renderPinned uses.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;

import net.minecraft.class_156;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** A page that pins its live preview above a scrolling body of settings rows. */
abstract class LivePreviewPage implements SettingsPage {
    private static final int PREVIEW_HEIGHT = 84;

    private final com.brisarix.client.core.module.Module module;
    private final int sceneWidth;
    private final int sceneHeight;

    protected final PreviewFrame frame = new PreviewFrame("Live Preview");
    protected class_327 textRenderer;
    private Rect previewBounds;

    LivePreviewPage(com.brisarix.client.core.module.Module module, int sceneWidth, int sceneHeight) {
        this.module = module;
        this.sceneWidth = sceneWidth;
        this.sceneHeight = sceneHeight;
    }

    @Override public int pinnedHeight(Rect area) { return PREVIEW_HEIGHT; }

    @Override public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();
        previewBounds = ctx.pinned();
        return rows(ctx, area, rowY);
    }

    /** Lay out the settings rows below the pinned preview. */
    int rows(SettingsPageContext ctx, Rect area, int rowY) {
        return ctx.layoutSettings(module.getSettings(), area, rowY, 8);
    }

    @Override public void renderPinned(class_332 g, Rect pinned, int mouseX, int mouseY, float delta) {
        // One timestamp is passed to both caption and drawScene so they agree within a frame.
        long now = class_156.method_658();
        caption(now);
        Rect stage = frame.draw(g, textRenderer, previewBounds);
        // The clip is the scaled scene centered in the stage: a 200x50 scene at scale 0.5 clips a
        // centered 100x25 box.
        float scale = PreviewFrame.fitScale(sceneWidth, sceneHeight, stage, 2);
        int w = Math.round(sceneWidth * scale);
        int h = Math.round(sceneHeight * scale);
        PreviewFrame.clip(g, new Rect(stage.x() + (stage.width() - w) / 2,
                stage.y() + (stage.height() - h) / 2, w, h));
        // The pushed matrix and the clip are popped in reverse order after drawScene; an
        // unbalanced pop would leak into later drawing.
        PreviewFrame.pushFit(g, stage, sceneWidth, sceneHeight, 2);
        drawScene(g, now);
        g.method_51448().popMatrix();
        g.method_44380();
    }

    /** Hook called with the current time before the preview frame is drawn. */
    void caption(long nowMs) {
    }

    /** Draw the preview scene in base coordinates (sceneWidth x sceneHeight). */
    abstract void drawScene(class_332 g, long nowMs);
}
