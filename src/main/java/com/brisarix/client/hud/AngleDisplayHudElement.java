/*
 * Renders a fixed 78 by 14 pixel box showing the pitch text from AngleDisplayModule.formatPitch,
 * with an optional dark background. It is visible only while its module is enabled.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.AngleDisplayModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Pitch readout HUD element. */
public final class AngleDisplayHudElement extends HudElement {
  private final AngleDisplayModule module;

  public AngleDisplayHudElement(AngleDisplayModule module) {
    super("angle_display", 0.02D, 0.28D);
    this.module = module;
  }

  @Override
  public com.brisarix.client.core.module.Module getModule() {
    return module;
  }

  @Override
  public boolean isVisible() {
    return module.isEnabled();
  }

  @Override
  public int getWidth(class_310 client) {
    return 78;
  }

  @Override
  public int getHeight(class_310 client) {
    return 14;
  }

  @Override
  public void render(class_332 context, class_310 client, int x, int y) {
    // The fixed -12 is shown when field_1724 is null or the HUD editor is open, so the editor
    // preview stays steady instead of following the live value.
    double pitch = -12.0D;
    if (client.field_1724 != null && !HudEditorScreen.isEditing()) {
      pitch = client.field_1724.method_36455();
    }
    String text = AngleDisplayModule.formatPitch(pitch);
    if (module.showBackground()) {
      // The background colour is fixed here, while the text colour comes from the module.
      context.method_25294(x, y, x + getWidth(client), y + getHeight(client), 0xB0120507);
    }
    // The text is centred on x + 39, the middle of the 78-pixel box, and sits 3 pixels below the
    // top.
    context.method_27534(
        client.field_1772, class_2561.method_43470(text), x + getWidth(client) / 2, y + 3,
        module.textColor());
  }
}
