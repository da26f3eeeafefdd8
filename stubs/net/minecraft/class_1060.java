// Stand-in for Minecraft's texture manager (class_1060): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 previous = textures.put(id, texture);
        if (previous != null && previous != texture) close(previous);
    }

    public void method_4615(class_2960 id) {
        class_1044 removed = textures.remove(id);
        if (removed != null) close(removed);
    }

    private static void close(class_1044 texture) {
        if (texture instanceof AutoCloseable closeable) {
            try {
                // Close failures are dropped silently here; Minecraft's manager logs a warning.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
