/*
 * Wires the client's cosmetics at startup. initialize sets up shield equipment, configures the
 * shared cape manager's registry and access, and in development also its external folder. It then
 * creates the cape settings module, a server-backed provider and the cape service, and hooks them
 * into Fabric tick, connection, lifecycle, rendering and resource-reload events. Badge lookups
 * reach the cape service through an anonymous listener, and the manager reads the module's
 * settings through bound method references.
 */
package com.brisarix.client.cosmetics;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.DevelopmentCapes;
import com.brisarix.client.cosmetics.cape.external.ExternalCapeFolder;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.remote.ServerCapeProvider;
import com.brisarix.client.cosmetics.cape.render.CapeFeatureRenderer;
import com.brisarix.client.cosmetics.cape.render.CapeParallaxRenderer;
import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.store.ShieldEquipment;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_4013;

/**
 * Client-side cosmetics bootstrap: shield equipment, headwear and capes.
 */
public final class BrisarixCosmetics
{

    /**
     * Written only by initialize and exposed through the static accessors.
     */
    private static CapesModule capesModule;
    private static CapeService capeService;

    private BrisarixCosmetics()
    {
    }

    /**
     * The cape module registered at startup (settings, selection, debug view), or {@code null}
     * before {@link #initialize()} runs.
     */
    public static CapesModule capesModule()
    {
        return capesModule;
    }

    /**
     * The cape service, or {@code null} before {@link #initialize()} runs.
     */
    public static CapeService capeService()
    {
        return capeService;
    }

    /**
     * Registers shield equipment, headwear, and the cape registry, service, renderer, reloader
     * and settings module.
     *
     * @return The cape module.
     */
    public static CapesModule initialize()
    {
        ShieldEquipment.initialize();

        // The shared manager that each later step configures: registry, access, folder, provider,
        // setting bindings and event listeners.
        CapeManager capes = CapeManager.get();
        // The development flag decides whether development capes are registered, whether every
        // cape is unlocked and whether the external cape folder is used; it is also passed to the
        // cape service.
        boolean dev = FabricLoader.getInstance().isDevelopmentEnvironment();
        DevelopmentCapes.registerAll(capes.registry(), dev);
        // DEVELOPMENT has unlockAll set, so every cape passes canUse; LOCKED owns nothing, so only
        // a null or NONE cape id passes until the access is replaced.
        capes.setAccess(dev ? CapeAccess.DEVELOPMENT : CapeAccess.LOCKED);
        if (dev)
        {
            // Creates config/brisarix/capes if needed before pointing the manager at it and
            // loading its capes.
            Path folder = FabricLoader.getInstance().getConfigDir()
                .resolve("brisarix").resolve("capes");
            ExternalCapeFolder.ensureExists(folder);
            capes.setCapesFolder(folder);
            capes.reloadFolderCapes();
        }

        // The module must exist before the provider and the service, because the provider reads
        // the selected cape id from it and the service takes it as a constructor argument.
        CapesModule module = new CapesModule(capes.registry());
        capesModule = module;
        ServerCapeProvider provider = new ServerCapeProvider(module::getSelectedCapeId);
        capes.setProvider(provider);
        CapeService service = new CapeService(BadgeManager.apiBaseUrl(), dev, module, provider);
        capeService = service;
        // Bridges badge lookups to the cape service. Resolve requests are gated by the service. A
        // live cape update is applied to the provider for that player at once and also handed to
        // the service's want call.
        BadgeManager.setCapeListener(new BadgeManager.CapeListener()
        {
            @Override public boolean wantsResolve()
            {
                return service.wantsResolve();
            }

            @Override public void onResolved(List<UUID> requested,
                                             Map<UUID, String> equipped, long catalog)
            {
                service.onResolved(requested, equipped, catalog);
            }

            @Override public void onLiveCape(UUID uuid, String capeId)
            {
                provider.applyOne(uuid, capeId);
                service.want(capeId);
            }

            @Override public void onLiveCatalog(long catalog)
            {
                service.onLiveCatalog(catalog);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(service::tick);
        Headwear.initialize(service);
        // Join and disconnect notify the service, and client shutdown closes it; disconnect also
        // clears the cape manager through a second listener further down.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> service.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> service.onDisconnect());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> service.close());

        // The settings are bound as method references rather than copied values, so the manager
        // reads the module's current toggles each time it calls them.
        capes.bindSettings(module::isEnabled, module::getPhysicsMode, module::isShowSkeleton);
        capes.bindDebug(module::getLayerView, module::isAnimationPaused);
        // Shaders need both the module toggle and CapeParallaxRenderer.available(); with the
        // toggle off, && skips the availability check.
        capes.bindShaders(() -> module.isCosmeticShaders() && CapeParallaxRenderer.available());

        // Only player renderers get the custom cape layer.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
            (renderType, rendererFactory, registrationHelper, context) ->
            {
                if ((Object) rendererFactory instanceof class_1007<?> playerRenderer)
                {
                    registrationHelper.register(new CapeFeatureRenderer(
                        playerRenderer,
                        context.method_64071()));
                }
            });

        LivingEntityFeatureRenderEvents.ALLOW_CAPE_RENDER.register(
            CapeRenderStateBridge::allowVanillaCape);

        // The manager ticks every client tick, and its clear method runs on every world change and
        // on disconnect.
        ClientTickEvents.END_CLIENT_TICK.register(capes::tick);
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> capes.clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> capes.clear());

        // Cape textures are reloaded through a resource reloader with id
        // brisarix-client:cape_textures.
        ResourceLoader.get(class_3264.field_14188).registerReloader(
            class_2960.method_60655("brisarix-client", "cape_textures"),
            (class_4013) capes::reloadTextures);

        BrisarixClient.LOGGER.info("Cape system initialized with {} capes",
            capes.registry().all().size() - 1);
        return module;
    }

}
