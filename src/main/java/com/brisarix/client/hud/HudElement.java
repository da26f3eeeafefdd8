/*
 * Holds a widget's id, its top-left position as fractions of the free screen space, and a scale
 * factor. Size, visibility and drawing are left to subclasses. HudLayout turns the fractions into
 * pixels, and subclasses may override getScale and setScale to store scale elsewhere.
 */
package com.brisarix.client.hud;

import com.brisarix.client.core.module.Module;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Independently movable HUD widget with a normalized top-left position.
 */
public abstract class HudElement {
   private static final double MIN_SCALE = 0.5;
   private static final double MAX_SCALE = 3.0;

   private final String id;
   private final double defaultX;
   private final double defaultY;
   private double normalizedX;
   private double normalizedY;
   private double scale = 1.0;

   protected HudElement(String id, double defaultNormalizedX, double defaultNormalizedY) {
      this.id = id;
      // Defaults are clamped into 0 to 1 before being kept, so the fallback used for non-finite
      // positions is always in range.
      this.normalizedX = clamp01(defaultNormalizedX);
      this.normalizedY = clamp01(defaultNormalizedY);
      this.defaultX = this.normalizedX;
      this.defaultY = this.normalizedY;
   }

   public String getId() {
      return this.id;
   }

   public double getNormalizedX() {
      return this.normalizedX;
   }

   public double getNormalizedY() {
      return this.normalizedY;
   }

   public void setNormalizedPosition(double x, double y) {
      // A non-finite coordinate reverts that axis to its default rather than being clamped.
      this.normalizedX = Double.isFinite(x) ? clamp01(x) : this.defaultX;
      this.normalizedY = Double.isFinite(y) ? clamp01(y) : this.defaultY;
   }

   public double getScale() {
      return this.scale;
   }

   public void setScale(double scale) {
      // Limits scale to 0.5 to 3.0; NaN or infinite input resets it to 1.0.
      this.scale = Double.isFinite(scale) ? Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)) : 1.0;
   }

   public boolean isResizable() {
      return true;
   }

   public boolean isPositionLocked() {
      return false;
   }

   public abstract Module getModule();

   public abstract boolean isVisible();

   public abstract int getWidth(class_310 client);

   public abstract int getHeight(class_310 client);

   public int getRuntimeY(class_310 client, int x, int savedY) {
      return savedY;
   }

   public abstract void render(class_332 context, class_310 client, int x, int y);

   private static double clamp01(double value) {
      return Math.max(0.0, Math.min(1.0, value));
   }
}
