// Stand-in for Minecraft's registry ops (class_6903): only the members this mod calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 registries;

    public class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public DynamicOps<T> delegate() {
        return delegate;
    }

    public class_7225.class_7874 registries() {
        return registries;
    }
}
