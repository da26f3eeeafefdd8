// Stand-in for Minecraft's resource manager (class_3300): only the members this mod calls.
package net.minecraft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

// The default lookup reads the class path under assets/<namespace>/<path>, so `new class_3300() {}`
// is a resource manager over the built-in resources.
public interface class_3300 {
    /**
     * No resource packs are consulted and nothing can override a built-in file, whereas
     * Minecraft's manager layers the enabled packs.
     */
    default Optional<class_3298> method_14486(class_2960 id) {
        String name = "assets/" + id.method_12836() + "/" + id.method_12832();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader != null ? loader : class_3300.class.getClassLoader()).getResource(name);
        return url == null ? Optional.empty() : Optional.of(new class_3298(url::openStream));
    }

    default InputStream open(class_2960 id) throws IOException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString())).method_14482();
    }

    default BufferedReader openAsReader(class_2960 id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }
}
