// Stand-in for Minecraft's GUI draw context (class_332): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.ContainerScaleCursorAccessor;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Paints fills, gradients, outlines and text into an ARGB image; textures and sprites are a flat
// translucent grey box, items and entities draw nothing.
public class class_332 implements ContainerScaleCursorAccessor {
    private static final int PLACEHOLDER = 0x40808080;
    private final class_310 client;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(32);
    public final class_8214 field_44659 = new class_8214();
    public final class_11246 field_59826;
    private class_11875 field_62463;
    private final List<String> drawnText = new ArrayList<>();

    public class_332(class_310 client, int width, int height) {
        this(client, new class_11246(), canvas(width, height));
    }

    public class_332(class_310 client, class_11246 state, int mouseX, int mouseY) {
        this(client, state, canvas(client.method_22683().method_4486(), client.method_22683().method_4502()));
    }

    private class_332(class_310 client, class_11246 state, BufferedImage image) {
        this.client = client;
        // The render state is only held, never filled: each draw call paints straight into the
        // image, while Minecraft's draw context records elements into that state to render later.
        this.field_59826 = state;
        this.image = image;
        this.graphics = image.createGraphics();
        this.graphics.setComposite(AlphaComposite.SrcOver);
    }

    private static BufferedImage canvas(int width, int height) {
        return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }

    // For tests and tries: every string painted, in order.
    public List<String> drawnText() {
        return drawnText;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public int method_51421() {
        return image.getWidth();
    }

    public int method_51443() {
        return image.getHeight();
    }

    public void method_71048() {
    }

    @Override
    public class_11875 brisarix$getCursor() {
        return field_62463;
    }

    public void method_74037(class_11875 cursor) {
        this.field_62463 = cursor;
    }

    private Graphics2D begin() {
        Matrix3x2f m = matrices;
        graphics.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        Rectangle clip = field_44659.peekRect();
        if (clip == null) {
            graphics.setClip(null);
        } else {
            AffineTransform t = graphics.getTransform();
            graphics.setTransform(new AffineTransform());
            graphics.setClip(clip);
            graphics.setTransform(t);
        }
        return graphics;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if ((color >>> 24) == 0) return;
        Graphics2D g = begin();
        g.setColor(new Color(color, true));
        g.fill(new Rectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        Graphics2D g = begin();
        g.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g.fill(new Rectangle(x1, y1, x2 - x1, y2 - y1));
        g.setPaint(null);
    }

    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle2D box = new AffineTransform(matrices.m00(), matrices.m01(), matrices.m10(), matrices.m11(), matrices.m20(), matrices.m21())
                .createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds2D();
        int left = (int) Math.floor(box.getMinX());
        int top = (int) Math.floor(box.getMinY());
        field_44659.push(new Rectangle(left, top, (int) Math.ceil(box.getMaxX()) - left, (int) Math.ceil(box.getMaxY()) - top));
    }

    public void method_44380() {
        field_44659.pop();
    }

    public boolean method_58135(int x, int y) {
        Rectangle clip = field_44659.peekRect();
        return clip == null || clip.contains(x, y);
    }

    private void text(class_327 renderer, List<class_327.Run> runs, int x, int y, int color, boolean shadow) {
        if (renderer == null) return;
        drawnText.add(class_327.plain(runs));
        renderer.paint(begin(), runs, x, y, color, shadow);
    }

    private static List<class_327.Run> plainRuns(String text) {
        return List.of(new class_327.Run(class_327.strip(text), null));
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (text != null) text(renderer, plainRuns(text), x, y, color, shadow);
    }

    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        if (text != null) text(renderer, class_327.runs(text), x, y, color, shadow);
    }

    public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        text(renderer, class_327.runs(text), x, y, color, shadow);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        method_51433(renderer, text, x, y, color, true);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51439(renderer, text, x, y, color, true);
    }

    public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        method_51430(renderer, text, x, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51439(renderer, text, centerX - renderer.method_27525(text) / 2, y, color, true);
    }

    /**
     * The width is ignored and the text is drawn as one unwrapped line with shadow, where
     * Minecraft wraps it to that width.
     */
    public void method_60649(class_327 renderer, class_2561 text, int x, int y, int width, int color) {
        method_51439(renderer, text, x, y, color, true);
    }

    public void method_51447(class_327 renderer, List<class_5481> lines, int x, int y) {
        if (renderer == null || lines.isEmpty()) return;
        int width = 0;
        for (class_5481 line : lines) width = Math.max(width, renderer.method_30880(line));
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int left = x + 12;
        int top = y - 12;
        if (left + width + 4 > method_51421()) left = Math.max(4, x - 16 - width);
        if (top + height + 4 > method_51443()) top = method_51443() - height - 4;
        if (top < 4) top = 4;
        class_8002.method_47946(this, left, top, width, height, null);
        int lineY = top;
        for (int i = 0; i < lines.size(); i++) {
            method_51430(renderer, lines.get(i), left, lineY, 0xFFFFFFFF, true);
            lineY += i == 0 ? 12 : 10;
        }
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        method_51447(renderer, renderer.method_1728(text, Integer.MAX_VALUE), x, y);
    }

    private void placeholder(int x, int y, int width, int height) {
        method_25294(x, y, x + width, y + height, PLACEHOLDER);
    }

    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
        placeholder(x, y, width, height);
    }

    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {
        placeholder(x, y, width, height);
    }

    public void method_52710(RenderPipeline pipeline, class_1058 sprite, int x, int y, int width, int height, int color) {
        placeholder(x, y, width, height);
    }

    public void method_70846(RenderPipeline pipeline, class_2960 sprite, int textureWidth, int textureHeight,
            int u, int v, int x, int y, int width, int height) {
        placeholder(x, y, width, height);
    }

    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        placeholder(x, y, width, height);
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
    }

    public void method_51432(class_327 renderer, class_1799 stack, int x, int y, String countLabel) {
    }

    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) {
    }

    public void method_70854(class_591 model, class_2960 texture, float scale, float xRotation, float yRotation,
            float yPivot, int x1, int y1, int x2, int y2) {
    }

    public static class class_8214 {
        private final Deque<Rectangle> stack = new ArrayDeque<>();

        void push(Rectangle rect) {
            Rectangle top = stack.peekLast();
            stack.addLast(top == null ? rect : top.intersection(rect));
        }

        void pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
        }

        Rectangle peekRect() {
            return stack.peekLast();
        }

        public class_8030 method_70863() {
            Rectangle top = stack.peekLast();
            if (top == null) return null;
            return new class_8030(top.x, top.y, Math.max(0, top.width), Math.max(0, top.height));
        }
    }
}
