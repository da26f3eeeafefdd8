/*
 * Shows the selected mouse buttons in one of two ways. In grid mode they appear as keys, like the
 * keyboard widget. When the module uses the mouse model, they appear as a fixed 92 by 82
 * MouseModel drawing. Every render first polls GLFW for the left and right buttons and reports
 * each new press to the module, whose CPS values both modes display. Because counting lives in
 * render, a press is seen only while render runs, and a press and release that both fall between
 * two calls are missed.
 */
package com.brisarix.client.hud;

import com.brisarix.client.core.keybind.GlfwKeyNames;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.gui.component.MouseModel;
import com.brisarix.client.modules.hud.KeystrokesModule;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Mouse-button keystroke HUD with optional CPS display and a mouse model render mode.
 */
public class MouseButtonsHudElement extends HudElement {
   private final KeystrokesModule module;
   private final SelectedKeys selected;
   /**
    * Button states from the previous render, used to detect the edge from released to pressed.
    */
   private boolean wasLeftDown;
   private boolean wasRightDown;

   public MouseButtonsHudElement(KeystrokesModule module) {
      super("keystrokes_mouse", 0.02, 0.5);
      this.module = module;
      this.selected = new SelectedKeys(module, true);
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
      return bounds[3] < bounds[2] ? 0 : KeyboardLayout.contentWidth(bounds[0], bounds[1], 18);
   }

   private int gridHeight(float[] bounds) {
      return bounds[3] < bounds[2] ? 0 : KeyboardLayout.contentHeight((int)bounds[2], (int)bounds[3]);
   }

   @Override
   public int getWidth(class_310 client) {
      return this.module.usesMouseModel() ? 92 : this.gridWidth(this.bounds());
   }

   @Override
   public int getHeight(class_310 client) {
      // Only grid mode reserves an extra text line, and only when CPS is placed Below, at least
      // one CPS is shown and the grid is not empty.
      int height = this.module.usesMouseModel() ? 82 : this.gridHeight(this.bounds());
      if (!this.module.usesMouseModel() && height > 0 && "Below".equals(this.module.getCpsTextPosition())
         && (this.module.isLeftCpsShown() || this.module.isRightCpsShown())) {
         height += client.field_1772.field_2000 + 2;
      }

      return height;
   }

