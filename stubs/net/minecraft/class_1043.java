// Stand-in for Minecraft's image-backed texture (class_1043): only the members this mod calls.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> label;
    private class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        // No GPU texture is created here, unlike Minecraft's texture, which creates one when
        // constructed, so method_68004 on this texture throws.
        this.image = image;
    }

    public class_1043(Supplier<String> label, int width, int height, boolean useMipmaps) {
        this(label, new class_1011(width, height, false));
    }

    public class_1011 method_4525() {
        return image;
    }

    // Uploading to the GPU is not rebuilt here.
    public void method_4524() {
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        super.close();
    }

    @Override
    public String toString() {
        return "Texture{" + label.get() + "}";
    }
}
