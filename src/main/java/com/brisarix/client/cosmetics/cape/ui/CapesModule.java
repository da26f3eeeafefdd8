/*
 * Declares the Capes module's settings and exposes typed getters and setters for the rest of the
 * client to read and change them. The cape choice is an anonymous OptionSetting whose option list,
 * label and JSON loading all consult the CapeRegistry passed in. The other settings are plain
 * toggles and one slider. Every setting is registered in the constructor through addSetting, and
 * its result is kept in a final field, so the accessors below read the setting objects directly.
 */
package com.brisarix.client.cosmetics.cape.ui;

import com.google.gson.JsonElement;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.CapeRegistry;
import com.brisarix.client.cosmetics.cape.physics.CapePhysicsMode;
import com.brisarix.client.cosmetics.cape.remote.OwnerCapeState;

import java.util.Arrays;

/**
 * The "Capes" module: whether capes show at all (its enabled state), the selected cape, physics,
 * cosmetic shaders and the debug views.
 *
 * <p>The "Cape" setting offers the registered capes this account may use ({@link CapeManager#canUse}),
 * read live from the registry, but it keeps a saved selection whose cape is not registered yet:
 * remote capes register only once their bundle has arrived, long after the config was loaded. The
 * cape service resets a selection the account may not use.
 */
public final class CapesModule extends Module {
	private final OptionSetting cape;
	private final BooleanSetting physics;
	private final BooleanSetting cosmeticShaders;
	private final BooleanSetting showSkeleton;
	private final DoubleSetting layerView;
	private final BooleanSetting animationPaused;

	public CapesModule(CapeRegistry registry) {
		// Capes show from the start.
		super("Capes", "Brisarix capes, with cloth physics, glow and animation.", ModuleCategory.VISUAL, false);
		// The constructor gets the registry's ids as they stand now, with NONE's id as the
		// default; the getOptions override below supplies the list from then on.
		cape = addSetting(new OptionSetting("Cape", registry.ids(), CapeDefinition.NONE.id(),
				"The cape you wear. Get more in the Cosmetics store.") {
			@Override
			public String[] getOptions() {
				// Read from the registry on every call, so new capes appear at once; capes registered
				// only to draw other players are left out.
				return Arrays.stream(registry.ids()).filter(CapeManager.get()::canUse).toArray(String[]::new);
			}

			@Override
			public String displayValue(String value) {
				// An id the registry does not know, such as a remote cape whose bundle has not
				// arrived, is shown as the raw id.
				return registry.get(value).map(CapeDefinition::displayName).orElse(value);
			}

			@Override
			public void fromJson(JsonElement element) {
				// Any well-formed id is kept, registered or not; only junk leaves the value as it was.
				String value = element.getAsString();
				// The id pattern comes from OwnerCapeState, so a remote cape id that matches it
				// survives loading before the registry lists it.
				if (registry.contains(value) || OwnerCapeState.CAPE_ID.matcher(value).matches()) {
					setValue(value);
				}
			}
		});
		physics = addSetting(new BooleanSetting("Cape Physics", true,
				"Lets the cape swing and settle as you move. Off hangs it straight, like vanilla."));
		cosmeticShaders = addSetting(new BooleanSetting("Cosmetic Shaders", true,
				"Draws parallax and HD cape surfaces with their shader. Falls back by itself where shaders can't run."));
		showSkeleton = addSetting(new BooleanSetting("Show Skeleton", false,
				"Debug: draws the cape's physics joints."));
		// Default and minimum are both LAYER_VIEW_ALL, with a maximum of 16 and a step of 1, so
		// the slider runs from the all-layers value up to glow layer 16.
		layerView = addSetting(new DoubleSetting("Layer View", CapeManager.LAYER_VIEW_ALL,
				CapeManager.LAYER_VIEW_ALL, 16, 1,
				"Debug: -1 shows every layer, 0 only the base sheet, and n only glow layer n."));
		animationPaused = addSetting(new BooleanSetting("Pause Animation", false,
				"Debug: freezes cape animation, previews included."));
	}

	public String getSelectedCapeId() {
		return cape.getValue();
	}

	/** A null id selects no cape. */
	public void setSelectedCapeId(String capeId) {
		cape.setValue(capeId == null ? CapeDefinition.NONE.id() : capeId);
	}

	public CapePhysicsMode getPhysicsMode() {
		// The stored toggle is turned into a mode by CapePhysicsMode.fromToggle, so callers see a
		// mode rather than a boolean.
		return CapePhysicsMode.fromToggle(physics.getValue());
	}

	public void setPhysicsEnabled(boolean enabled) {
		physics.setValue(enabled);
	}

	public boolean isShowSkeleton() {
		return showSkeleton.getValue();
	}

	/** {@link CapeManager#LAYER_VIEW_ALL}, {@link CapeManager#LAYER_VIEW_BASE}, or a 1-based glow layer. */
	public int getLayerView() {
		// intValue truncates toward zero, so -1.0 stays -1 and 3.0 becomes 3.
		return layerView.getValue().intValue();
	}

	public boolean isAnimationPaused() {
		return animationPaused.getValue();
	}

	public boolean isCosmeticShaders() {
		return cosmeticShaders.getValue();
	}

	public void setCosmeticShaders(boolean enabled) {
		cosmeticShaders.setValue(enabled);
	}
}
