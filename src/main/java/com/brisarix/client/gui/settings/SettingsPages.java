/*
 * Picks the settings page that edits a given module. ENTRIES is an ordered list of pairs, each a
 * module class and a page constructor. forModule walks the list and uses the first pair whose
 * class the module is an instance of, casting the module to that class before passing it to the
 * constructor. When nothing matches, it falls back to a GenericModulePage. hasEntry instead asks
 * whether a class is listed by exact identity, not by subtype. The list is built once when the
 * class loads and cannot be modified.
 */
package com.brisarix.client.gui.settings;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.gui.settings.pages.ArmorHudPage;
import com.brisarix.client.gui.settings.pages.BetterF3Page;
import com.brisarix.client.gui.settings.pages.BlockOutlinePage;
import com.brisarix.client.gui.settings.pages.ChatTweaksPage;
import com.brisarix.client.gui.settings.pages.CombatHitboxesPage;
import com.brisarix.client.gui.settings.pages.ContainerTooltipsPage;
import com.brisarix.client.gui.settings.pages.CooldownsPage;
import com.brisarix.client.gui.settings.pages.CrosshairsPage;
import com.brisarix.client.gui.settings.pages.CustomSoundsPage;
import com.brisarix.client.gui.settings.pages.CustomTextPage;
import com.brisarix.client.gui.settings.pages.DirectionPage;
import com.brisarix.client.gui.settings.pages.EasySoundsPage;
import com.brisarix.client.gui.settings.pages.EffectInfoPage;
import com.brisarix.client.gui.settings.pages.EnchantGlintPage;
import com.brisarix.client.gui.settings.pages.FakeCoordinatesPage;
import com.brisarix.client.gui.settings.pages.FogSettingsPage;
import com.brisarix.client.gui.settings.pages.GenericModulePage;
import com.brisarix.client.gui.settings.pages.HeartOverlayPage;
import com.brisarix.client.gui.settings.pages.HurtCamPage;
import com.brisarix.client.gui.settings.pages.InventoryGuiTweakPage;
import com.brisarix.client.gui.settings.pages.ItemHighlighterPage;
import com.brisarix.client.gui.settings.pages.KeystrokesPage;
import com.brisarix.client.gui.settings.pages.NoItemClicksPage;
import com.brisarix.client.gui.settings.pages.ParticleTweaksPage;
import com.brisarix.client.gui.settings.pages.SaturationPage;
import com.brisarix.client.gui.settings.pages.ScoreboardTogglePage;
import com.brisarix.client.gui.settings.pages.TitleTweaksPage;
import com.brisarix.client.gui.settings.pages.TotemPopCounterPage;
import com.brisarix.client.gui.settings.pages.TweakPreviewPage;
import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;
import com.brisarix.client.modules.combat.CombatHitboxesModule;
import com.brisarix.client.modules.combat.CooldownsModule;
import com.brisarix.client.modules.combat.ToggleSprintModule;
import com.brisarix.client.modules.hud.AngleDisplayModule;
import com.brisarix.client.modules.hud.ArmorHudModule;
import com.brisarix.client.modules.hud.DirectionModule;
import com.brisarix.client.modules.hud.EffectInfoModule;
import com.brisarix.client.modules.hud.FpsModule;
import com.brisarix.client.modules.hud.HeartOverlayModule;
import com.brisarix.client.modules.hud.KeystrokesModule;
import com.brisarix.client.modules.hud.PingModule;
import com.brisarix.client.modules.hud.ReachDisplayModule;
import com.brisarix.client.modules.hud.SaturationModule;
import com.brisarix.client.modules.hud.TitleTweaksModule;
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
import com.brisarix.client.modules.visual.CrosshairsModule;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.brisarix.client.modules.visual.EnchantGlintModule;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.FogSettingsModule;
import com.brisarix.client.modules.visual.FullBrightModule;
import com.brisarix.client.modules.visual.HurtCamModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.visual.MotionBlurModule;
import com.brisarix.client.modules.visual.NametagsModule;
import com.brisarix.client.modules.visual.ParticleTweaksModule;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemHighlighterModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;
import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import java.util.List;
import java.util.function.Function;

public final class SettingsPages {
	/**
	 * The wildcard list loses the type M, so create takes a plain Module and casts it back through
	 * type before calling the factory. The cast throws ClassCastException if the module is not an
	 * instance of type; forModule only calls create after isInstance has succeeded for the same
	 * entry.
	 */
	private record Entry<M extends Module>(Class<M> type, Function<M, SettingsPage> factory) {
		SettingsPage create(Module module) { return factory.apply(type.cast(module)); }
	}

