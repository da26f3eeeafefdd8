/*
 * Holds the hidden settings that configure the F3 screen and exposes each one through a getter.
 * The constructor hands this instance to BetterF3State.bind, after the field initializers have
 * already registered every setting. The panel layout lives in a string setting as JSON. layout()
 * parses it lazily and caches the result, and saveLayout() writes an edited layout back. onTick
 * triggers Auto Start once per world join, and onFrame calls BetterF3Hud.idle() on every frame in
 * which BetterF3State.active() is false.
 */
package com.brisarix.client.modules.world;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.f3.BetterF3Hud;
import com.brisarix.client.f3.BetterF3State;
import com.brisarix.client.f3.F3Layout;

import net.minecraft.class_310;

/**
 * Client settings for the F3 debug screen. The module binds itself to {@link BetterF3State}
 * and holds the configuration.
 */
public final class BetterF3Module extends Module {

	/**
	 * Initial value of the Background color setting below.
	 */
	public static final int DEFAULT_BACKGROUND = 0x6F505050;

	/**
	 * Each setting in this class is registered through addSetting with setHidden(true). Other code
	 * reads and changes the values through the getters at the bottom.
	 */
	private final BooleanSetting hideBossBar = addSetting((BooleanSetting) new BooleanSetting("Hide Boss Bar", true,
			"Hide boss bars while F3 is open.").setHidden(true));
	private final BooleanSetting hideSidebar = addSetting((BooleanSetting) new BooleanSetting("Hide Sidebar", true,
			"Hide the scoreboard sidebar while F3 is open.").setHidden(true));
	private final BooleanSetting textShadow = addSetting((BooleanSetting) new BooleanSetting("Text Shadow", true,
			"Draw the F3 text with a shadow.").setHidden(true));
	private final ColorSetting background = addSetting(
			(ColorSetting) new ColorSetting("Background", DEFAULT_BACKGROUND).setHidden(true));
	private final DoubleSetting fontScale = addSetting((DoubleSetting) new DoubleSetting("Font Scale", 1.0, 0.5, 2.0, 0.05,
			"Size of the F3 text.").setHidden(true));
	private final BooleanSetting spaceModules = addSetting((BooleanSetting) new BooleanSetting("Space Modules", false,
			"Leave a gap between modules.").setHidden(true));
	private final BooleanSetting animations = addSetting((BooleanSetting) new BooleanSetting("Animations", true,
			"Slide the text in when F3 opens.").setHidden(true));
	private final DoubleSetting animationSpeed = addSetting((DoubleSetting) new DoubleSetting("Animation Speed", 1.0, 0.25, 3.0, 0.25,
			"How fast the text slides in.").setHidden(true));
	private final BooleanSetting alwaysShowProfiler = addSetting((BooleanSetting) new BooleanSetting("Always Show Profiler", false,
			"Show the profiler chart (F3+1) whenever F3 is open.").setHidden(true));
	private final BooleanSetting alwaysShowTps = addSetting((BooleanSetting) new BooleanSetting("Always Show TPS", false,
			"Show the FPS and TPS charts (F3+2) whenever F3 is open.").setHidden(true));
	private final BooleanSetting alwaysShowPing = addSetting((BooleanSetting) new BooleanSetting("Always Show Ping", false,
			"Show the ping chart (F3+3) whenever F3 is open.").setHidden(true));
	private final BooleanSetting autoStart = addSetting((BooleanSetting) new BooleanSetting("Auto Start", false,
			"Open F3 when you join a world.").setHidden(true));
	private final BooleanSetting hideDebugCrosshair = addSetting((BooleanSetting) new BooleanSetting("Hide Debug Crosshair", false,
			"Keep the normal crosshair instead of the 3D axes while F3 is open.").setHidden(true));

	/** The saved panel layout, as JSON. */
	private final StringSetting layoutJson = addSetting(
			(StringSetting) new StringSetting("Layout", F3Layout.defaults().toJson()).setHidden(true));

	// Cache the parsed layout against the JSON it came from.
	private String parsedJson;
	/**
	 * Null until the first layout() call. Together with parsedJson it caches the parse of exactly
	 * one JSON string.
	 */
	private F3Layout layout;
	/** Whether a world was loaded last tick, to tell "just joined" from "still there". */
	private boolean inWorld;

	/**
	 * The field initializers run after super(...) and before this body, so every setting already
	 * exists when bind is called.
	 */
	public BetterF3Module() {
		super("Better F3", "A cleaner, configurable F3 debug screen.", ModuleCategory.WORLD);
		setAddedIn("1.0.49");
		BetterF3State.bind(this);
	}

	/** The parsed layout; re-read from settings only when they change. */
	public F3Layout layout() {
		String json = layoutJson.getValue();
		// The text comparison uses equals, so any change to the setting's string, even whitespace,
		// forces a reparse. The null check covers the first call, when parsedJson is also null.
		if (layout == null || !json.equals(parsedJson)) {
			layout = F3Layout.parse(json);
			parsedJson = json;
		}
		return layout;
	}

	/** Persists an edited layout. */
	public void saveLayout() {
		// Callers edit the object returned by layout() in place, and this serializes that same
		// object.
		String json = layout().toJson();
		layoutJson.setValue(json);
		// Marking the new JSON as parsed stops the next layout() call from reparsing, so the
		// edited instance stays the cached one.
		parsedJson = json;
	}

	@Override
	public void onTick() {
		class_310 client = class_310.method_1551();
		// The client counts as in a world exactly when field_1687 is non-null.
		boolean nowInWorld = client.field_1687 != null;
		// This fires only on the tick where nowInWorld is true and inWorld was false. For example,
		// ticks reading false, true, true trigger once, on the second tick.
		if (nowInWorld && !inWorld && isEnabled() && autoStart.getValue()) {
			client.field_61504.method_72770(true);
		}
		// This is updated on every tick, even while the module is disabled or Auto Start is off.
		// Turning either on while already in a world therefore waits for the next join.
		inWorld = nowInWorld;
	}

	@Override
	public void onFrame() {
		if (!BetterF3State.active()) {
			// Let the HUD reset while F3 is closed.
			BetterF3Hud.idle();
		}
	}

	/**
	 * These return the setting objects themselves, not snapshots, so callers always see current
	 * values.
	 */
	public BooleanSetting hideBossBar() { return hideBossBar; }
	public BooleanSetting hideSidebar() { return hideSidebar; }
	public BooleanSetting textShadow() { return textShadow; }
	public ColorSetting background() { return background; }
	public DoubleSetting fontScale() { return fontScale; }
	public BooleanSetting spaceModules() { return spaceModules; }
	public BooleanSetting animations() { return animations; }
	public DoubleSetting animationSpeed() { return animationSpeed; }
	public BooleanSetting alwaysShowProfiler() { return alwaysShowProfiler; }
	public BooleanSetting alwaysShowTps() { return alwaysShowTps; }
	public BooleanSetting alwaysShowPing() { return alwaysShowPing; }
	public BooleanSetting autoStart() { return autoStart; }
	public BooleanSetting hideDebugCrosshair() { return hideDebugCrosshair; }

	/** Serialized panel layout. */
	public StringSetting layoutJson() { return layoutJson; }
}
