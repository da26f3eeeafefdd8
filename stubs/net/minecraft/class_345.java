// Stand-in for Minecraft's client boss bar (class_345): only the members this mod calls.
package net.minecraft;

import java.util.UUID;

public class class_345 {
    private final UUID uuid;
    private class_2561 name;

    public class_345(UUID uuid, class_2561 name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID uuid() {
        return uuid;
    }

    public class_2561 method_5414() {
        return name;
    }
}
