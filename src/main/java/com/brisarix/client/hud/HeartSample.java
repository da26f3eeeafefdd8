package com.brisarix.client.hud;

import net.minecraft.class_1294;
import net.minecraft.class_1657;

/**
 * Snapshot of player bars used by the Heart Overlay widget renderer.
 */
public record HeartSample(float health, float maxHealth, float absorption, boolean poisoned, boolean withered) {
   /**
    * Component order is health, max health, absorption, then the two effect checks feeding
    * poisoned and withered.
    */
   public static HeartSample of(class_1657 player) {
      return new HeartSample(
         player.method_6032(),
         player.method_6063(),
         player.method_6067(),
         player.method_6059(class_1294.field_5899),
         player.method_6059(class_1294.field_5920)
      );
   }
}
