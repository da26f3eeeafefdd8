// Stand-in for Minecraft's framebuffer (class_276): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

// Holds a colour texture from the stand-in device; no depth attachment is made.
public class class_276 {
    public int field_1482;
    public int field_1481;
    private final String name;
    private final boolean useDepth;
    private GpuTexture color;
    private GpuTextureView colorView;

    public class_276(String name, boolean useDepth) {
        this.name = name;
        this.useDepth = useDepth;
    }

    public void method_1234(int width, int height) {
        method_1238();
        this.field_1482 = width;
        this.field_1481 = height;
        this.color = RenderSystem.getDevice().createTexture(name, 0, TextureFormat.RGBA8, width, height, 1, 1);
        this.colorView = RenderSystem.getDevice().createTextureView(color);
    }

    public void method_1238() {
        if (colorView != null) {
            colorView.close();
            color.close();
        }
        colorView = null;
        color = null;
    }

    public GpuTextureView method_71639() {
        return colorView;
    }

    public GpuTextureView method_71640() {
        return null;
    }
}
