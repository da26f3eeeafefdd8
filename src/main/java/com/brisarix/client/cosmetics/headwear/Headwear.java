/*
 * Wires up the hats module. A hat service is built over an optional backend transport that shares
 * the cape service. A delivered-hat registry with its own cache and worker is built when there is
 * an origin. Badge events, client ticks, the tip hotkey, joins, disconnects and shutdown are all
 * routed to these two objects. Until initialize runs, service and registry stay null, and the
 * static accessors answer with null, false or an empty list. For names and tipping, built-in
 * variants take precedence over delivered entries.
 */
package com.brisarix.client.cosmetics.headwear;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.HatTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_634;

/** The hats module: delivered hats, bundled hats, live updates, rendering. */
public final class Headwear {

    /**
     * Starts as an empty set so assets() never returns null before initialize replaces it with the
     * jar's contents.
     */
    private static HatAssets assets = new HatAssets(Map.of(), Set.of());
    /**
     * Null until initialize runs; callers of service() must handle that.
     */
    private static HatService service;
    /**
     * Stays null after initialize when the badge service origin is empty, which turns off every
     * delivered-hat path below.
     */
    private static HatRegistry registry;

    private Headwear() {}

    /** The delivered-hat catalog, or null when delivery is off. */
    public static HatRegistry registry() {
        return registry;
    }

    /** {@code true} when {@code hatId} is in the live catalog. */
    public static boolean listed(String hatId) {
        // The field is read once into a local so the null check and the call use the same
        // reference; the next three accessors follow the same pattern.
        HatRegistry r = registry;
        return r != null && r.listed(hatId);
    }

    /** Ids of the delivered hats. */
    public static Collection<String> delivered() {
        HatRegistry r = registry;
        return r == null ? List.of() : r.ids();
    }

    /** Ensure {@code hatId}'s files are (being) cached. */
    public static void want(String hatId) {
        HatRegistry r = registry;
        if (r != null) r.want(hatId);
    }

    /** Re-poll the hat catalog now. */
    public static void refreshCatalog() {
        HatRegistry r = registry;
        if (r != null) r.refreshCatalog();
    }

    /** The display name for {@code hatId}, or null. */
    public static String name(String hatId) {
        // The lookup order is the built-in variant, then the delivered entry's name, then
        // registry.name(hatId); a non-built-in id with no registry gives null.
        HatVariant builtIn = HatVariant.byId(hatId);
        if (builtIn != null) return builtIn.displayName();
        HatRegistry.Delivered delivered = registry == null ? null : registry.get(hatId);
        return delivered != null ? delivered.name()
                : registry == null ? null : registry.name(hatId);
    }

    /** Whether {@code hatId} can be tipped, by either knowledge source; unknown → false. */
    public static boolean tips(String hatId) {
        // For ids that are not built in, a missing registry or an unknown id gives false rather
        // than an error.
        HatVariant builtIn = HatVariant.byId(hatId);
        if (builtIn != null) return builtIn.style().tips;
        HatRegistry.Delivered delivered = registry == null ? null : registry.get(hatId);
        return delivered != null && delivered.tips();
    }

    /** Bundled hat textures. */
    public static HatAssets assets() {
        return assets;
    }

    /** The wearing service, or null before {@link #initialize}. */
    public static HatService service() {
        return service;
    }

