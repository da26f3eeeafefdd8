/*
 * Holds two bounded settings: shield height, -1 to 1 with default 0, and size, 0.1 to 2 with
 * default 1, both in 0.05 steps. The value getters return the current numbers, and the setting
 * getters expose the setting objects themselves.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.DoubleSetting;

public class ShieldTweaksModule extends Module {
   private final DoubleSetting shieldHeight;
   private final DoubleSetting shieldSize;

   public ShieldTweaksModule() {
      super("Shield Tweaks", "Adjusts shield height and size within safe bounds.", ModuleCategory.VISUAL);
      this.shieldHeight = this.addSetting(new DoubleSetting("Shield Height", 0.0, -1.0, 1.0, 0.05));
      this.shieldSize = this.addSetting(new DoubleSetting("Shield Size", 1.0, 0.1, 2.0, 0.05));
   }

   public double getShieldHeight() {
      return this.shieldHeight.getValue();
   }

   public double getShieldSize() {
      return this.shieldSize.getValue();
   }

   public DoubleSetting getShieldHeightSetting() {
      return this.shieldHeight;
   }

   public DoubleSetting getShieldSizeSetting() {
      return this.shieldSize;
   }
}
