// Stand-in for Minecraft's window (class_1041): only the members this mod calls.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private int scaleFactor = 1;
    private int scaledWidth;
    private int scaledHeight;
    private boolean minimized;

    public class_1041(long handle, int width, int height, int scaleFactor) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        // The framebuffer size is always set equal to the window size here; Minecraft's window
        // reads it from GLFW, where it can differ on high-density displays.
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        method_15997(scaleFactor);
    }

    public long method_4490() {
        return handle;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    public int method_4495() {
        return scaleFactor;
    }

    public void method_15997(int factor) {
        this.scaleFactor = Math.max(1, factor);
        this.scaledWidth = (framebufferWidth + scaleFactor - 1) / scaleFactor;
        this.scaledHeight = (framebufferHeight + scaleFactor - 1) / scaleFactor;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }

    public boolean method_61946() {
        return minimized;
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        method_15997(scaleFactor);
    }
}
