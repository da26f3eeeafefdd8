// Stand-in for Minecraft's native image (class_1011): only the members this mod calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] argb;

    /**
     * The allocator flag is ignored and pixels live in a Java int array; Minecraft's native image
     * allocates off-heap memory, which its close frees, while close here only drops the array.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        }
        this.format = class_1012.field_4997;
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not read image");
        }
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.argb, 0, out.width);
        return out;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        return method_4309(new ByteArrayInputStream(bytes));
    }

    public class_1012 method_4318() {
        return format;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void method_61941(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    public int[] method_61942() {
        return pixels().clone();
    }

    public void method_4317(class_1011 source) {
        if (source.format != format) {
            throw new UnsupportedOperationException("Image formats don't match.");
        }
        int[] from = source.pixels();
        int[] to = pixels();
        int rowWidth = Math.min(width, source.width);
        for (int y = 0; y < Math.min(height, source.height); y++) {
            System.arraycopy(from, y * source.width, to, y * width, rowWidth);
        }
    }

    public void method_47594(class_1011 target, int sourceX, int sourceY, int offsetX, int offsetY, int width,
            int height, boolean mirrorX, boolean mirrorY) {
        int[] copy = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                copy[x + y * width] = method_61940(sourceX + x, sourceY + y);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int fromX = mirrorX ? width - 1 - x : x;
                int fromY = mirrorY ? height - 1 - y : y;
                target.method_61941(sourceX + offsetX + x, sourceY + offsetY + y, copy[fromX + fromY * width]);
            }
        }
    }

    @Override
    public void close() {
        argb = null;
    }

    private int[] pixels() {
        if (argb == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return x + y * width;
    }

    public enum class_1012 {
        field_4997
    }
}
