/*
 * Maps an element's stored 0-to-1 fractions to pixels and back, using the free space left after
 * subtracting the element's scaled size. Hotbar-anchored armor, vanilla-anchored scoreboard and
 * crosshair-anchored cooldowns supply their own pixel positions instead. renderScaled draws an
 * element at a position through a pushed matrix.
 */
package com.brisarix.client.hud;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * Converts persisted normalized HUD coordinates into current-screen pixels.
 */
public final class HudLayout {
   private HudLayout() {
   }

   public static int scaledWidth(HudElement element, class_310 client) {
      // Scale is applied to the element's own size and then rounded, so an 81-pixel heart bar at
      // scale 1.5 occupies 122 pixels.
      return (int)Math.round(element.getWidth(client) * effectiveScale(element));
   }

   public static int scaledHeight(HudElement element, class_310 client) {
      return (int)Math.round(element.getHeight(client) * effectiveScale(element));
   }

   public static int pixelX(HudElement element, class_310 client) {
      if (element instanceof ArmorHudElement armor && armor.isHotbarAnchored()) {
         return armor.getAnchoredPixelX(client);
      }
      if (element instanceof ScoreboardHudElement scoreboard && scoreboard.isVanillaAnchored()) {
         return scoreboard.getAnchoredPixelX(client);
      }
      if (element instanceof CooldownsHudElement cooldowns && cooldowns.isCrosshairAnchored()) {
         return cooldowns.getAnchoredPixelX(client);
      }
      // With a horizontal extent of 480 and a scaled width of 80, maxX is 400, so a fraction of
      // 0.5 lands at 200; an element wider than the extent pins to 0.
      int maxX = Math.max(client.method_22683().method_4486() - scaledWidth(element, client), 0);
      return (int)Math.round(element.getNormalizedX() * maxX);
   }

   public static int pixelY(HudElement element, class_310 client) {
      if (element instanceof ArmorHudElement armor && armor.isHotbarAnchored()) {
         return armor.getAnchoredPixelY(client);
      }
      if (element instanceof ScoreboardHudElement scoreboard && scoreboard.isVanillaAnchored()) {
         return scoreboard.getAnchoredPixelY(client);
      }
      if (element instanceof CooldownsHudElement cooldowns && cooldowns.isCrosshairAnchored()) {
         return cooldowns.getAnchoredPixelY(client);
      }
      int maxY = Math.max(client.method_22683().method_4502() - scaledHeight(element, client), 0);
      return (int)Math.round(element.getNormalizedY() * maxY);
   }

   public static double normalizeX(int pixelX, int elementWidth, class_310 client) {
      int maxX = Math.max(client.method_22683().method_4486() - elementWidth, 0);
      // Zero free space would divide by zero, so it maps to 0.0; passing the scaled width keeps
      // this method the inverse of pixelX.
      if (maxX == 0) {
         return 0.0;
      }
      return clamp01(pixelX / (double)maxX);
   }

   public static double normalizeY(int pixelY, int elementHeight, class_310 client) {
      int maxY = Math.max(client.method_22683().method_4502() - elementHeight, 0);
      if (maxY == 0) {
         return 0.0;
      }
      return clamp01(pixelY / (double)maxY);
   }

   public static void renderScaled(class_332 context, HudElement element, class_310 client, int x, int y) {
      Matrix3x2fStack matrices = context.method_51448();
      matrices.pushMatrix();
      // The element draws at its own origin, so translating before scaling keeps its top-left at
      // x, y at every scale; popMatrix stops the transform from reaching later draws.
      matrices.translate(x, y);
      matrices.scale((float)effectiveScale(element));
      element.render(context, client, 0, 0);
      matrices.popMatrix();
   }

   private static double effectiveScale(HudElement element) {
      // Hotbar-anchored armor is always measured and drawn at scale 1.0.
      return element instanceof ArmorHudElement armor && armor.isHotbarAnchored() ? 1.0 : element.getScale();
   }

   private static double clamp01(double value) {
      return Math.max(0.0, Math.min(1.0, value));
   }
}
