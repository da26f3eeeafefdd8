// Stand-in for Minecraft's loaded entity models (class_5599): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// The two player layers are registered at construction with the named parts a biped model reads.
public final class class_5599 {
    private final Map<class_5601, class_5607> models = new HashMap<>();

    public class_5599() {
        models.put(class_5602.field_27577, biped(4.0F));
        models.put(new class_5601(class_2960.method_60656("player_slim"), "main"), biped(3.0F));
    }

    /**
     * Only the player and player_slim layers are registered, so any other layer throws here,
     * whereas the game has loaded model data for every registered layer.
     */
    public class_630 method_32072(class_5601 layer) {
        class_5607 model = models.get(layer);
        if (model == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return model.method_32109();
    }

    private static class_5607 biped(float armWidth) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0)
                .method_32097(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16)
                .method_32097(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16)
                .method_32097(1.0F - armWidth, -2.0F, -2.0F, armWidth, 12.0F, 4.0F), class_5603.method_32090(-5.0F, 2.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48)
                .method_32097(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F), class_5603.method_32090(5.0F, 2.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16)
                .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(-1.9F, 12.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48)
                .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(1.9F, 12.0F, 0.0F));
        return class_5607.method_32110(data, 64, 64);
    }
}
