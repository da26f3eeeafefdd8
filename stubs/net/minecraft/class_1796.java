// Stand-in for Minecraft's item cooldown manager (class_1796): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private record Entry(int startTick, int endTick) {
    }

    private final Map<class_1792, Entry> entries = new HashMap<>();
    private int tick;

    public float method_7905(class_1799 stack, float tickProgress) {
        // Keyed by item in this stub; Minecraft keys cooldowns by the stack's cooldown group,
        // which defaults to the item's id.
        Entry entry = entries.get(stack.method_7909());
        if (entry == null) return 0.0F;
        float total = entry.endTick - entry.startTick;
        float left = entry.endTick - (tick + tickProgress);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void method_7906(class_1799 stack, int duration) {
        entries.put(stack.method_7909(), new Entry(tick, tick + duration));
    }

    public void method_7903() {
        tick++;
        entries.values().removeIf(entry -> entry.endTick <= tick);
    }
}
