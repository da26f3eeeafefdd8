// Stand-in for Minecraft's scoreboard display slot (class_8646): only the members this mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/**
 * Only sidebar and team slots, unlike Minecraft's enum, which also has list and below-name slots.
 */
public final class class_8646 {
    public static final class_8646 field_45157 = new class_8646("sidebar");

    private static final Map<class_124, class_8646> TEAM_SLOTS = new EnumMap<>(class_124.class);

    static {
        for (class_124 formatting : class_124.values()) {
            if (formatting.isColor()) TEAM_SLOTS.put(formatting, new class_8646("sidebar.team." + formatting.name()));
        }
    }

    private final String name;

    private class_8646(String name) {
        this.name = name;
    }

    public static class_8646 method_52622(class_124 formatting) {
        return formatting == null ? null : TEAM_SLOTS.get(formatting);
    }

    @Override
    public String toString() {
        return name;
    }
}
