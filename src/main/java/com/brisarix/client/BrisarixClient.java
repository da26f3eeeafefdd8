package com.brisarix.client;

import com.brisarix.client.audio.AudioBridge;
import com.brisarix.client.audio.CustomSoundLibrary;
import com.brisarix.client.badge.BadgeBridge;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.compat.RenderEventCompatibility;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ModuleIconResources;
import com.brisarix.client.gui.title.BackWeaponFeatureRenderer;
import com.brisarix.client.gui.title.CrowdRenderer;
import com.brisarix.client.gui.title.HandItemFeatureRenderer;
import com.brisarix.client.gui.title.IntroRestartPrompt;
import com.brisarix.client.gui.title.PerspectiveFigureRenderer;
import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;
import com.brisarix.client.modules.combat.CombatHitboxesBridge;
import com.brisarix.client.modules.combat.CombatHitboxesModule;
import com.brisarix.client.modules.combat.CooldownsModule;
import com.brisarix.client.modules.combat.ToggleSprintModule;
import com.brisarix.client.modules.hud.AngleDisplayModule;
import com.brisarix.client.modules.hud.ArmorHudModule;
import com.brisarix.client.modules.hud.DirectionModule;
import com.brisarix.client.modules.hud.EffectInfoBridge;
import com.brisarix.client.modules.hud.EffectInfoModule;
import com.brisarix.client.modules.hud.FpsModule;
import com.brisarix.client.modules.hud.HeartOverlayModule;
import com.brisarix.client.modules.hud.KeystrokesModule;
import com.brisarix.client.modules.hud.PingModule;
import com.brisarix.client.modules.hud.ReachDisplayBridge;
import com.brisarix.client.modules.hud.ReachDisplayModule;
import com.brisarix.client.modules.hud.SaturationBridge;
import com.brisarix.client.modules.hud.SaturationModule;
import com.brisarix.client.modules.hud.TitleTweaksModule;
import com.brisarix.client.modules.hud.TotemPopBridge;
import com.brisarix.client.modules.hud.TotemPopCounterModule;
import com.brisarix.client.modules.render.ZoomModule;
import com.brisarix.client.modules.utility.ChatTweaksModule;
import com.brisarix.client.modules.utility.ContainerTooltipsModule;
import com.brisarix.client.modules.utility.InventoryGuiTweakModule;
import com.brisarix.client.modules.utility.MouseTweaksModule;
import com.brisarix.client.modules.utility.NoItemClicksModule;
import com.brisarix.client.modules.utility.PerspectiveModule;
import com.brisarix.client.modules.visual.AltHiderModule;
import com.brisarix.client.modules.visual.BlockOutlineModule;
import com.brisarix.client.modules.visual.CrosshairsBridge;
import com.brisarix.client.modules.visual.CrosshairsModule;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.brisarix.client.modules.visual.EnchantGlintModule;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.FogSettingsModule;
import com.brisarix.client.modules.visual.FullBrightModule;
import com.brisarix.client.modules.visual.HurtCamModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.visual.MotionBlurModule;
import com.brisarix.client.modules.visual.MotionBlurRenderer;
import com.brisarix.client.modules.visual.NametagsModule;
import com.brisarix.client.modules.visual.ParticleTweaksModule;
import com.brisarix.client.modules.visual.ScoreboardToggleBridge;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemHighlighterModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;
import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;
import com.brisarix.client.notify.AnnouncementService;
import com.brisarix.client.preset.PresetApplier;
import com.brisarix.client.store.LeaderboardPrivacy;
import com.brisarix.client.tooltip.ContainerTooltips;
import com.brisarix.client.updater.BrisarixUpdater;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_4013;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the Brisarix Client mod.
 *
 * This class wires every subsystem together: the module manager, keybindings,
 * the HUD, saved configuration, and the render hooks. Modules are registered
 * here - add new ones to {@link #registerModules()}.
 */
public class BrisarixClient implements ClientModInitializer {

    /**
     * Used both for the mod-container lookup and as the namespace of every identifier registered
     * here.
     */
    public static final String MOD_ID = "brisarix-client";

    /**
     * The running client version, read from the mod's metadata, or
     * "development" when the mod container is not found.
     */
    public static final String VERSION = FabricLoader.getInstance()
        .getModContainer(MOD_ID)
        .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
        .orElse("development");

    /** Shared logger for the whole mod. */
    public static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Client");

    /** Custom Text module; its text is loaded and saved separately from the other modules. */
    private CustomTextModule customText;

    /** Kept after registration so it can be handed to the world render hooks. */
    private CombatHitboxesModule combatHitboxes;

    /** Same reason as {@link #combatHitboxes}. */
    private BlockOutlineModule blockOutline;

    /** Reach Display module, also handed to {@link ReachDisplayBridge}. */
    private ReachDisplayModule reachDisplay;

    /** Decides whether the vanilla heart row is drawn. */
    private HeartOverlayModule heartOverlay;

    /** Draws over container screens after their background. */
    private TotemHighlighterModule totemHighlighter;

    /** Draws over container screens after their background, like {@link #totemHighlighter}. */
    private ItemHighlighterModule itemHighlighter;

    /** Easy Sounds module, handed to {@link AudioBridge}. */
    private EasySoundsModule easySounds;

    /** Custom Sounds module, handed to {@link AudioBridge}. */
    private CustomSoundsModule customSounds;

    /** Badge manager - ticked, notified of joins and disconnects, closed on exit. */
    private BadgeManager badgeManager;

    /** Shared announcement service - ticked every client tick, closed on exit. */
    private AnnouncementService announcements;

    @Override
    public void onInitializeClient() {
        // Start the in-client auto-updater; a new update notice triggers an early check.
        BrisarixUpdater.install();
        // Assigned after install so an update notice can trigger an early check.
        AnnouncementService.onNewUpdateNotice = BrisarixUpdater::checkSoon;

        // Register the Perspective header figure with the special-GUI registry.
        SpecialGuiElementRegistry.register(context -> new PerspectiveFigureRenderer(
                context.vertexConsumers(), context.client().method_1561()));

        // Crowd renderers for the far and near element variants.
        SpecialGuiElementRegistry.register(ctx -> new CrowdRenderer<>(
                ctx.vertexConsumers(), ctx.client().method_1561(),
                CrowdRenderer.Element.class));
        // One registration for each element class; each class gets its own renderer.
        SpecialGuiElementRegistry.register(ctx -> new CrowdRenderer<>(
                ctx.vertexConsumers(), ctx.client().method_1561(),
                CrowdRenderer.Near.class));

        // Fabric calls listeners in registration order, so this runs before the main tick handler
        // below.
        ClientTickEvents.END_CLIENT_TICK.register(IntroRestartPrompt::tick);

        // Add the back weapon and hand item feature layers to player renderers.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, renderer, helper, context) -> {
                    // Only these renderers get the two layers; every other living entity renderer
                    // is left unchanged.
                    if (renderer instanceof class_1007<?> player) {
                        helper.register(new BackWeaponFeatureRenderer(player));
                        helper.register(new HandItemFeatureRenderer(player));
                    }
                }
        );

        LOGGER.info("Brisarix Client is initializing.");

        // Initialize keybinds first so modules can reference them
        Brisarix.keybinds().registerMenuKeyBinding();
        CustomSoundLibrary.initialize();

        // Register all modules
        registerModules();

        // On every client resource reload, reset visual caches and report
        // module icons that could not be resolved.
        ResourceLoader.get(class_3264.field_14188).registerReloader(
                class_2960.method_60655(MOD_ID, "visual_caches"),
                (class_4013) resources -> {
                    // Runs on every resource reload, not only the first one.
                    MotionBlurRenderer.prepareRetry();
                    ZoomModule.interruptSession();
                    ModuleIconResources.warnIfMissing(Brisarix.modules().getModules(), resources);
                });

        // Snapshot the default values before the saved configuration is loaded.
        PresetApplier.captureDefaults(
                Brisarix.modules().getModules(),
                Brisarix.hud().getElements(),
                Brisarix.clientSettings()
        );

        // Load saved configuration (module states, HUD layout, etc.)
        Brisarix.config().load(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
        Brisarix.config().loadClientSettings(Brisarix.clientSettings());
        // Load the theme after the settings so the first menu already wears
        // the accent the user chose last session.
        Theme.apply(Brisarix.clientSettings());
        // customText is assigned in registerModules, so this must stay after that call.
        Brisarix.config().loadCustomText(customText);

        // Badge manager, made reachable through its bridge.
        badgeManager = new BadgeManager();
        // Set before the tick and join handlers below are registered, since they use the same
        // manager.
        BadgeBridge.setManager(badgeManager);
        announcements = AnnouncementService.shared();

        // Leaderboard privacy, seeded from the saved "hide from leaderboards" setting.
        LeaderboardPrivacy leaderboardPrivacy = new LeaderboardPrivacy(Brisarix.clientSettings().hideFromLeaderboards());

        // Tick keybinds and modules every client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Modules tick before the keybinds in each tick, so a keybind change made this tick is
            // seen by modules on the next tick.
            Brisarix.modules().tickAll();
            badgeManager.tick(client);
            announcements.tick(client);
            // Receives wall-clock milliseconds rather than a tick count.
            leaderboardPrivacy.tick(System.currentTimeMillis());
            // The two actions open the HUD Editor and close the current screen.
            Brisarix.keybinds().tick(
                client,
                () -> client.method_1507(new HudEditorScreen()),
                () -> client.method_1507(null),
                // Only suppress modules while the HUD Editor is the open screen
                client.field_1755 instanceof HudEditorScreen
            );
        });

        // Fires only while a server runs inside this client process. When connected to a remote
        // server it never fires.
        ServerTickEvents.END_SERVER_TICK.register(SaturationBridge::onServerTick);

        ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> badgeManager.onJoin());

        // Leaving a world or server drops per-session state.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ZoomModule.interruptSession();
            badgeManager.onDisconnect();
            ReachDisplayBridge.clearPendingHits();
            MotionBlurRenderer.resetHistory();
            // The lookup depends on this exact name string. If the module is renamed, this
            // silently does nothing. The instance filter guards against another module registered
            // under the same name.
            Brisarix.modules().getModule("Title Tweaks")
                    .filter(TitleTweaksModule.class::isInstance)
                    .map(TitleTweaksModule.class::cast)
                    .filter(TitleTweaksModule::isClearOnDisconnect)
                    .ifPresent(TitleTweaksModule::clearLiveState);
        });

        // World render hooks for the hitbox and block outline modules.
        RenderEventCompatibility.register(combatHitboxes, blockOutline);

        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // A screen change ends any active zoom session.
            ZoomModule.interruptSession();
            // These listeners belong to this screen instance, so they are attached again each time
            // a screen is initialised.
            ScreenEvents.afterBackground(screen).register((callbackScreen, context, mouseX, mouseY, tickDelta) -> {
                totemHighlighter.onAfterBackground(callbackScreen, context, mouseX, mouseY, tickDelta);
                itemHighlighter.onAfterBackground(callbackScreen, context, mouseX, mouseY, tickDelta);
            });
            // Container screens still show the HUD, drawn before the screen itself.
            if (screen instanceof class_465) {
                ScreenEvents.beforeRender(screen).register((callbackScreen, context, mouseX, mouseY, tickDelta) ->
                        Brisarix.hud().renderVisible(context, client));
            }
        });

        // Replace the vanilla heart row instead of adding a second gauge. When
        // Heart Overlay is off (or keeps the vanilla row visible) forward the original
        // element unchanged.
        HudElementRegistry.replaceElement(
                VanillaHudElements.HEALTH_BAR,
                original -> (context, tickCounter) -> {
                    // The vanilla row is dropped only when the module is enabled and also set to
                    // hide it. Every other combination draws it.
                    if (!heartOverlay.isEnabled() || !heartOverlay.isHideVanillaHearts()) {
                        original.render(context, tickCounter);
                    }
                });

        // Register the Hurt Cam edge vignette immediately before the chat layer
        // so chat remains legible.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                class_2960.method_60655(MOD_ID, "hurt_vignette"),
                (context, tickCounter) -> {
                    class_746 localPlayer = class_310.method_1551().field_1724;
                    int colour = localPlayer == null ? 0 : HurtCamModule.vignetteColour(
                            localPlayer.field_6235, localPlayer.field_6254);
                    // A zero colour means nothing to draw. A missing player is also mapped to
                    // zero, so nothing is drawn outside a world.
                    if (colour == 0) {
                        return;
                    }

                    // Gradients fade from the top and bottom edges toward the
                    // centre; the sides get a flat band at half alpha.
                    int width = context.method_51421();
                    int height = context.method_51443();
                    // Example: a height of 240 gives a 60 px band, and a height of 20 gives the 8
                    // px floor. Below a height of 16 the top and bottom gradients overlap.
                    int band = Math.max(8, height / 4);
                    // Same RGB with zero alpha, so each gradient fades to transparent rather than
                    // to a dark colour.
                    int clear = colour & 0x00FFFFFF;
                    context.method_25296(0, 0, width, band, colour, clear);
                    // The colour arguments are swapped relative to the top band, so both gradients
                    // are strongest at the screen edge.
                    context.method_25296(0, height - band, width, height, clear, colour);
                    // With a 60 px band the side strips are 20 px wide. They run only between the
                    // two gradients so the corners are not drawn twice.
                    int depth = band / 3;
                    int edge = withHalf(colour);
                    context.method_25294(0, band, depth, height - band, edge);
                    context.method_25294(width - depth, band, width, height - band, edge);
                });

        // Draw the HUD before the chat layer, but only in game or while chat is open.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                class_2960.method_60655(MOD_ID, "hud"),
                (context, tickCounter) -> {
                    class_310 client = class_310.method_1551();
                    if (client.field_1755 == null || client.field_1755 instanceof class_408) {
                        Brisarix.hud().renderVisible(context, client);
                    }
                });

        // Show the client's name in the bottom-right corner of container screens.
        HudElementRegistry.addLast(
                class_2960.method_60655(MOD_ID, "branding"),
                (context, tickCounter) -> {
                    class_310 client = class_310.method_1551();
                    if (!Brisarix.clientSettings().branding().getValue()) {
                        return;
                    }
                    if (!(client.field_1755 instanceof class_465)) {
                        return;
                    }
                    String label = "Brisarix Client";
                    // Right-aligned with a 4 px margin: x is the width, minus the label width,
                    // minus 4.
                    int x = client.method_22683().method_4486()
                        - client.field_1772.method_1727(label) - 4;
                    // Bottom margin of 4 px above the line height.
                    int y = client.method_22683().method_4502() - client.field_1772.field_2000 - 4;
                    context.method_27535(
                        client.field_1772,
                        class_2561.method_43470(label),
                        x,
                        y,
                        Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x80)
                    );
                });

        // Persist the user's configuration when the game shuts down
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            ZoomModule.interruptSession();
            // Settings are saved before the services below are closed. If saving throws, the later
            // shutdown steps do not run.
            saveAll();
            MotionBlurRenderer.shutdown();
            badgeManager.close();
            announcements.close();
            CustomSoundLibrary.shutdown();
        });

        // Report unresolved module icons once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                ModuleIconResources.warnIfMissing(Brisarix.modules().getModules(), client.method_1478()));

        LOGGER.info("Brisarix Client initialized. Use the Open Brisarix Client keybinding to open the HUD Editor.");
    }

    /** Persists every configuration surface. Runs when the client is stopping. */
    private void saveAll() {
        Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
        Brisarix.config().saveCustomText(customText);
    }

    /**
     * Registers every module with the module manager and assigns default
     * keybindings. Add new feature modules here as the mod grows.
     */
    private void registerModules() {
        ZoomModule zoom = new ZoomModule();
        Brisarix.modules().register(zoom);
        // Default binding only. The saved keybinds loaded later replace it.
        Brisarix.keybinds().bind(zoom, GLFW.GLFW_KEY_C);

        Brisarix.modules().register(new KeystrokesModule());
        Brisarix.modules().register(new ArmorHudModule());
        Brisarix.modules().register(new AngleDisplayModule());
        Brisarix.modules().register(new DirectionModule());
        Brisarix.modules().register(new TitleTweaksModule());
        Brisarix.modules().register(new FpsModule());
        Brisarix.modules().register(new PingModule());
        TotemPopCounterModule totemPopCounter = new TotemPopCounterModule();
        Brisarix.modules().register(totemPopCounter);
        // Each bridge is given its instance right after registration, so later calls through the
        // bridge reach the registered object.
        TotemPopBridge.setInstance(totemPopCounter);
        Brisarix.modules().register(new ToggleSprintModule());
        customText = new CustomTextModule();
        Brisarix.modules().register(customText);
        combatHitboxes = new CombatHitboxesModule();
        Brisarix.modules().register(combatHitboxes);
        CombatHitboxesBridge.setInstance(combatHitboxes);
        Brisarix.modules().register(new FireTweakModule());
        Brisarix.modules().register(new HurtCamModule());
        Brisarix.modules().register(new ParticleTweaksModule());
        Brisarix.modules().register(new MouseTweaksModule());
        Brisarix.modules().register(new NoItemClicksModule());
        Brisarix.modules().register(new ChatTweaksModule());
        Brisarix.modules().register(new PerspectiveModule());
        blockOutline = new BlockOutlineModule();
        Brisarix.modules().register(blockOutline);
        reachDisplay = new ReachDisplayModule();
        Brisarix.modules().register(reachDisplay);
        ReachDisplayBridge.setInstance(reachDisplay);
        heartOverlay = new HeartOverlayModule();
        Brisarix.modules().register(heartOverlay);
        totemHighlighter = new TotemHighlighterModule();
        Brisarix.modules().register(totemHighlighter);
        itemHighlighter = new ItemHighlighterModule();
        Brisarix.modules().register(itemHighlighter);
        ScoreboardToggleModule scoreboardToggle = new ScoreboardToggleModule();
        Brisarix.modules().register(scoreboardToggle);
        ScoreboardToggleBridge.setInstance(scoreboardToggle);
        Brisarix.modules().register(new TotemTweaksModule());
        Brisarix.modules().register(new ShieldTweaksModule());
        Brisarix.modules().register(new NametagsModule());
        Brisarix.modules().register(new AltHiderModule());
        Brisarix.modules().register(new FullBrightModule());
        Brisarix.modules().register(new FogSettingsModule());
        Brisarix.modules().register(new MotionBlurModule());
        Brisarix.modules().register(new EnchantGlintModule());
        easySounds = new EasySoundsModule();
        Brisarix.modules().register(easySounds);
        customSounds = new CustomSoundsModule();
        Brisarix.modules().register(customSounds);
        AudioBridge.setInstances(easySounds, customSounds);
        EffectInfoModule effectInfo = new EffectInfoModule();
        Brisarix.modules().register(effectInfo);
        EffectInfoBridge.setInstance(effectInfo);
        Brisarix.modules().register(new InventoryGuiTweakModule());
        Brisarix.modules().register(new SaturationModule());
        Brisarix.modules().register(new BetterF3Module());
        Brisarix.modules().register(new FakeCoordinatesModule());
        Brisarix.modules().register(new CooldownsModule());
        ContainerTooltipsModule containerTooltips = new ContainerTooltipsModule();
        Brisarix.modules().register(containerTooltips);
        ContainerTooltips.register(containerTooltips);
        CrosshairsModule crosshairs = new CrosshairsModule();
        Brisarix.modules().register(crosshairs);
        CrosshairsBridge.setInstance(crosshairs);
        // initialize() returns the module that is registered here.
        Brisarix.modules().register(BrisarixCosmetics.initialize());
    }

    /** Halves an ARGB colour's alpha while preserving its RGB channels. */
    private static int withHalf(int argb) {
        // Uses >>> so the alpha byte is read unsigned; with >> any alpha of 0x80 or more would
        // sign-extend and come out wrong. Example: 0xC0FF0000 has alpha 0xC0 (192), halved to
        // 0x60, giving 0x60FF0000. The result's alpha is never above 0x7F.
        return (((argb >>> 24) / 2) << 24) | (argb & 0x00FFFFFF);
    }
}
