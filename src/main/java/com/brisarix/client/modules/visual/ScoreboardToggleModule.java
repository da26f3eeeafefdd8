/*
 * A module whose enabled state decides whether the scoreboard is shown, plus a setting to hide
 * score values. Its constructor builds a ScoreboardHudElement around itself and registers it with
 * the HUD, so each module instance adds one element.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.hud.ScoreboardHudElement;

public class ScoreboardToggleModule extends Module {
   private final BooleanSetting hideScores = this.addSetting(new BooleanSetting("Hide Scoreboard Values", false, "Hide right-aligned numeric scores while keeping scoreboard entry names visible."));
   private final ScoreboardHudElement element;

   public ScoreboardToggleModule() {
      super("Scoreboard Toggle", "Show or hide the vanilla scoreboard sidebar.", ModuleCategory.VISUAL, false);
      this.element = new ScoreboardHudElement(this);
      Brisarix.hud().register(this.element);
   }

   /**
    * Showing the scoreboard is simply the module's enabled state.
    */
   public boolean isShowScoreboard() {
      return this.isEnabled();
   }

   /**
    * When true, only the numeric scores are hidden and the entry names stay.
    */
   public boolean isHideScores() {
      return this.hideScores.getValue();
   }

   public ScoreboardHudElement getElement() {
      return this.element;
   }

   public void resetPositionToVanilla() {
      this.element.resetToVanilla();
   }
}
