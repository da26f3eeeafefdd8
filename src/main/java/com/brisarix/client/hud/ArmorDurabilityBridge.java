package com.brisarix.client.hud;

import com.brisarix.client.f3.BetterF3State;
import com.brisarix.client.modules.hud.ArmorHudModule;

import net.minecraft.class_310;

/**
 * Supplies the offsets by which vanilla boss bars, status effects and subtitles are pushed
 * clear of the armor HUD.
 */
public final class ArmorDurabilityBridge {
  private static ArmorHudModule module;
  private static ArmorHudElement element;

  private ArmorDurabilityBridge() {
  }

  public static void setInstance(ArmorHudModule module, ArmorHudElement element) {
    ArmorDurabilityBridge.module = module;
    ArmorDurabilityBridge.element = element;
  }

  /**
   * Returns 0 when the module is not yet registered or boss bars are hidden, otherwise the shared
   * top offset.
   */
  public static int pushBossBarAmount() {
    return pushesBossBars(module != null && module.isPushBossBars(), BetterF3State.hidesBossBar())
        ? pushAmountForTop() : 0;
  }

  /** Boss bars are not pushed while BetterF3 hides them. */
  static boolean pushesBossBars(boolean pushSetting, boolean bossBarsHidden) {
    return pushSetting && !bossBarsHidden;
  }

  public static int pushStatusEffectAmount() {
    return module != null && module.isPushStatusEffects() ? pushAmountForTop() : 0;
  }

  public static int pushSubtitleAmount() {
    return pushAmountForBottom();
  }

  private static int pushAmountForTop() {
    if (module == null || !module.isEnabled()) return 0;
    class_310 client = class_310.method_1551();
    if (client.field_1724 == null) return 0;
    // Only push while the widget sits in the top part of the screen.
    int y = HudLayout.pixelY(element, client);
    int h = HudLayout.scaledHeight(element, client);
    int screenH = client.method_22683().method_4502();
    // Only a widget whose top edge is in the upper 40% of the screen pushes; the offset is its
    // bottom edge plus 4 px, e.g. y 10, h 22 gives 36.
    if (y > screenH * 0.40D) return 0;
    return Math.max(0, (y + h) + 4);
  }

  private static int pushAmountForBottom() {
    if (module == null || !module.isEnabled() || !module.isPushSubtitles()) return 0;
    class_310 client = class_310.method_1551();
    if (client.field_1724 == null) return 0;
    // Only push while the widget sits in the bottom part of the screen.
    int y = HudLayout.pixelY(element, client);
    int screenH = client.method_22683().method_4502();
    // Subtitles move only when the top edge is in the lower 40% of the screen, and they move by
    // the widget's scaled width.
    if (y < screenH * 0.60D) return 0;
    int w = HudLayout.scaledWidth(element, client);
    return Math.max(0, w);
  }
}