    /**
     * Wires assets, the backend, the badge listener and the input/tick/render hooks.
     * The {@code capes} service is passed to the hat transport so hats ride the same
     * backend as capes.
     */
    public static void initialize(CapeService capes) {
        assets = HatAssets.fromJar();
        // The development-environment flag goes to both the transport and the service.
        boolean allowPrivateBackend = FabricLoader.getInstance().isDevelopmentEnvironment();
        HatService.Backend backend = null;
        String origin = BadgeManager.apiBaseUrl();
        // The backend stays null when the origin is empty or capes is null; the service below is
        // still created, just without a backend.
        if (!origin.isEmpty() && capes != null) {
            try {
                HatTransport transport = new HatTransport(origin, allowPrivateBackend, capes);
                // The method reference adapts the transport's request method to the Backend
                // interface.
                backend = transport::request;
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the transport constructor means the origin was
                // rejected; hats go offline and initialization continues.
                BrisarixClient.LOGGER.warn("Hats are offline: the badge service origin is not usable");
            }
        }
        // Each executor uses a single daemon thread, so pending hat work never keeps the JVM from
        // exiting.
        HatService hats = new HatService(backend, allowPrivateBackend, gameHost(),
                Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Brisarix-Hats");
                    t.setDaemon(true);
                    return t;
                }),
                System::currentTimeMillis);
        service = hats;

        // the delivered-hat catalog; needs the resolved origin.
        HatRegistry delivered = origin.isEmpty() ? null : new HatRegistry(origin,
                CapeSessions.newHttpClient(),
                Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Brisarix-Hat-Bundles");
                    t.setDaemon(true);
                    return t;
                }),
                // Runs completions on the client thread, where textures are uploaded.
                task -> class_310.method_1551().execute(task),
                System::currentTimeMillis,
                FabricLoader.getInstance().getGameDir().resolve("brisarix-cache").resolve("hats"),
                gameTextures());
        registry = delivered;
        // Whenever the service reports that a hat is needed, the registry is asked to cache it;
        // this link exists only when there is a registry.
        if (delivered != null) hats.onNeeded(delivered::want);

        // Resolved lookups and live hat changes go to the service; a catalog notice triggers a
        // re-poll of the registry.
        BadgeManager.setHatListener(new BadgeManager.HatListener() {
            @Override
            public void onResolved(List<UUID> requested, Map<UUID, String> worn) {
                hats.onResolved(requested, worn);
            }

            @Override
            public void onLiveHat(UUID player, String hatId) {
                hats.onLive(player, hatId);
            }

            @Override
            public void onCatalog() {
                Headwear.refreshCatalog();
            }
        });

        // the tip hotkey: unbound by default so it never collides.
        class_304 tip = KeyBindingHelper.registerKeyBinding(new class_304("key.brisarix.tip_hat",
                class_3675.class_307.field_1668, class_3675.field_16237.method_1444(),
                class_304.class_11900.field_62556));

        // On every client tick the service receives the UUID read through
        // method_1548().method_44717(), the registry ticks, and the loop calls tip once for each
        // time tip.method_1436() returns true, stamping each call with a fresh nanoTime.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            hats.tick(client.method_1548().method_44717());
            if (delivered != null) delivered.tick();
            while (tip.method_1436()) hats.tip(System.nanoTime());
        });

        // A join resets the service and re-polls the catalog; a disconnect only notifies the
        // service.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            hats.onJoin();
            refreshCatalog();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> hats.onDisconnect());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            hats.close();
            if (delivered != null) delivered.close();
        });

        LivingEntityFeatureRendererRegistrationCallback.EVENT
                .register((type, renderer, helper, context) -> {
                    // The cast to Object allows the pattern test; only renderers that are
                    // class_1007 get a HatFeatureRenderer.
                    if ((Object) renderer instanceof class_1007<?> player) {
                        helper.register(new HatFeatureRenderer(player));
                    }
                });

        // Counts the built-in variants whose textures the bundled assets can supply.
        BrisarixClient.LOGGER.info("Headwear initialized: {} of {} hat variants available",
                HatVariant.ALL.stream().filter(assets::available).count(),
                HatVariant.ALL.size());
    }

    /** Game-owned textures for the delivered-hat cache. */
    private static HatRegistry.Textures gameTextures() {
        return new HatRegistry.Textures() {
            @Override
            public class_2960 upload(String id, long version, byte[] png) throws IOException {
                // An IOException raised while reading the PNG bytes propagates to the registry
                // that called upload.
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(png));
                // Because the version is part of the path, each version gets its own location; for
                // example, id crown at version 3 becomes hats/delivered/crown/3 under
                // brisarix-client.
                class_2960 location = class_2960.method_60655("brisarix-client",
                        "hats/delivered/" + id + "/" + version);
                class_310.method_1551().method_1531()
                        .method_4616(location, new class_1043(location::toString, image));
                return location;
            }

            @Override
            public void release(class_2960 location) {
                // Release expects a location that upload returned.
                class_310.method_1551().method_1531().method_4615(location);
            }
        };
    }

    /** Client-thread adapter over the shared PlayerProof factory + the online check. */
    private static HatService.Host gameHost() {
        return new HatService.Host() {
            @Override
            public void onClientThread(Runnable task) {
                // Runs tasks on the same executor that the registry uses for completions.
                class_310.method_1551().execute(task);
            }

            @Override
            public CapeSessions.Proof proof(UUID account) {
                // A proof is captured on each call, and the returned lambda answers challenges
                // through forChallenge.
                PlayerProof proof = PlayerProof.capture(class_310.method_1551(), account);
                return proof::forChallenge;
            }

            @Override
            public boolean present(UUID player) {
                // Returns false when method_1562() gives null or when the player is not found
                // there.
                class_634 network = class_310.method_1551().method_1562();
                return network != null && network.method_2871(player) != null;
            }
        };
    }
}
