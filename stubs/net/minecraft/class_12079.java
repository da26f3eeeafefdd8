// Stand-in for Minecraft's asset info (class_12079): only the members this mod calls.
package net.minecraft;

public interface class_12079 {
    record class_10726(class_2960 comp_3626, class_2960 comp_3627) implements class_12079 {
        public class_10726(class_2960 id) {
            this(id, class_2960.method_60655(id.method_12836(), "textures/" + id.method_12832() + ".png"));
        }
    }
}
