// Stand-in for Minecraft's sprite atlas texture (class_1059): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// No resource packs are loaded here, so an atlas holds only the sprites put into it.
public class class_1059 extends class_1044 {
    private final class_2960 id;
    private final class_1058 missing;
    private final Map<class_2960, class_1058> sprites = new HashMap<>();

    public class_1059(class_2960 id) {
        this.id = id;
        this.missing = new class_1058(id, new class_7764(class_2960.method_60656("missingno"), 16, 16), 0.0F, 0.0F, 1.0F, 1.0F);
    }

    public class_2960 id() {
        return id;
    }

    public void put(class_1058 sprite) {
        sprites.put(sprite.method_45851().id(), sprite);
    }

    public class_1058 method_4608(class_2960 spriteId) {
        return sprites.getOrDefault(spriteId, missing);
    }

    public class_1058 method_73023() {
        return missing;
    }
}