   @Override
   public void render(class_332 context, class_310 client, int x, int y) {
      long handle = client.method_22683().method_4490();
      boolean leftDown = GLFW.glfwGetMouseButton(handle, 0) == 1;
      // Registers a click only on the edge from released to pressed, so holding the button counts
      // once.
      if (leftDown && !this.wasLeftDown) {
         this.module.registerClick(0);
      }
      this.wasLeftDown = leftDown;

      boolean rightDown = GLFW.glfwGetMouseButton(handle, 1) == 1;
      if (rightDown && !this.wasRightDown) {
         this.module.registerClick(1);
      }
      this.wasRightDown = rightDown;

      if (this.module.usesMouseModel()) {
         // Hidden CPS values become empty strings, which the label function below hands to
         // MouseModel.
         String leftCps = this.module.isLeftCpsShown() ? Integer.toString(this.module.getLeftCps()) : "";
         String rightCps = this.module.isRightCpsShown() ? Integer.toString(this.module.getRightCps()) : "";
         MouseModel.render(
            context,
            client.field_1772,
            x,
            y,
            92,
            82,
            -2.147483648E9,
            -2.147483648E9,
            button -> {
               int code = KeybindManager.encodeMouseButton(button.glfwButton());
               boolean selected = this.module.isKeySelected(code);
               // A button that is not selected never shows as pressed, even while it is held.
               boolean pressed = selected && GLFW.glfwGetMouseButton(handle, button.glfwButton()) == 1;
               return new MouseModel.State(selected, false, pressed);
            },
            this.module.getActiveColor().getValue(),
            this.module.getIdleColor().getValue(),
            this.module.getOutlineColor().getValue(),
            (float)this.module.getOpacity(),
            this.module.scrollDirection(System.nanoTime()),
            button -> switch (button) {
               case LMB -> leftCps;
               case RMB -> rightCps;
               default -> "";
            },
            (float)this.module.getCpsTextScale()
         );
         // The model replaces the grid entirely, so nothing below runs in this mode.
         return;
      }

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
         // Mouse choices store encoded codes; decoding gives the GLFW button index to poll.
         int button = KeybindManager.decodeMouseButton(choice.code());
         boolean down = GLFW.glfwGetMouseButton(handle, button) == 1;
         // CPS can appear only on the left and right buttons; middle and extra buttons never show
         // it.
         boolean showCps = button == GLFW.GLFW_MOUSE_BUTTON_1 ? this.module.isLeftCpsShown() : button == GLFW.GLFW_MOUSE_BUTTON_2 && this.module.isRightCpsShown();
         this.drawMouseKey(context, client, key, choice.code(), down, showCps);
      }
   }

   private void drawMouseKey(class_332 context, class_310 client, KeyboardLayout.KeyRect key, int code, boolean active, boolean showCps) {
      int color = this.applyOpacity(active ? this.module.getActiveColor().getValue() : this.module.getIdleColor().getValue());
      context.method_25294(key.x(), key.y(), key.x() + key.width(), key.y() + key.height(), color);
      int textColor = this.applyOpacity(active ? -16120571 : -2569526);
      // Buttons 1 to 5 get short fixed labels; any other decoded value falls back to GlfwKeyNames.
      String label = switch (KeybindManager.decodeMouseButton(code)) {
         case GLFW.GLFW_MOUSE_BUTTON_1 -> "LMB";
         case GLFW.GLFW_MOUSE_BUTTON_2 -> "RMB";
         case GLFW.GLFW_MOUSE_BUTTON_3 -> "MMB";
         case GLFW.GLFW_MOUSE_BUTTON_4 -> "M4";
         case GLFW.GLFW_MOUSE_BUTTON_5 -> "M5";
         default -> GlfwKeyNames.name(code);
      };
      // The label moves to 1 pixel below the key's top only when CPS is shown Inside, which leaves
      // room for the number at the bottom; otherwise it is centred.
      int labelY = key.y() + (!showCps || !"Inside".equals(this.module.getCpsTextPosition()) ? (key.height() - client.field_1772.field_2000) / 2 : 1);
      context.method_27534(client.field_1772, class_2561.method_43470(label), key.x() + key.width() / 2, labelY, textColor);
      if (showCps) {
         // showCps is true only for left or right, so any button that is not left reads the
         // right-button CPS.
         int cps = KeybindManager.decodeMouseButton(code) == GLFW.GLFW_MOUSE_BUTTON_1 ? this.module.getLeftCps() : this.module.getRightCps();
         // Inside puts the number one field_2000 height plus a pixel above the bottom edge; any
         // other setting, not only Below, starts it 2 pixels above the bottom edge.
         int cpsY = "Inside".equals(this.module.getCpsTextPosition()) ? key.y() + key.height() - client.field_1772.field_2000 - 1 : key.y() + key.height() - 2;
         this.drawScaledCentered(context, client, Integer.toString(cps), key.x() + key.width() / 2, cpsY, textColor);
      }
   }

   private int applyOpacity(int argb) {
      int alpha = (int)Math.round((argb >>> 24 & 255) * this.module.getOpacity());
      return Math.max(0, Math.min(255, alpha)) << 24 | argb & 16777215;
   }

   private void drawScaledCentered(class_332 context, class_310 client, String text, int centerX, int baselineY, int color) {
      // Translating to the centre before scaling makes the text grow around centerX and down from
      // baselineY, and push and pop keep the scale out of later draws.
      float scale = (float)this.module.getCpsTextScale();
      context.method_51448().pushMatrix();
      context.method_51448().translate((float)centerX, (float)baselineY);
      context.method_51448().scale(scale);
      context.method_27534(client.field_1772, class_2561.method_43470(text), 0, 0, color);
      context.method_51448().popMatrix();
   }
}
