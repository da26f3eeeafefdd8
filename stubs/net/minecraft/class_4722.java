// Stand-in for Minecraft's textured render layers (class_4722): only the members this mod calls.
package net.minecraft;

public class class_4722 {
    public static final SpriteMapper field_56356 = new SpriteMapper(class_10725.field_56382, "block");

    public record SpriteMapper(class_2960 atlas, String prefix) {
        public class_4730 method_67274(String path) {
            return new class_4730(atlas, class_2960.method_60656(prefix + "/" + path));
        }
    }
}
