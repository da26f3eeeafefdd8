package com.brisarix.client.modules.combat;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.hud.CooldownsHudElement;

import java.util.Locale;

/**
 * Cooldowns: when your tracked items are usable again, drawn by a single
 * {@link CooldownsHudElement} that sits just below the crosshair or wherever it is dragged in the
 * HUD editor. Resizing it in the HUD editor changes the same {@link #size()} value.
 */
public final class CooldownsModule extends com.brisarix.client.core.module.Module {
    /** Position choices, from the module's {@link OptionSetting}. */
    public static final String CROSSHAIR = "Crosshair";
    public static final String CUSTOM = "Custom";
    /** Layout choices, from the module's {@link OptionSetting}. */
    public static final String ROW = "Row";
    public static final String COLUMN = "Column";

    /** One hidden toggle per {@link CooldownKind}. */
    private final BooleanSetting[] shown = new BooleanSetting[CooldownKind.COUNT];
    private final OptionSetting position;
    private final OptionSetting layout;
    private final BooleanSetting showSeconds;
    private final DoubleSetting size;
    private final ColorSetting textColor;
    private final ColorSetting disabledColor;

    private final CooldownsHudElement element;

    public CooldownsModule() {
        super("Cooldowns", "Item cooldowns: when your pearl, wind charge or shield is ready again.",
                ModuleCategory.COMBAT);
        setAddedIn("1.0.49");

        for (CooldownKind kind : CooldownKind.values()) {
            // The cast keeps addSetting's result typed as BooleanSetting after setHidden.
            shown[kind.ordinal()] = addSetting((BooleanSetting) new BooleanSetting(kind.settingName(),
                    kind.enabledByDefault(), description(kind)).setHidden(true));
        }

        position = addSetting(new OptionSetting("Position", new String[]{CROSSHAIR, CUSTOM}, CROSSHAIR,
                "Crosshair keeps it centred just below the crosshair; dragging it in the HUD editor switches to Custom."));
        layout = addSetting(new OptionSetting("Layout", new String[]{ROW, COLUMN}, ROW,
                "Side by side in a row, or stacked in a column."));
        showSeconds = addSetting(new BooleanSetting("Show Seconds", true,
                "The time left under or beside each icon."));
        size = addSetting(new DoubleSetting("Size", 1.0, 0.5, 3.0, 0.1,
                "How big the cooldowns are drawn; resizing them in the HUD editor changes the same value."));
        textColor = addSetting(new ColorSetting("Text Color", 0xFFFFFFFF));
        disabledColor = addSetting(new ColorSetting("Disabled Color", 0xFFFF3B3B));

        // Built after every setting is assigned, because the element is given this module while
        // the constructor is still running.
        element = new CooldownsHudElement(this);
        Brisarix.hud().register(element);
    }

    private static String description(CooldownKind kind) {
        return switch (kind) {
            case SHIELD -> "The shield's cooldown after an axe disables it, tinted in the disabled colour.";
            case GOAT_HORN -> "The goat horn's cooldown after it is blown.";
            // Locale.ROOT keeps the lowercasing the same in every default locale, e.g. "The ender
            // pearl cooldown after you use one."
            default -> "The " + kind.settingName().toLowerCase(Locale.ROOT) + " cooldown after you use one.";
        };
    }

    public CooldownsHudElement getElement() {
        return element;
    }

    public BooleanSetting shownSetting(CooldownKind kind) {
        return shown[kind.ordinal()];
    }

    public boolean shows(CooldownKind kind) {
        return shown[kind.ordinal()].getValue();
    }

    public OptionSetting position() { return position; }

    public OptionSetting layout() { return layout; }

    public BooleanSetting showSeconds() { return showSeconds; }

    public DoubleSetting size() { return size; }

    public ColorSetting textColor() { return textColor; }

    public ColorSetting disabledColor() { return disabledColor; }

    /** Whether the strip is pinned just under the crosshair rather than dragged somewhere. */
    public boolean isCrosshairAnchored() {
        // Any value other than CUSTOM counts as anchored, an unrecognised one included.
        return !CUSTOM.equals(position.getValue());
    }

    /** Whether the icons run in a row rather than a column. */
    public boolean isRowLayout() {
        // Any value other than COLUMN counts as a row.
        return !COLUMN.equals(layout.getValue());
    }
}
