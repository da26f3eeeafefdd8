// Stand-in for Minecraft's sprite atlas texture (class_1059): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// No resource packs are loaded here, so an atlas holds the sprites put into it (and the GUI atlas
// the built-in sprites found on the class path).
public class class_1059 extends class_1044 {
    private final class_2960 id;
    private final class_1058 missing;
    private final Map<class_2960, class_1058> sprites = new HashMap<>();

    public class_1059(class_2960 id) {
        this.id = id;
        this.missing = new class_1058(id, new class_7764(class_2960.method_60656("missingno"), 16, 16), 0.0F, 0.0F, 1.0F, 1.0F);
        // A loaded game's atlases are on the GPU: the texture and its view exist from the start.
        this.field_56974 = com.mojang.blaze3d.systems.RenderSystem.getDevice().createTexture(id.toString(), 0,
                com.mojang.blaze3d.textures.TextureFormat.RGBA8, 16, 16, 1, 1);
        this.field_60597 = com.mojang.blaze3d.systems.RenderSystem.getDevice().createTextureView(field_56974);
    }

    public class_2960 id() {
        return id;
    }

    public void put(class_1058 sprite) {
        sprites.put(sprite.method_45851().id(), sprite);
    }

    public class_1058 method_4608(class_2960 spriteId) {
        class_1058 sprite = sprites.get(spriteId);
        return sprite != null ? sprite : stitched(spriteId);
    }

    // The GUI atlas is stitched from each namespace's textures/gui/sprites folder: a sprite found
    // there on the class path is put in on first use, with its PNG's size.
    private class_1058 stitched(class_2960 spriteId) {
        if (!id.equals(class_10725.field_56385)) {
            return missing;
        }
        class_2960 file = class_2960.method_60655(spriteId.method_12836(),
                "textures/gui/sprites/" + spriteId.method_12832() + ".png");
        try (java.io.InputStream in = new class_3300() {}.open(file); class_1011 image = class_1011.method_4309(in)) {
            // Each sprite here spans the whole 0 to 1 UV range, not a slot inside a shared
            // stitched atlas.
            put(new class_1058(id, new class_7764(spriteId, image.method_4307(), image.method_4323()), 0.0F, 0.0F, 1.0F, 1.0F));
            return sprites.get(spriteId);
        } catch (java.io.IOException e) {
            // Not asked for again on every frame.
            sprites.put(spriteId, missing);
            return missing;
        }
    }

    public class_1058 method_73023() {
        return missing;
    }
}
