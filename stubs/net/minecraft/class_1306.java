// Stand-in for Minecraft's arm (class_1306): only the members this mod calls.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183;

    public class_1306 method_5928() {
        return this == field_6182 ? field_6183 : field_6182;
    }
}
