/*
 * Holds the scoreboard module; shouldCancelVanilla is true once any instance is set, enabled or
 * not.
 */
package com.brisarix.client.modules.visual;

public final class ScoreboardToggleBridge {
   private static ScoreboardToggleModule module;

   private ScoreboardToggleBridge() {
   }

   public static void setInstance(ScoreboardToggleModule instance) {
      module = instance;
   }

   public static boolean shouldCancelVanilla() {
      return module != null;
   }
}