	/**
	 * Order matters because forModule returns the first isInstance match: if one listed class
	 * extended another, subclass instances would get whichever page appears first. Classes mapped
	 * to GenericModulePage here get the same page forModule gives unlisted modules, but hasEntry
	 * still reports them as listed. Several tweak modules share TweakPreviewPage. List.of rejects
	 * null elements.
	 */
	private static final List<Entry<?>> ENTRIES = List.of(
			entry(ZoomModule.class, GenericModulePage::new),
			entry(KeystrokesModule.class, KeystrokesPage::new),
			entry(ArmorHudModule.class, ArmorHudPage::new),
			entry(AngleDisplayModule.class, GenericModulePage::new),
			entry(DirectionModule.class, DirectionPage::new),
			entry(TitleTweaksModule.class, TitleTweaksPage::new),
			entry(FpsModule.class, GenericModulePage::new),
			entry(PingModule.class, GenericModulePage::new),
			entry(TotemPopCounterModule.class, TotemPopCounterPage::new),
			entry(ToggleSprintModule.class, GenericModulePage::new),
			entry(CustomTextModule.class, CustomTextPage::new),
			entry(CombatHitboxesModule.class, CombatHitboxesPage::new),
			entry(FireTweakModule.class, TweakPreviewPage::new),
			entry(HurtCamModule.class, HurtCamPage::new),
			entry(ParticleTweaksModule.class, ParticleTweaksPage::new),
			entry(MouseTweaksModule.class, GenericModulePage::new),
			entry(NoItemClicksModule.class, NoItemClicksPage::new),
			entry(ChatTweaksModule.class, ChatTweaksPage::new),
			entry(PerspectiveModule.class, GenericModulePage::new),
			entry(BlockOutlineModule.class, BlockOutlinePage::new),
			entry(ReachDisplayModule.class, GenericModulePage::new),
			entry(HeartOverlayModule.class, HeartOverlayPage::new),
			entry(TotemHighlighterModule.class, GenericModulePage::new),
			entry(ItemHighlighterModule.class, ItemHighlighterPage::new),
			entry(ScoreboardToggleModule.class, ScoreboardTogglePage::new),
			entry(TotemTweaksModule.class, TweakPreviewPage::new),
			entry(ShieldTweaksModule.class, TweakPreviewPage::new),
			entry(NametagsModule.class, GenericModulePage::new),
			entry(AltHiderModule.class, GenericModulePage::new),
			entry(FullBrightModule.class, GenericModulePage::new),
			entry(FogSettingsModule.class, FogSettingsPage::new),
			entry(MotionBlurModule.class, GenericModulePage::new),
			entry(EnchantGlintModule.class, EnchantGlintPage::new),
			entry(EasySoundsModule.class, EasySoundsPage::new),
			entry(CustomSoundsModule.class, CustomSoundsPage::new),
			entry(EffectInfoModule.class, EffectInfoPage::new),
			entry(InventoryGuiTweakModule.class, InventoryGuiTweakPage::new),
			entry(SaturationModule.class, SaturationPage::new),
			entry(BetterF3Module.class, BetterF3Page::new),
			entry(FakeCoordinatesModule.class, FakeCoordinatesPage::new),
			entry(CooldownsModule.class, CooldownsPage::new),
			entry(ContainerTooltipsModule.class, ContainerTooltipsPage::new),
			entry(CrosshairsModule.class, CrosshairsPage::new),
			entry(CapesModule.class, GenericModulePage::new));

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private SettingsPages() {}

	/**
	 * Linear scan over ENTRIES. For example, a FogSettingsModule instance matches its own entry
	 * and yields new FogSettingsPage(module), while a module whose class is neither listed nor a
	 * subclass of a listed one gets a GenericModulePage. A null module fails isInstance for every
	 * entry, so the null is passed on to GenericModulePage.
	 */
	public static SettingsPage forModule(Module module) {
		for (Entry<?> entry : ENTRIES) if (entry.type().isInstance(module)) return entry.create(module);
		return new GenericModulePage(module);
	}

	/**
	 * Compares class objects with ==, so a subclass of a listed module returns false here, even
	 * though forModule would give its instances the listed page.
	 */
	static boolean hasEntry(Class<? extends Module> type) {
		for (Entry<?> entry : ENTRIES) if (entry.type() == type) return true;
		return false;
	}

	/**
	 * Lets the compiler infer M from the class literal, so each constructor reference is checked
	 * against that exact module type; for example, KeystrokesPage::new must accept a
	 * KeystrokesModule.
	 */
	private static <M extends Module> Entry<M> entry(Class<M> type, Function<M, SettingsPage> factory) {
		return new Entry<>(type, factory);
	}
}
