// Stand-in for Fabric API's resource loader (ResourceLoader): only the members this mod calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_4013;

public final class ResourceLoader {
    private static final Map<class_3264, ResourceLoader> LOADERS = new HashMap<>();

    private final Map<class_2960, class_4013> reloaders = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(class_3264 type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    /**
     * Only records the reloader; Fabric API also runs it during resource reloads.
     */
    public synchronized void registerReloader(class_2960 id, class_4013 reloader) {
        Objects.requireNonNull(reloader, "reloader");
        if (reloaders.putIfAbsent(id, reloader) != null) {
            throw new IllegalStateException("A resource reloader with id " + id + " is already registered");
        }
    }

    // For the launcher: the registered reloaders by id, in registration order.
    public synchronized Map<class_2960, class_4013> reloaders() {
        return new LinkedHashMap<>(reloaders);
    }
}
