// Stand-in for Minecraft's abstract sound instance (class_1102): only the members this mod calls.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    private final class_2960 id;
    private final class_3419 category;
    private final class_5819 random;
    private class_1111 sound;
    protected float field_5442 = 1.0F;
    protected float field_5441 = 1.0F;
    double x;
    double y;
    double z;
    protected boolean field_5446;
    int repeatDelay;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    protected boolean field_18936;

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.id = id;
        this.category = category;
        this.random = random;
    }

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.comp_3319(), category, random);
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }

    @Override
    public class_1146 method_4783(class_1144 manager) {
        // No sound sets are loaded, so the lookup finds none and the sound stays a plain entry.
        sound = new class_1111(id, random -> 1.0F, random -> 1.0F, 1, class_1111.class_1112.field_5474, false, false, 16);
        // Always null here, where Minecraft returns the sound set it found, and with none found it
        // uses its missing sound rather than an entry for this id.
        return null;
    }

    @Override
    public class_1111 method_4776() {
        return sound;
    }

    @Override
    public class_3419 method_4774() {
        return category;
    }

    @Override
    public boolean method_4786() {
        return field_5446;
    }

    @Override
    public boolean method_4787() {
        return field_18936;
    }

    @Override
    public int method_4780() {
        return repeatDelay;
    }

    @Override
    public float method_4781() {
        return field_5442;
    }

    @Override
    public float method_4782() {
        return field_5441;
    }

    @Override
    public double method_4784() {
        return x;
    }

    @Override
    public double method_4779() {
        return y;
    }

    @Override
    public double method_4778() {
        return z;
    }

    @Override
    public class_1113.class_1114 method_4777() {
        return field_5440;
    }

    @Override
    public boolean method_4785() {
        return false;
    }

    @Override
    public boolean method_26273() {
        return true;
    }
}
