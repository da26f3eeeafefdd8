// Stand-in for Minecraft's game options (class_315): only the members this mod calls.
package net.minecraft;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public class class_315 {
    private static final class_304.class_11900 MOVEMENT = new class_304.class_11900("movement");
    private static final class_304.class_11900 GAMEPLAY = new class_304.class_11900("gameplay");
    private static final class_304.class_11900 INVENTORY = new class_304.class_11900("inventory");
    private static final class_304.class_11900 DEBUG = new class_304.class_11900("debug");

    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, MOVEMENT);
    public final class_304 field_1869 = new class_304("key.drop", class_3675.class_307.field_1668, 81, INVENTORY);
    public final class_304 field_1871 = new class_304("key.pickItem", class_3675.class_307.field_1672, 2, GAMEPLAY);
    public final class_304 field_63471 = new class_304("key.debug.modifier", class_3675.class_307.field_1668, 292, DEBUG);
    public final class_304 field_63490 = new class_304("key.debug.profiling", class_3675.class_307.field_1668, 49, DEBUG);
    public final class_304 field_63491 = new class_304("key.debug.fpsCharts", class_3675.class_307.field_1668, 50, DEBUG);
    public final class_304 field_63492 = new class_304("key.debug.networkCharts", class_3675.class_307.field_1668, 51, DEBUG);
    public final class_304 field_63483 = new class_304("key.debug.debugOptions", class_3675.class_307.field_1668, 293, DEBUG);

    /**
     * No options file is read or written here, so every value starts at the stub's default;
     * Minecraft's options object loads its saved options file when it is built.
     */
    private final class_7172<Double> mouseSensitivity = option(0.5);
    private final class_7172<Integer> fov = option(70);
    private final class_7172<Boolean> hideLightningFlashes = option(false);
    private final class_7172<Boolean> operatorItemsTab = option(false);
    private final class_7172<class_1306> mainArm = option(class_1306.field_6183);
    private final class_7172<Boolean> enableVsync = option(true);
    private final class_7172<GraphicsPreset> graphicsPreset = option(GraphicsPreset.FANCY);
    private final class_7172<CloudRenderMode> cloudRenderMode = option(CloudRenderMode.FANCY);
    private final class_7172<Integer> biomeBlendRadius = option(2);
    private final Set<class_1664> enabledPlayerModelParts = EnumSet.allOf(class_1664.class);
    private class_5498 perspective = class_5498.field_26664;
    private int viewDistance = 12;

    // Options start at the game's defaults; the holder keeps the value the mod or a launcher sets.
    private static <T> class_7172<T> option(T value) {
        class_7172<T> option = new class_7172<>();
        option.method_41748(value);
        return option;
    }

    public class_7172<Double> method_42495() {
        return mouseSensitivity;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }

    public class_7172<Boolean> method_41784() {
        return hideLightningFlashes;
    }

    public class_7172<Boolean> method_42446() {
        return operatorItemsTab;
    }

    public class_7172<class_1306> method_42552() {
        return mainArm;
    }

    public class_7172<Boolean> method_42433() {
        return enableVsync;
    }

    public class_7172<GraphicsPreset> method_75329() {
        return graphicsPreset;
    }

    public class_7172<CloudRenderMode> method_42528() {
        return cloudRenderMode;
    }

    public class_7172<Integer> method_41805() {
        return biomeBlendRadius;
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /**
     * Returns the stored distance as is, whereas Minecraft's clamped getter caps it at the
     * server's view distance when the server has sent one.
     */
    public int method_38521() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public boolean method_32594(class_1664 part) {
        return enabledPlayerModelParts.contains(part);
    }

    public void setPlayerModelPart(class_1664 part, boolean enabled) {
        if (enabled) enabledPlayerModelParts.add(part);
        else enabledPlayerModelParts.remove(part);
    }

    // Chat-only backgrounds are the default, so other text uses the caller's opacity.
    public int method_19345(float fallbackOpacity) {
        return (int) (fallbackOpacity * 255.0F) << 24;
    }

    public enum GraphicsPreset {
        FAST, FANCY, FABULOUS, CUSTOM;

        public String method_15434() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum CloudRenderMode {
        OFF, FAST, FANCY
    }
}
