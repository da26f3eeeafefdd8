// Stand-in for Minecraft's sound (class_1111): only the members this mod calls.
package net.minecraft;

public class class_1111 {
    private final class_2960 id;
    private final Value volume;
    private final Value pitch;
    private final int weight;
    private final class_1112 registrationType;
    private final boolean stream;
    private final boolean preload;
    private final int attenuation;

    public class_1111(class_2960 id, Value volume, Value pitch, int weight, class_1112 registrationType,
            boolean stream, boolean preload, int attenuation) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.registrationType = registrationType;
        this.stream = stream;
        this.preload = preload;
        this.attenuation = attenuation;
    }

    public class_2960 id() {
        return id;
    }

    @FunctionalInterface
    public interface Value {
        float get(class_5819 random);
    }

    public enum class_1112 {
        field_5474,
        field_5473
    }
}
