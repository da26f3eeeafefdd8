package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.hud.CustomTextInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the set of "Custom Text" HUD instances. Each instance has its own
 * id, content and color and is registered with the HUD on its own. The
 * parent enable toggle is passed on to every instance.
 */
public class CustomTextModule extends Module {

    /**
     * Kept in the order instances were added or restored. Outside code only ever sees a read-only
     * view.
     */
    private final List<CustomTextInstance> instances = new ArrayList<>();
    /**
     * Kept above every trailing number seen in an id, so generated ids never reuse one.
     */
    private int nextId;

    public CustomTextModule() {
        super("Custom Text", "Add your own text anywhere on screen.", ModuleCategory.VISUAL);
    }

    public List<CustomTextInstance> getInstances() {
        return Collections.unmodifiableList(instances);
    }

    /** Create, register and return a new custom text instance at a default spot. */
    public CustomTextInstance addInstance() {
        // The y position is read before the new instance is added, so it steps 0.05 per existing
        // instance. With two existing instances it is 0.05 + 0.10 = 0.15.
        return addInstance("custom_text_" + (nextId++),
            "Brisarix",
            0xFFE8323C,
            0.4,
            0.05 + (0.05 * instances.size()));
    }

    /** Creates or restores an instance using its stable id and initial data. */
    public CustomTextInstance addInstance(String id, String text, int color, double x,
                                          double y) {
        CustomTextInstance inst = new CustomTextInstance(id, x, y, text, color);
        // A new instance follows the parent's current enable state.
        inst.setParentEnabled(isEnabled());
        inst.setParentModule(this);
        instances.add(inst);
        Brisarix.hud().register(inst);

        // For example, "custom_text_7" raises nextId to 8 unless it is already higher. Ids without
        // trailing digits return -1 and leave nextId alone.
        int numericSuffix = parseTrailingNumber(id);
        if (numericSuffix >= nextId) nextId = numericSuffix + 1;
        return inst;
    }

    public void removeInstance(CustomTextInstance inst) {
        instances.remove(inst);
        Brisarix.hud().unregister(inst);
    }

    public void restoreInstance(CustomTextInstance inst, int index) {
        inst.setParentEnabled(isEnabled());
        // The index is clamped to 0..size, so an out-of-range index inserts at the nearest end.
        instances.add(Math.max(0, Math.min(index, instances.size())), inst);
        Brisarix.hud().register(inst);
    }

    private static int parseTrailingNumber(String id) {
        int index = id.length();
        while (index > 0 && Character.isDigit(id.charAt(index - 1))) index--;
        if (index == id.length()) return -1;
        try {
            return Integer.parseInt(id.substring(index));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Override
    protected void onEnable() {
        instances.forEach(i -> i.setParentEnabled(true));
    }

    @Override
    protected void onDisable() {
        instances.forEach(i -> i.setParentEnabled(false));
    }
}
