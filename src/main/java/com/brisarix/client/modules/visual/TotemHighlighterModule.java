/*
 * After a class_465 screen draws its background, fills a square over each slot holding the item
 * class_1802.field_8288, in the configured color.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.mixin.HandledScreenAccessor;

import net.minecraft.class_1735;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

public class TotemHighlighterModule extends Module {
	private static final int SLOT_SIZE = 16;
	private final ColorSetting highlightColor = addSetting(new ColorSetting("Highlight Color", 0x80FFD700));

	public TotemHighlighterModule() {
		super("Totem Highlighter", "Highlights Totem of Undying stacks in any open inventory.", ModuleCategory.VISUAL);
	}

	public void onAfterBackground(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta) {
		// Returns early when disabled or when the screen is not a class_465, because the accessor
		// cast and the slot list both need one.
		if (!isEnabled() || !(screen instanceof class_465<?> handledScreen)) {
			return;
		}

		HandledScreenAccessor accessor = (HandledScreenAccessor) handledScreen;
		int originX = accessor.brisarix$getX();
		int originY = accessor.brisarix$getY();
		int color = highlightColor.getValue();

		for (class_1735 slot : handledScreen.method_17577().field_7761) {
			if (slot.method_7677().method_31574(class_1802.field_8288)) {
				// Slot coordinates are relative to the screen origin, so the origin is added; the
				// filled square spans SLOT_SIZE, 16 pixels, in each direction.
				int x = originX + slot.field_7873;
				int y = originY + slot.field_7872;
				context.method_25294(x, y, x + SLOT_SIZE, y + SLOT_SIZE, color);
			}
		}
	}

}
