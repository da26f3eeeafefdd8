// Stand-in for Minecraft's block state property (class_2769): only the members this mod calls.
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
    private final String name;

    public class_2769(String name) {
        this.name = name;
    }

    public String method_11899() {
        return name;
    }

    /**
     * Enum values take their lowercased constant name here; Minecraft's enum properties use each
     * value's own serialized name.
     */
    public String method_11901(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value);
    }

    @Override
    public String toString() {
        return "Property{name=" + name + "}";
    }
}
