/*
 * Holds the registered modules in a list and hands it out read-only. It finds a module by its
 * exact name and passes tick and frame callbacks to every module in registration order.
 */
package com.brisarix.client.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Keeps every module in registration order, which is also the menu's order.
 */
public final class ModuleManager {
    private final List<Module> modules = new ArrayList<>();

    public void register(Module module) {
        // Duplicates are not refused; an instance registered twice is ticked twice, and getModule
        // returns the copy registered first.
        modules.add(module);
    }

    /** Read-only, in registration order. */
    public List<Module> getModules() {
        return Collections.unmodifiableList(modules);
    }

    /** The first module with exactly this name; the match is case-sensitive. */
    public Optional<Module> getModule(String name) {
        for (Module module : modules) {
            // A linear scan, with the first match winning when two modules share a name.
            if (module.getName().equals(name)) return Optional.of(module);
        }
        return Optional.empty();
    }

    /** Ticks every module; each checks its own enabled state. */
    public void tickAll() {
        for (Module module : modules) {
            module.onTick();
        }
    }

    /** Runs every module's per-frame hook. */
    public void frameTickAll() {
        for (Module module : modules) {
            module.onFrame();
        }
    }
}
