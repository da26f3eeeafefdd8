package com.brisarix.client.gui.component;

import com.brisarix.client.BrisarixClient;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

/**
 * Single source of truth for module tile icons.
 * <p>
 * {@link #sprite} ids are what {@link GuiIcons#draw} consumes; {@link #file}
 * are the PNG paths those sprites resolve to. The icon set is derived from
 * the module names, so adding a module means adding its icon file.
 */
public final class ModuleIconResources {
    private ModuleIconResources() {} // static toolbox

    /** Icon key (e.g. {@code chest_esp}) for a module by display name. */
    public static String key(String moduleName) {
        // "Chest ESP" becomes "chest_esp". Locale.ROOT keeps the lowercasing independent of the
        // default locale. Only spaces are replaced; other characters pass through unchanged.
        return moduleName.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** Sprite id drawn by {@link GuiIcons#draw}. */
    public static class_2960 sprite(String moduleName) {
        // This path must stay in step with file(). If one changes without the other, missing()
        // checks a different file than the one drawn.
        return class_2960.method_60655("brisarix-client", "module_icons/" + key(moduleName));
    }

    /** The PNG path a {@link #sprite} id resolves to inside the jar. */
    public static class_2960 file(String moduleName) {
        return class_2960.method_60655("brisarix-client",
                "textures/gui/sprites/module_icons/" + key(moduleName) + ".png");
    }

    /** Modules whose tile icon is missing from the resource pack, by display name. */
    public static List<String> missing(List<com.brisarix.client.core.module.Module> modules,
                                       class_3300 resources) {
        // The result keeps module order. An empty module list gives an empty result.
        return modules.stream()
                .map(com.brisarix.client.core.module.Module::getName)
                .filter(name -> resources.method_14486(file(name)).isEmpty())
                .toList();
    }

    /** Logs a warning naming any module tile icon the pack is missing. */
    public static void warnIfMissing(List<com.brisarix.client.core.module.Module> modules,
                                     class_3300 resources) {
        List<String> missing = missing(modules, resources);
        // Nothing is logged when every icon exists.
        if (!missing.isEmpty()) {
            BrisarixClient.LOGGER.warn(
                    "Missing module tile icons for: {}", String.join(", ", missing));
        }
    }
}
