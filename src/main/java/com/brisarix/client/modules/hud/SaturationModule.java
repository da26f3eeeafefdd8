/*
 * Draws saturation and exhaustion over the hunger bar from a SaturationTracker that this module
 * owns, resets on enable and advances once per client tick while enabled. SaturationBridge reaches
 * renderUnderShanks, renderOverShanks and the tracker from outside. Both render passes draw
 * nothing until the tracker reports it is tracking. When the food preview is on and the player
 * holds food, the over-shank pass also draws the hunger and saturation that eating it would give,
 * with pulsing alpha.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.hunger.HungerPrediction;
import com.brisarix.client.hunger.SaturationHud;
import com.brisarix.client.hunger.SaturationTracker;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4174;
import net.minecraft.class_9334;
import net.minecraft.class_9848;

/** Saturation and exhaustion readout on the hunger bar. */
public final class SaturationModule extends Module {
  private final ColorSetting saturationColor =
      addSetting(new ColorSetting("Saturation Color", 0xFFFFC53D));

  private final BooleanSetting exhaustionBar =
      addSetting(
          new BooleanSetting(
              "Exhaustion Bar",
              true,
              "A bar under the shanks that fills as exhaustion builds; full means the next"
                  + " point is about to go."));
  private final ColorSetting exhaustionColor =
      addSetting(new ColorSetting("Exhaustion Color", 0x66FFFFFF));

  private final BooleanSetting foodPreview =
      addSetting(
          new BooleanSetting(
              "Food Preview",
              true,
              "Holding food shows the hunger and saturation it would add as flashing shanks."));

  private final BooleanSetting showWhenFull =
      addSetting(
          new BooleanSetting(
              "Show When Full",
              false,
              "Keep the food preview while the hunger bar is already full."));

  /**
   * One tracker per module instance; the bridge feeds game events into it through the
   * package-private tracker() accessor.
   */
  private final SaturationTracker tracker = new SaturationTracker();

  public SaturationModule() {
    super("Saturation", "Show saturation and exhaustion on the hunger bar.", ModuleCategory.HUD);
    setAddedIn("1.0.49");
  }

  public ColorSetting saturationColor() {
    return saturationColor;
  }

  public BooleanSetting exhaustionBar() {
    return exhaustionBar;
  }

  public ColorSetting exhaustionColor() {
    return exhaustionColor;
  }

  public BooleanSetting foodPreview() {
    return foodPreview;
  }

  public BooleanSetting showWhenFull() {
    return showWhenFull;
  }

  SaturationTracker tracker() {
    return tracker;
  }

  @Override
  protected void onEnable() {
    // Clears tracked values so that readings gathered before the module was turned off are not
    // shown.
    tracker.reset();
  }

  @Override
  public void onTick() {
    if (isEnabled()) tracker.tick(class_310.method_1551());
  }

  void renderUnderShanks(class_332 context, int top, int right) {
    if (exhaustionBar.getValue() && tracker.isTracking()) {
      SaturationHud.drawExhaustion(
          context, right, top, tracker.exhaustion(), exhaustionColor.getValue());
    }
  }

  void renderOverShanks(class_332 context, class_1657 player, int top, int right) {
    // Without tracking data neither the saturation overlay nor the food preview is drawn.
    if (!tracker.isTracking()) return;
    SaturationHud.drawSaturation(context, right, top, tracker.saturation(), saturationColor.getValue());
    if (!foodPreview.getValue()) return;

    // The stack from method_6047 is checked first; the one from method_6079 is used only when the
    // first has no such component.
    class_4174 food = player.method_6047().method_58694(class_9334.field_50075);
    if (food == null) {
      food = player.method_6079().method_58694(class_9334.field_50075);
    }
    int foodLevel = player.method_7344().method_7586();
    // The preview needs both a food component and showsFoodPreview to pass.
    if (food == null || !showsFoodPreview(foodLevel)) return;
    drawEatingPreview(
        context,
        right,
        top,
        foodLevel,
        tracker.saturation(),
        food.comp_2491(),
        food.comp_2492());
  }

  public boolean showsFoodPreview(int foodLevel) {
    // A food level of 20 counts as full: at 18 the preview shows, at 20 only when Show When Full
    // is on.
    return foodPreview.getValue() && (foodLevel < 20 || showWhenFull.getValue());
  }

  public void drawEatingPreview(
      class_332 context,
      int right,
      int top,
      int foodLevel,
      float saturation,
      int foodPoints,
      float saturationModifier) {
    // Pulse the preview alpha on wall-clock time.
    float alpha = 0.25F + 0.5F * EasedValue.pulse(System.nanoTime());
    float saturationAfter =
        HungerPrediction.saturationAfterEating(
            foodLevel, saturation, foodPoints, saturationModifier);
    SaturationHud.drawFoodPreview(
        context,
        right,
        top,
        foodLevel,
        HungerPrediction.foodAfterEating(foodLevel, foodPoints),
        alpha);
    // The predicted saturation is drawn only when eating would raise it; otherwise the current
    // overlay drawn earlier is left as it is.
    if (saturationAfter > saturation) {
      SaturationHud.drawSaturation(
          context, right, top, saturationAfter, class_9848.method_75601(saturationColor.getValue(), alpha));
    }
  }
}
