// Stand-in for Minecraft's player skin drawer (class_7532): only the members this mod calls.
package net.minecraft;

// Skin textures are blank placeholders: the face is drawn as the draw context's placeholder box.
public class class_7532 {
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.method_52706(null, null, x, y, size, size);
    }
}
