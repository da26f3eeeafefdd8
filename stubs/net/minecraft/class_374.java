// Stand-in for Minecraft's toast manager (class_374): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    private final List<class_368> toasts = new ArrayList<>();
    private double displayTimeMultiplier = 1.0;

    public void method_1999(class_368 toast) {
        toasts.add(toast);
    }

    public double method_48221() {
        return displayTimeMultiplier;
    }

    public void setDisplayTimeMultiplier(double multiplier) {
        this.displayTimeMultiplier = multiplier;
    }

    public List<class_368> toasts() {
        return List.copyOf(toasts);
    }

    public void method_61991() {
        long now = class_156.method_658();
        for (class_368 toast : List.copyOf(toasts)) {
            toast.method_61989(this, now);
            if (toast.method_61988() == class_368.class_369.field_2209) toasts.remove(toast);
        }
    }

    /**
     * Draws every toast at once, stacked from the top right; Minecraft's manager limits visible
     * slots, queues the rest and slides toasts in and out.
     */
    public void method_1996(class_332 context) {
        class_310 client = class_310.method_1551();
        int y = 0;
        long now = class_156.method_658();
        for (class_368 toast : List.copyOf(toasts)) {
            context.method_51448().pushMatrix();
            context.method_51448().translate(context.method_51421() - toast.method_29049(), y);
            toast.method_1986(context, client == null ? null : client.field_1772, now);
            context.method_51448().popMatrix();
            y += toast.method_29050();
        }
    }
}
