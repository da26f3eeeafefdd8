// Stand-in for Minecraft's hunger manager (class_1702): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.SaturationHungerManagerAccessor;

public class class_1702 implements SaturationHungerManagerAccessor {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float field_7752;

    public int method_7586() {
        return foodLevel;
    }

    public void method_7580(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float method_7589() {
        return saturationLevel;
    }

    public void method_7581(float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }

    public void setExhaustion(float exhaustion) {
        this.field_7752 = exhaustion;
    }

    @Override
    public float brisarix$getExhaustion() {
        return field_7752;
    }
}
