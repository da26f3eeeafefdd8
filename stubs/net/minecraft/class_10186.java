// Stand-in for Minecraft's equipment model (class_10186): only the members this mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class class_10186 {
    private final Map<class_10190, List<Object>> layers = new EnumMap<>(class_10190.class);

    public List<Object> method_63996(class_10190 type) {
        return layers.getOrDefault(type, List.of());
    }

    public enum class_10190 {
        field_54125, field_54127
    }
}
