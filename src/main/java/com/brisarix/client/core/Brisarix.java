package com.brisarix.client.core;

import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.module.ModuleManager;
import com.brisarix.client.hud.HudManager;

/**
 * Singleton holder for the Brisarix client's core managers.
 *
 * <p>Other client code should reach these managers through this single
 * entry point.
 */
public final class Brisarix {

    /**
     * These are built once, in this order, when the class is first used, for example by a render
     * callback calling modules(). ConfigManager is created last, after the other managers and the
     * settings exist.
     */
    private static final ModuleManager MODULE_MANAGER = new ModuleManager();
    private static final KeybindManager KEYBIND_MANAGER = new KeybindManager();
    private static final HudManager HUD_MANAGER = new HudManager();
    private static final ClientSettings CLIENT_SETTINGS = new ClientSettings();
    private static final ConfigManager CONFIG_MANAGER = new ConfigManager();

    /**
     * There are no instances. Everything is reached through the static accessors, and each one
     * always returns the same object.
     */
    private Brisarix() {
    }

    /**
     * Returns the central {@link ModuleManager}.
     *
     * @return the shared module manager
     */
    public static ModuleManager modules() {
        return MODULE_MANAGER;
    }

    /**
     * Returns the shared keybind manager.
     *
     * @return the shared keybind manager
     */
    public static KeybindManager keybinds() {
        return KEYBIND_MANAGER;
    }

    /**
     * Returns the central HUD element manager.
     *
     * @return the shared HUD manager
     */
    public static HudManager hud() {
        return HUD_MANAGER;
    }

    /**
     * Returns the shared client-wide settings.
     *
     * @return client settings
     */
    public static ClientSettings clientSettings() {
        return CLIENT_SETTINGS;
    }

    /**
     * Returns the shared config manager.
     *
     * @return the shared config manager
     */
    public static ConfigManager config() {
        return CONFIG_MANAGER;
    }
}
