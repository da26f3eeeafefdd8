/*
 * Draws each selected keyboard key as a filled rectangle with a centred label, tinted with the
 * active colour while GLFW reports the key as held. The key list and the grid bounds come from
 * SelectedKeys. KeyboardLayout turns each key's code and width into a pixel rectangle inside the
 * same span that getWidth reports. Width, height and drawing all collapse to nothing when the
 * bounds hold no rows.
 */
package com.brisarix.client.hud;

import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.modules.hud.KeystrokesModule;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Keystrokes HUD: the selected keyboard keys drawn on a keyboard grid.
 */
public class KeystrokesHudElement extends HudElement {
   private final KeystrokesModule module;
   private final SelectedKeys selected;

   public KeystrokesHudElement(KeystrokesModule module) {
      super("keystrokes", 0.02, 0.4);
      this.module = module;
      this.selected = new SelectedKeys(module, false);
   }

   @Override
   public Module getModule() {
      return this.module;
   }

   @Override
   public boolean isVisible() {
      return this.module.isEnabled() && !this.displayedChoices().isEmpty();
   }

   private List<KeystrokesModule.KeyChoice> displayedChoices() {
      return this.selected.choices();
   }

   private float[] bounds() {
      return this.selected.bounds();
   }

   private int gridWidth(float[] bounds) {
      // bounds[2] serves as the lowest row; a bounds[3] below bounds[2] means there are no rows,
      // which gives a zero-sized element.
      return bounds[3] < bounds[2] ? 0 : KeyboardLayout.contentWidth(bounds[0], bounds[1], 18);
   }

   private int gridHeight(float[] bounds) {
      return bounds[3] < bounds[2] ? 0 : KeyboardLayout.contentHeight((int)bounds[2], (int)bounds[3]);
   }

   @Override
   public int getWidth(class_310 client) {
      return this.gridWidth(this.bounds());
   }

   @Override
   public int getHeight(class_310 client) {
      return this.gridHeight(this.bounds());
   }

   @Override
   public void render(class_332 context, class_310 client, int x, int y) {
      float[] layoutBounds = this.bounds();
      if (layoutBounds[3] < layoutBounds[2]) {
         return;
      }

      int pixelSpan = this.gridWidth(layoutBounds) + 2;
      int minRow = (int)layoutBounds[2];
      for (KeystrokesModule.KeyChoice choice : this.displayedChoices()) {
         KeyboardLayout.Position position = KeyboardLayout.positionOf(choice.code());
         KeyboardLayout.KeyRect key = KeyboardLayout.keyRect(
            x, y, pixelSpan, layoutBounds[0], layoutBounds[1], minRow, position, choice.width()
         );
         this.drawKey(context, client, key, choice.label(), this.isPressed(client, choice.code()));
      }
   }

   private boolean isPressed(class_310 client, int code) {
      // Polls GLFW on every render, using the window handle from method_4490; 1 is GLFW_PRESS.
      return GLFW.glfwGetKey(client.method_22683().method_4490(), code) == 1;
   }

   private void drawKey(class_332 context, class_310 client, KeyboardLayout.KeyRect key, String label, boolean active) {
      int color = this.applyOpacity(active ? this.module.getActiveColor().getValue() : this.module.getIdleColor().getValue());
      context.method_25294(key.x(), key.y(), key.x() + key.width(), key.y() + key.height(), color);
      int textColor = this.applyOpacity(active ? -16120571 : -2569526);
      // The label passes through method_27523 with a pixel budget of the key width minus 4, never
      // below 4, and is then centred on the key.
      String visibleLabel = client.field_1772.method_27523(label, Math.max(4, key.width() - 4));
      context.method_27534(
         client.field_1772,
         class_2561.method_43470(visibleLabel),
         key.x() + key.width() / 2,
         key.y() + (key.height() - client.field_1772.field_2000) / 2,
         textColor
      );
   }

   private int applyOpacity(int argb) {
      // Scales only the alpha byte by the module opacity and clamps it to 0..255, keeping RGB:
      // alpha 255 at opacity 0.5 rounds 127.5 up to 128.
      int alpha = (int)Math.round((argb >>> 24 & 255) * this.module.getOpacity());
      return Math.max(0, Math.min(255, alpha)) << 24 | argb & 16777215;
   }
}
