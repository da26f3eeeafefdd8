// Stand-in for Minecraft's data component type (class_9331): only the members this mod calls.
package net.minecraft;

public final class class_9331<T> {
    private final String id;

    public class_9331(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
