// Stand-in for Fabric Loader's FabricLoader: only the members this mod calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * The loader as this build runs it. The mods are those whose {@code fabric.mod.json} is on the
 * class path (the first one per id wins), each with the jar or folder it was read from as its
 * origin; besides them only the game ({@code minecraft}) and the loader ({@code fabricloader})
 * are there. The game folder is the system property {@code brisarix.gameDir}, else the working
 * folder, read once. Never a development environment.
 */
public final class FabricLoader {
    /** The game and loader versions the stand-ins stand for. */
    public static final String MINECRAFT_VERSION = "1.21.11";
    public static final String LOADER_VERSION = "0.17.3";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> descriptors = new LinkedHashMap<>();

    private FabricLoader() {
        String dir = System.getProperty("brisarix.gameDir");
        gameDir = Path.of(dir == null || dir.isBlank() ? "" : dir).toAbsolutePath().normalize();
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                load(found.nextElement());
            }
        } catch (IOException | VersionParsingException e) {
            throw new IllegalStateException("could not read fabric.mod.json: " + e.getMessage(), e);
        }
        builtin("minecraft", "Minecraft", MINECRAFT_VERSION);
        builtin("fabricloader", "Fabric Loader", LOADER_VERSION);
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** {@code <gameDir>/config}, created when missing, as Fabric Loader does. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("could not create " + dir, e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * The class names listed under {@code entrypoints.<key>} in the loaded mods'
     * {@code fabric.mod.json}, in order; for the launcher, which creates and calls them.
     */
    public List<String> entrypointClasses(String key) {
        List<String> out = new ArrayList<>();
        for (JsonObject json : descriptors.values()) {
            JsonElement entrypoints = json.get("entrypoints");
            if (entrypoints == null || !entrypoints.isJsonObject()
                    || !(entrypoints.getAsJsonObject().get(key) instanceof JsonArray list)) {
                continue;
            }
            // Any adapter key is ignored, and the value is taken whole as a class name, whereas
            // Fabric Loader hands it to the named language adapter, whose default also accepts
            // Class::member forms.
            for (JsonElement e : list) {
                // An entry is a class name, or an object whose "value" is one.
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    private void load(URL url) throws IOException, VersionParsingException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false); // leaves no jar open behind it
        JsonObject json;
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) {
            return;
        }
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Version version = Version.parse(json.get("version").getAsString());
        mods.put(id, new ModContainer(new ModMetadata(id, name, version), origin(url)));
        descriptors.put(id, json);
    }

    private void builtin(String id, String name, String version) {
        try {
            mods.putIfAbsent(id, new ModContainer(new ModMetadata(id, name, Version.parse(version)),
                    new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of())));
        } catch (VersionParsingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The jar ({@code jar:file:...!/fabric.mod.json}) or folder ({@code file:...}) a file came from. */
    private static ModOrigin origin(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                String inner = uri.getRawSchemeSpecificPart();
                int bang = inner.indexOf("!/");
                Path jar = Path.of(URI.create(bang < 0 ? inner : inner.substring(0, bang)));
                return new ModOrigin(ModOrigin.Kind.PATH, List.of(jar));
            }
            if ("file".equals(uri.getScheme())) {
                return new ModOrigin(ModOrigin.Kind.PATH, List.of(Path.of(uri).getParent()));
            }
        } catch (Exception e) {
            // an origin that is no file on this machine is unknown
        }
        return new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of());
    }
}
