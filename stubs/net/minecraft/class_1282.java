// Stand-in for Minecraft's damage source (class_1282): only the members this mod calls.
package net.minecraft;

public class class_1282 {
    private final class_5321<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;
    private final float exhaustion;

    public class_1282(class_5321<class_8110> type, class_1297 source, class_1297 attacker, float exhaustion) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
        this.exhaustion = exhaustion;
    }

    public class_1297 method_5526() {
        return source;
    }

    public class_1297 method_5529() {
        return attacker;
    }

    public boolean method_49708(class_5321<class_8110> type) {
        return this.type == type;
    }

    public float method_5528() {
        return exhaustion;
    }
}
