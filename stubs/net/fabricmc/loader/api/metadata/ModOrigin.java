// Stand-in for Fabric Loader's ModOrigin: only the members this mod calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

/** Where a mod was loaded from: a jar or a folder ({@code PATH}), or somewhere unknown. */
public final class ModOrigin {
    public enum Kind { PATH, UNKNOWN }

    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = List.copyOf(paths);
    }

    public Kind getKind() {
        return kind;
    }

    /** The jar or folder for a {@code PATH} origin; empty otherwise. */
    public List<Path> getPaths() {
        return paths;
    }
}
