// Stand-in for Minecraft's equipment model loader (class_10201): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_10201 {
    private static final class_10186 EMPTY = new class_10186();
    private final Map<class_5321<?>, class_10186> models = new HashMap<>();

    public class_10186 method_64087(class_5321<?> asset) {
        return models.getOrDefault(asset, EMPTY);
    }
}
