package com.brisarix.client.cosmetics.cape.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonPrimitive;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.cosmetics.cape.CapeRegistry;
import org.junit.jupiter.api.Test;

class CapesModuleTest {
	@Test
	void aSelectionIsKeptAcrossAConfigLoadBeforeItsCapeIsRegistered() {
		CapeRegistry registry = new CapeRegistry();
		CapesModule module = new CapesModule(registry);
		assertEquals("Capes", module.getName());
		OptionSetting cape = (OptionSetting) module.getSettings().stream()
				.filter(setting -> setting.getName().equals("Cape")).findFirst().orElseThrow();
		assertEquals("none", module.getSelectedCapeId());

		// What the config loader does with the saved value: a remote cape not registered yet.
		cape.fromJson(new JsonPrimitive("crimson_ember"));
		assertEquals("crimson_ember", module.getSelectedCapeId());
		// Junk in the file is ignored.
		cape.fromJson(new JsonPrimitive("../../x"));
		assertEquals("crimson_ember", module.getSelectedCapeId());
		// The choices are the registry's, whatever is selected.
		assertEquals(registry.ids(), cape.getOptions());
		module.setSelectedCapeId(null);
		assertEquals("none", cape.toJson().getAsString());
	}
}
