// Stand-in for Minecraft's game option (class_7172): only the members this mod calls.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public T method_41753() {
        return value;
    }

    /**
     * No validation or change callback runs here, unlike the game's option.
     */
    public void method_41748(T value) {
        this.value = value;
    }
}
