/*
 * Marks a module as new when its added-in version is close to the running client version,
 * comparing only the first three numeric components of versions parsed by the Fabric loader.
 */
package com.brisarix.client.gui;

import com.brisarix.client.core.module.Module;

import java.util.List;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Decides whether a module counts as new for the running client version.
 */
public final class NewModules {
    private NewModules() {}

    public static boolean isNew(Module module, String clientVersion) {
        return isNew(module.getAddedIn(), clientVersion);
    }

    public static boolean any(List<Module> modules, String clientVersion) {
        // Stops at the first new module.
        for (Module module : modules) if (isNew(module, clientVersion)) return true;
        return false;
    }

    static boolean isNew(String addedIn, String clientVersion) {
        SemanticVersion added = semantic(addedIn);
        SemanticVersion client = semantic(clientVersion);
        // A missing or unparsable version, or one that is not semantic, never counts as new.
        if (added == null || client == null) return false;
        // Missing components count as 0, so "1.4" is read as 1.4.0; pre-release and build parts
        // are not compared.
        int major = component(added, 0);
        int minor = component(added, 1);
        int patch = component(added, 2);
        // New in the release it was added in, the next patch, or the next minor's .0: added 1.4.2
        // is new for clients 1.4.2, 1.4.3 and 1.5.0, but not 1.4.4 or 1.6.0.
        return isRelease(client, major, minor, patch)
            || isRelease(client, major, minor, patch + 1)
            || isRelease(client, major, minor + 1, 0);
    }

    private static boolean isRelease(SemanticVersion version,
                                     int major, int minor, int patch) {
        return component(version, 0) == major && component(version, 1) == minor
            && component(version, 2) == patch;
    }

    private static int component(SemanticVersion version, int index) {
        return index < version.getVersionComponentCount()
            ? version.getVersionComponent(index) : 0;
    }

    private static SemanticVersion semantic(String version) {
        if (version == null) return null;
        // A parse failure and a non-semantic result both become null.
        try { return Version.parse(version) instanceof SemanticVersion semantic ? semantic : null; }
        catch (VersionParsingException exception) { return null; }
    }
}
