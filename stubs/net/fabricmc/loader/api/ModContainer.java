// Stand-in for Fabric Loader's ModContainer: only the members this mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** A loaded mod: its metadata and where it was loaded from. */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;

    ModContainer(ModMetadata metadata, ModOrigin origin) {
        this.metadata = metadata;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }
}
