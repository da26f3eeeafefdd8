// Stand-in for Minecraft's positioned sound instance (class_1109): only the members this mod calls.
package net.minecraft;

public class class_1109 extends class_1102 {
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random,
            boolean repeat, int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z,
            boolean relative) {
        super(id, category, random);
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5446 = repeat;
        this.repeatDelay = repeatDelay;
        this.field_5440 = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.field_18936 = relative;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound.comp_3319(), class_3419.field_15250, volume, pitch, class_1113.method_43221(),
                false, 0, class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
    }

    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
        return method_4757(sound.comp_349(), pitch, 0.25F);
    }
}
