package com.brisarix.client.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the updater for Brisarix's Client before launch. Does nothing in a
 * development environment.
 */
public final class UpdaterPreLaunch implements PreLaunchEntrypoint {
    static final String MOD_ID = "brisarix-client";
    static final String NAME = "Brisarix's Client";
    static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Updater");

    static volatile Updater updater;
    /** Whether automatic updates are enabled (default: on). */
    static volatile BooleanSupplier enabled = () -> true;
    /** Notices reported by the updater, kept for later display. */
    static final Queue<String[]> NOTICES = new ConcurrentLinkedQueue<>();

    @Override
    public void onPreLaunch() {
        // Catching Throwable means any failure here, including a bad version or sequence number,
        // only disables the updater and never stops the game from launching.
        try {
            FabricLoader fl = FabricLoader.getInstance();
            if (fl.isDevelopmentEnvironment()) return; // never in the IDE
            Updater u = new Updater(settings(fl), (kind, title, body) -> {
                LOGGER.info("[updater] {}: {}", title, body);
                NOTICES.add(new String[]{kind, title, body});
            });
            u.startup();
            // Published only after startup() returns, so if startup throws, updater stays null.
            updater = u;
        } catch (Throwable t) {
            LOGGER.warn("Brisarix updater disabled", t);
        }
    }

    /** Reads the channel requested in the tester's config file, or null if it cannot be read. */
    private static String testerChannel(Path gameDir) {
        try {
            return Files.readString(gameDir.resolve("config/brisarix/updater-channel.txt"))
                .strip();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static Updater.Settings settings(FabricLoader fl) throws Exception {
        var self = fl.getModContainer(MOD_ID).orElseThrow();
        Properties build = new Properties();
        try (var in = UpdaterPreLaunch.class.getResourceAsStream("/brisarix-updater.properties")) {
            // A missing resource leaves every property at its default, such as an empty track.
            if (in != null) build.load(in);
        }
        String track = build.getProperty("track", "").trim();
        // Only the track's testing channel may be requested; anything else
        // falls back to the track itself.
        String requested = System.getProperty("brisarix.updater.channel");
        // The tester file is read only when the system property is absent.
        if (requested == null) requested = testerChannel(fl.getGameDir());
        // With track "stable", only "stable-testing" is accepted; any other request yields
        // "stable".
        String channel = requested != null
            && requested.equals(track + "-testing") ? requested : track;
        String baseUrl = build.getProperty("baseUrl", "").trim();
        String override = System.getProperty("brisarix.updater.baseUrl");
        // The base URL may be overridden by a system property the policy accepts.
        if (override != null && override.startsWith("http://")
                && Policy.secureBase(override)) {
            baseUrl = override;
        }
        Map<String, String> keys = new LinkedHashMap<>();
        for (String kv : build.getProperty("keys", "").split(",")) {
            int i = kv.indexOf(':');
            // i > 0 skips entries with no colon or an empty name. The split is at the first colon,
            // so "a:b:c" gives key "a" and value "b:c". A repeated name overwrites the earlier
            // value.
            if (i > 0) keys.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        // Path of the running mod's jar, if it was loaded from a single file.
        List<Path> origin = self.getOrigin().getKind() == ModOrigin.Kind.PATH
            ? self.getOrigin().getPaths() : List.of();
        // Zero or several origin paths give no jar.
        Path jar = origin.size() == 1
            ? origin.getFirst().toAbsolutePath().normalize() : null;
        // With a refusal the updater stays inactive and gets no jar.
        String refusal = jar == null ? "mod is not loaded from a single file"
            : JarLocator.refusal(jar, MOD_ID);
        if (refusal != null) {
            LOGGER.info("Brisarix updater inactive: {}", refusal);
            // The refusal text is still passed to the settings.
            jar = null;
        }
        // The lambda reads the volatile field on every call, so replacing enabled later still
        // takes effect.
        return new Updater.Settings(MOD_ID, NAME, channel, () -> enabled.getAsBoolean(),
            baseUrl, keys, fl.getGameDir(), jar, refusal,
            Version.parse(self.getMetadata().getVersion().getFriendlyString()),
            fl.getModContainer("minecraft").orElseThrow()
                .getMetadata().getVersion().getFriendlyString(),
            Version.parse(fl.getModContainer("fabricloader").orElseThrow()
                .getMetadata().getVersion().getFriendlyString()),
            Runtime.version().feature(), Long.parseLong(build.getProperty("sequenceFloor", "0").trim()));
    }
}
