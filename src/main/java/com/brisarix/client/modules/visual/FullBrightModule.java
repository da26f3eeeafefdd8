/*
 * Reports whether the local brightness override applies: only while two client fields are non-null
 * and a module registered as FullBright exists, is this type and is enabled.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;

import net.minecraft.class_310;

/** Brightens dark areas locally without changing world light or gameplay. */
public final class FullBrightModule extends Module
{
	public FullBrightModule()
	{
		super("FullBright", "Brighten dark areas locally without changing world light or gameplay.",
			ModuleCategory.VISUAL);
		setAddedIn("1.0.49");
	}

	public static boolean isVisualOverrideActive()
	{
		class_310 client = class_310.method_1551();
		// The module is looked up by name on every call; a missing module or one of another type
		// gives false.
		return client.field_1687 != null && client.field_1724 != null
			&& Brisarix.modules().getModule("FullBright")
			.filter(FullBrightModule.class::isInstance)
			.map(FullBrightModule.class::cast)
			.map(Module::isEnabled)
			.orElse(false);
	}
}
