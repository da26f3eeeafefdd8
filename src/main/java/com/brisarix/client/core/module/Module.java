/*
 * Base class for feature modules. Each module has a fixed name, description and category, an
 * enabled flag, settings that subclasses append from their field initialisers, and hooks that do
 * nothing until overridden. The client calls onTick and onFrame on every module whatever its
 * state. It also passes key presses and releases on, and saves and loads config through
 * migrateLegacySettings, writeExtraConfig and readExtraConfig. setEnabled is the only place that
 * runs onEnable and onDisable.
 */
package com.brisarix.client.core.module;

import com.google.gson.JsonObject;
import com.brisarix.client.core.settings.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of every feature module: a name, a category, an enabled state and a list of settings,
 * plus hooks the client calls on every module.
 *
 * <p>Modules keep identity equality: they are map keys in the keybind manager and the menu.
 */
public abstract class Module {
    private final String name;
    private final String description;
    private final ModuleCategory category;
    /** In registration order, hidden settings included. */
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * Changed after construction only through setEnabled.
     */
    private boolean enabled;
    /** Version that introduced the module, or null when it is not marked new. */
    private String addedIn;

    /** A module that starts disabled, so a fresh install plays like vanilla. */
    protected Module(String name, String description, ModuleCategory category) {
        // Passing true for disabledByDefault leaves enabled false.
        this(name, description, category, true);
    }

    /**
     * Passing false starts the module enabled: used where the disabled state hides something
     * vanilla shows (Scoreboard Toggle) or where the feature only adds to vanilla input.
     */
    protected Module(String name, String description, ModuleCategory category, boolean disabledByDefault) {
        this.name = name;
        this.description = description;
        this.category = category;
        // Set directly: no onEnable runs while the subclass is still being built.
        this.enabled = !disabledByDefault;
    }

    /** The exact display name; config, presets and lookups key on it. */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ModuleCategory getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Only a real change runs onEnable or onDisable. Callers save the config themselves. */
    public void setEnabled(boolean enabled) {
        // Setting the same state twice runs no hook, so onEnable never runs twice without an
        // onDisable between.
        if (this.enabled == enabled) return;
        // The flag is set before the hook runs, so isEnabled inside onEnable already returns true.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    /** Read-only, in registration order. */
    public List<Setting<?>> getSettings() {
        // The view reflects settings added later through addSetting, but it cannot itself be
        // changed.
        return Collections.unmodifiableList(settings);
    }

    /** Appends a setting and returns it with its own type, for field initialisers. */
    protected <T extends Setting<?>> T addSetting(T setting) {
        // Field initialisers run in declaration order after the Module constructor, so the order
        // in which fields are declared is the order in which settings are registered.
        settings.add(setting);
        return setting;
    }

    protected void setAddedIn(String version) {
        this.addedIn = version;
    }

    public String getAddedIn() {
        return addedIn;
    }

    public boolean isListedInMenu() {
        // Returns true for every module that does not override it.
        return true;
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    /** Called every client tick on every module, enabled or not. */
    public void onTick() {
    }

    /** Called every frame on every module, enabled or not. */
    public void onFrame() {
    }

    /** The module's key went down. By default it toggles the module. */
    public void onKeyPress() {
        // The toggle goes through setEnabled, so the hooks run. An override that does not call
        // super loses the toggle.
        setEnabled(!isEnabled());
    }

    /** The module's key went up, whatever the enabled state. */
    public void onKeyRelease() {
    }

    /** Rewrites legacy keys of the saved settings before they are read. */
    public void migrateLegacySettings(JsonObject settings) {
    }

    /** Writes extra state onto the module's saved object, beside "settings". */
    public void writeExtraConfig(JsonObject moduleObj) {
    }

    /** Reads back what writeExtraConfig wrote. */
    public void readExtraConfig(JsonObject moduleObj) {
    }
}
