// Stand-in for Minecraft's item stack (class_1799): only the members this mod calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    // Reads {id: "...", count: n} compounds; other input yields an error result.
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<class_1799> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return fromNbt(input);
        }
    };

    private final class_1792 item;
    private int count;
    /**
     * Damage is a plain field here, while Minecraft keeps it as a stack component, so it is
     * compared separately from the components map.
     */
    private int damage;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    static DataResult<class_1799> fromNbt(Object input) {
        if (!(input instanceof class_2487 compound)) return DataResult.error("Not a compound: " + input);
        String id = compound.getString("id");
        if (id == null) return DataResult.error("Missing id");
        class_2960 itemId = class_2960.method_12829(id);
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) return DataResult.error("Unknown item: " + id);
        Integer count = compound.getInt("count");
        class_1799 stack = new class_1799(class_7923.field_41178.method_63535(itemId), count == null ? 1 : count);
        return stack.method_7960() ? DataResult.error("Empty stack") : DataResult.success(stack);
    }

    public class_1792 method_7909() {
        return item == null ? class_1802.AIR : item;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.AIR || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7933(int amount) {
        if (this != field_8037) this.count += amount;
    }

    /**
     * Read from the item's own field, so a value set on this stack through method_57379 is never
     * seen; Minecraft reads the limit from the stack's components.
     */
    public int method_7914() {
        return method_7909().maxCount();
    }

    public boolean method_7963() {
        return !method_7960() && method_7909().maxDamage() > 0;
    }

    public int method_7919() {
        return damage;
    }

    public void method_7974(int damage) {
        if (this != field_8037) this.damage = Math.max(0, Math.min(damage, method_7936()));
    }

    public int method_7936() {
        return method_7909().maxDamage();
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        return method_7909().method_57347().method_58694(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) return null;
        T previous = method_58694(type);
        components.put(type, value);
        return previous;
    }

    public boolean method_57826(class_9331<?> type) {
        return method_58694(type) != null;
    }

    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_63680();
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.method_7909() == b.method_7909() && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
