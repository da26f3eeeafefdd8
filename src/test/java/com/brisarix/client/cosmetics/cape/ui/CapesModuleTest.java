/*
 * Checks that the capes module's "Cape" option keeps a saved cape id even before that cape is
 * registered, rejects malformed ids, and offers only the ids the account's access allows. The
 * second test uses the shared CapeManager, so what it registers and sets stays for later tests in
 * the same JVM.
 */
package com.brisarix.client.cosmetics.cape.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonPrimitive;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.CapeRegistry;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CapesModuleTest {
	/**
	 * Finds the option by its display name and casts it, and orElseThrow fails the test if no
	 * setting has that name.
	 */
	private static OptionSetting cape(CapesModule module) {
		return (OptionSetting) module.getSettings().stream()
				.filter(setting -> setting.getName().equals("Cape")).findFirst().orElseThrow();
	}

	@Test
	void aSelectionIsKeptAcrossAConfigLoadBeforeItsCapeIsRegistered() {
		CapeRegistry registry = new CapeRegistry();
		CapesModule module = new CapesModule(registry);
		assertEquals("Capes", module.getName());
		OptionSetting cape = cape(module);
		assertEquals("none", module.getSelectedCapeId());

		// What the config loader does with the saved value: a remote cape not registered yet.
		cape.fromJson(new JsonPrimitive("crimson_ember"));
		assertEquals("crimson_ember", module.getSelectedCapeId());
		// Junk in the file is ignored.
		cape.fromJson(new JsonPrimitive("../../x"));
		assertEquals("crimson_ember", module.getSelectedCapeId());
		// The choices are the registry's, whatever is selected.
		assertArrayEquals(registry.ids(), cape.getOptions());
		// A null selection is saved as "none", the same value a fresh module starts with.
		module.setSelectedCapeId(null);
		assertEquals("none", cape.toJson().getAsString());
	}

	@Test
	void onlyCapesTheAccountMayWearAreOffered() {
		// get returns a shared manager, so the two capes registered below stay in its registry
		// afterwards.
		CapeManager capes = CapeManager.get();
		CapesModule module = new CapesModule(capes.registry());
		capes.registry().register(CapeDefinition.bundled("owned_cape", "Owned"));
		// Registered only to draw another player.
		capes.registry().register(CapeDefinition.bundled("locked_cape", "Locked"));
		capes.setAccess(new CapeAccess(false, Set.of("owned_cape")));

		// "none" comes first here, and locked_cape is registered but missing from the access set,
		// so it is not offered.
		assertArrayEquals(new String[] {"none", "owned_cape"}, cape(module).getOptions());
	}
}
