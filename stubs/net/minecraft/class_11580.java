// Stand-in for Minecraft's typed entity data (class_11580): only the members this mod calls.
package net.minecraft;

public final class class_11580<T> {
    private final T type;
    private final class_2487 nbt;

    public class_11580(T type, class_2487 nbt) {
        this.type = type;
        this.nbt = nbt;
    }

    public T type() {
        return type;
    }

    public class_2487 method_72540() {
        return nbt;
    }
}
