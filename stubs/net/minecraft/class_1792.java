// Stand-in for Minecraft's item (class_1792): only the members this mod calls.
package net.minecraft;

import java.util.Locale;

public class class_1792 {
    private final int maxCount;
    private final int maxDamage;
    private final class_9323 components;

    public class_1792(int maxCount, int maxDamage, class_9323 components) {
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
        this.components = components;
    }

    public class_9323 method_57347() {
        return components;
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    public class_2561 method_63680() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        // Minecraft takes the name from the item's data, not its id; here the id path is turned
        // into title-case words, so red_wool gives Red Wool.
        return class_2561.method_43470(id == null ? "Unknown Item" : readable(id.method_12832()));
    }

    int maxCount() {
        return maxCount;
    }

    int maxDamage() {
        return maxDamage;
    }

    private static String readable(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered item" : id.toString();
    }

    public interface class_9635 {
    }
}
