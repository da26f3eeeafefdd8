// Stand-in for Minecraft's block (class_2248): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;

public class class_2248 {
    public static final class_2248 AIR = new class_2248();

    private final class_2680 defaultState = new class_2680(this, Map.of(), List.of());

    public class_2680 method_9564() {
        return defaultState;
    }
}
