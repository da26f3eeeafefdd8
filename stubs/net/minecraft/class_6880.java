// Stand-in for Minecraft's registry entry (class_6880): only the members this mod calls.
package net.minecraft;

import com.mojang.datafixers.util.Either;

public interface class_6880<T> {
    T comp_349();

    default Either<class_5321<T>, T> method_40229() {
        return Either.right(comp_349());
    }

    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        public class_5321<T> key() {
            return key;
        }

        @Override
        public Either<class_5321<T>, T> method_40229() {
            return Either.left(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
