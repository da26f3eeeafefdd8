// Stand-in for Minecraft's living entity (class_1309): only the members this mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// No world simulation: it holds its state.
public class class_1309 extends class_1297 implements class_11566 {
    public int field_6235;
    public int field_6254;
    public float field_6220;
    public float field_6283;
    public boolean field_6252;
    public int field_6279;
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    private float absorption;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private class_1306 mainArm = class_1306.field_6183;
    private class_1268 activeHand;
    private boolean climbing;
    private boolean gliding;
    private int glidingTicks;
    private float leaningPitch;

    public class_1309(class_1299<?> type) {
        super(type);
    }

    public class_1309() {
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float method_6063() {
        return maxHealth;
    }

    public float method_6067() {
        return absorption;
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    public class_1306 method_6068() {
        return mainArm;
    }

    /**
     * Returns a copy in this stub, unlike Minecraft, which returns the live values view of its
     * effect map.
     */
    public Collection<class_1293> method_6026() {
        return List.copyOf(effects.values());
    }

    /**
     * Always replaces any instance of the same effect and returns true; Minecraft can refuse the
     * effect or merge it with the existing instance.
     */
    public boolean method_6092(class_1293 effect) {
        effects.put(effect.method_5579(), effect);
        return true;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.containsKey(effect);
    }

    public class_1293 method_6112(class_6880<class_1291> effect) {
        return effects.get(effect);
    }

    public boolean method_6101() {
        return climbing;
    }

    public boolean method_6128() {
        return gliding;
    }

    public int method_6003() {
        return glidingTicks;
    }

    /**
     * tickProgress is ignored; Minecraft interpolates between the previous and current leaning
     * pitch.
     */
    public float method_6024(float tickProgress) {
        return leaningPitch;
    }

    public void method_6019(class_1268 hand) {
        this.activeHand = hand;
    }

    public void method_6021() {
        this.activeHand = null;
    }

    public boolean method_6115() {
        return activeHand != null;
    }

    public class_1268 method_6058() {
        return activeHand == null ? class_1268.field_5808 : activeHand;
    }

    public class_1799 method_6030() {
        if (activeHand == null) {
            return class_1799.field_8037;
        }
        return activeHand == class_1268.field_5808 ? method_6047() : method_6079();
    }
}
