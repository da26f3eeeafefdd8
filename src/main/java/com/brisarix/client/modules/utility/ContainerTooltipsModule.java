package com.brisarix.client.modules.utility;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.OptionSetting;

/**
 * Lets an item's tooltip preview what is stored inside a container.
 *
 * <p>This module holds the settings and the trigger rule for the preview.
 */
public final class ContainerTooltipsModule extends com.brisarix.client.core.module.Module {

    /**
     * These strings are both the option values and the switch labels below, so changing one
     * changes both.
     */
    public static final String ALWAYS = "Always";
    public static final String SHIFT = "Hold Shift";
    public static final String ALT = "Hold Alt";

    private final OptionSetting mode = addSetting(new OptionSetting(
            "Mode", new String[]{ALWAYS, SHIFT, ALT}, SHIFT,
            "When the preview shows: always, or only while Shift or Alt is held."));
    private final BooleanSetting hint = addSetting(new BooleanSetting(
            "Hint", true, "A \"Hold Shift to preview\" line under filled containers while the key is up."));
    private final BooleanSetting compact = addSetting(new BooleanSetting(
            "Compact", false, "Merge identical items into one slot with their total count."));
    private final BooleanSetting shulkerColor = addSetting(new BooleanSetting(
            "Shulker Color", true, "Tint a shulker box's panel in its dye colour."));

    public ContainerTooltipsModule() {
        super("Container ToolTips", "Preview a container's contents in its tooltip.",
                ModuleCategory.UTILITY);
        setAddedIn("1.0.49");
    }

    /** The trigger rule: whether the preview shows in {@code mode} with the given modifier keys down. */
    public static boolean shouldPreview(String mode, boolean shiftDown, boolean altDown) {
        // Any value other than the two named ones falls back to Shift, the same as the SHIFT
        // default.
        return switch (mode) {
            case ALWAYS -> true;
            case ALT -> altDown;
            default -> shiftDown;
        };
    }

    /** The key the hint line names, or null when the mode needs no key at all. */
    public static String hintKey(String mode) {
        // Callers must handle the null for ALWAYS before building a hint line.
        return switch (mode) {
            case ALWAYS -> null;
            case ALT -> "Alt";
            default -> "Shift";
        };
    }

    public boolean previews(boolean shiftDown, boolean altDown) {
        return shouldPreview(mode.getValue(), shiftDown, altDown);
    }

    public OptionSetting mode() {
        return mode;
    }

    public BooleanSetting hint() {
        return hint;
    }

    public BooleanSetting compact() {
        return compact;
    }

    public BooleanSetting shulkerColor() {
        return shulkerColor;
    }
}
