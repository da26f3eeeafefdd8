// Stand-in for Minecraft's registry wrapper (class_7225): only the members this mod calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

public interface class_7225<T> {
    interface class_7874 {
        <T> Optional<class_6880<T>> method_58561(class_5321<T> key);

        default <V> class_6903<V> method_57093(DynamicOps<V> ops) {
            return new class_6903<>(ops, this);
        }
    }
}
