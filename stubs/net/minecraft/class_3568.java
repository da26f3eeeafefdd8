// Stand-in for Minecraft's lighting provider (class_3568): only the members this mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

// Holds light levels that were set; unset positions read as full sky light and no block light.
public class class_3568 {
    private final Map<class_1944, Map<Long, Integer>> levels = new EnumMap<>(class_1944.class);

    public interface LightView {
        int method_15543(class_2338 pos);
    }

    public LightView method_15562(class_1944 type) {
        return pos -> get(type, pos);
    }

    public int method_22363(class_2338 pos, int ambientDarkness) {
        return Math.max(get(class_1944.field_9284, pos) - ambientDarkness, get(class_1944.field_9282, pos));
    }

    public void setLight(class_1944 type, class_2338 pos, int level) {
        levels.computeIfAbsent(type, t -> new HashMap<>()).put(key(pos), Math.max(0, Math.min(15, level)));
    }

    private int get(class_1944 type, class_2338 pos) {
        Integer level = levels.getOrDefault(type, Map.of()).get(key(pos));
        return level != null ? level : type == class_1944.field_9284 ? 15 : 0;
    }

    private static long key(class_2338 pos) {
        return ((long) pos.method_10263() & 0x3FFFFFFL) << 38 | ((long) pos.method_10260() & 0x3FFFFFFL) << 12 | ((long) pos.method_10264() & 0xFFFL);
    }
}
