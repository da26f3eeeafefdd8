// Stand-in for blaze3d's GPU texture (GpuTexture): only the members this mod calls.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height, int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only sets a flag here; the game's OpenGL texture also deletes its GL texture on close.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label + " (" + format + ", " + width + "x" + height + ", " + mipLevels + " levels)";
    }
}
