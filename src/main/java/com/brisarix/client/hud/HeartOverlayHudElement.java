/*
 * Draws the player's health as rows of heart sprites, with optional absorption hearts and a
 * numeric line below them. It sizes itself from the same HeartSample that it draws. getWidth,
 * getHeight and render each build a fresh sample from field_1724; when that is null, the size
 * falls back to 9 and nothing is drawn. Scale is kept on the module rather than in the base class
 * field.
 */
package com.brisarix.client.hud;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.modules.hud.HeartOverlayModule;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Dedicated Heart Overlay elements: full, half, poisoned, withered, container, and absorption hearts.
 */
public class HeartOverlayHudElement extends HudElement {
   private static final int HEART_SIZE = 9;
   /**
    * Hearts are 9 pixels wide but placed 8 apart, so neighbours overlap by one pixel; ten hearts
    * span 9 * 8 + 9 = 81 pixels.
    */
   private static final int VANILLA_HEART_STEP = 8;
   private static final int HEARTS_PER_ROW = 10;
   public static final class_2960 CONTAINER = class_2960.method_60655("minecraft", "hud/heart/container");
   /**
    * Row indices into HEARTS; column 0 is the full sprite and column 1 the half sprite.
    */
   private static final int NORMAL = 0;
   private static final int POISONED = 1;
   private static final int WITHERED = 2;
   private static final int ABSORBING = 3;
   private static final class_2960[][] HEARTS = new class_2960[][]{
      {
         class_2960.method_60655("minecraft", "hud/heart/full"),
         class_2960.method_60655("minecraft", "hud/heart/half")
      },
      {
         class_2960.method_60655("minecraft", "hud/heart/poisoned_full"),
         class_2960.method_60655("minecraft", "hud/heart/poisoned_half")
      },
      {
         class_2960.method_60655("minecraft", "hud/heart/withered_full"),
         class_2960.method_60655("minecraft", "hud/heart/withered_half")
      },
      {
         class_2960.method_60655("minecraft", "hud/heart/absorbing_full"),
         class_2960.method_60655("minecraft", "hud/heart/absorbing_half")
      }
   };
   private final HeartOverlayModule module;
   /**
    * Cache for numberText: the string is rebuilt only when health or max health differs from the
    * values it was last built from.
    */
   private String numberText;
   private float numberHealth;
   private float numberMaxHealth;

   public HeartOverlayHudElement(HeartOverlayModule module) {
      super("heart_overlay", 0.02, 0.7);
      this.module = module;
   }

   @Override
   public Module getModule() {
      return this.module;
   }

   @Override
   public double getScale() {
      return this.module.getHeartScale();
   }

   @Override
   public void setScale(double scale) {
      this.module.setHeartScale(scale);
   }

   @Override
   public boolean isVisible() {
      return this.module.isEnabled() && class_310.method_1551().field_1724 != null;
   }

   private int spacing() {
      return (int)Math.round(this.module.getSpacing());
   }

   private int heartStep() {
      return VANILLA_HEART_STEP;
   }

   private static int healthHeartCount(HeartSample sample) {
      // One heart per 2 points of max health, rounded up and never below one: 20 gives 10, 21
      // gives 11 and 0 gives 1.
      return Math.max(1, (int)Math.ceil(sample.maxHealth() / 2.0));
   }

   private int absorptionHeartCount(HeartSample sample) {
      // Zero when the module hides absorption; otherwise 8 absorption gives 4 hearts.
      return this.module.isShowAbsorption() ? Math.max(0, (int)Math.ceil(sample.absorption() / 2.0)) : 0;
   }

   @Override
   public int getWidth(class_310 client) {
      return client.field_1724 == null ? 9 : this.width(HeartSample.of(client.field_1724));
   }

   @Override
   public int getHeight(class_310 client) {
      return client.field_1724 == null ? 9 : this.height(HeartSample.of(client.field_1724), client.field_1772.field_2000);
   }

   public int width(HeartSample sample) {
      // Health fills at most ten columns, but absorption hearts are not capped, so 30 absorption
      // (15 hearts) widens the box to 14 * 8 + 9 = 121 pixels.
      int columns = Math.max(1, Math.max(Math.min(HEARTS_PER_ROW, healthHeartCount(sample)), this.absorptionHeartCount(sample)));
      return Math.max(9, (columns - 1) * this.heartStep() + 9);
   }

   public int height(HeartSample sample, int fontHeight) {
      // Rows are stacked with a pitch of 9 + spacing + 1; with spacing 0 and 40 max health, 2 rows
      // give 10 + 9 = 19 pixels before the optional text line.
      int rows = (int)Math.ceil(healthHeartCount(sample) / (double)HEARTS_PER_ROW);
      int height = Math.max(9, (Math.max(1, rows) - 1) * (9 + this.spacing() + 1) + 9);
      if (this.module.isShowNumber()) {
         height += fontHeight + 2;
      }

      return height;
   }

   @Override
   public void render(class_332 context, class_310 client, int x, int y) {
      if (client.field_1724 != null) {
         this.render(context, client.field_1772, x, y, HeartSample.of(client.field_1724));
      }
   }

   public void render(class_332 context, class_327 textRenderer, int x, int y, HeartSample sample) {
      float health = sample.health();
      float absorption = this.module.isShowAbsorption() ? sample.absorption() : 0.0F;
      int healthHearts = healthHeartCount(sample);
      int absorptionHearts = this.absorptionHeartCount(sample);
      int step = this.heartStep();
      int lineSpacing = 9 + this.spacing() + 1;
      int kind = sample.withered() ? WITHERED : sample.poisoned() ? POISONED : NORMAL;
      int rows = (int)Math.ceil(healthHearts / (double)HEARTS_PER_ROW);

      // Hearts are drawn from last to first, so each lower-index heart is painted after, and over,
      // the one-pixel overlap with its right-hand neighbour.
      for (int i = healthHearts - 1; i >= 0; i--) {
         int col = i % HEARTS_PER_ROW;
         // Row numbers are flipped so hearts 0 to 9 sit on the bottom row and each further ten
         // stack above them.
         int row = rows - 1 - i / HEARTS_PER_ROW;
         int hx = x + col * step;
         int hy = y + row * lineSpacing;
         context.method_52706(class_10799.field_56883, CONTAINER, hx, hy, 9, 9);
         // Health left for this heart: with 7 health, heart 3 gets 1 and shows a half sprite,
         // while heart 4 gets -1 and keeps only its container.
         float remaining = health - i * 2.0F;
         if (remaining > 0.0F) {
            context.method_52706(class_10799.field_56883, heartTexture(kind, remaining < 2.0F), hx, hy, 9, 9);
         }
      }

      for (int i = absorptionHearts - 1; i >= 0; i--) {
         int hx = x + i * step;
         // Absorption hearts go on the top row at y, over any health hearts already there; a
         // container is added only for indices at or past the health heart count.
         if (i >= healthHearts) {
            context.method_52706(class_10799.field_56883, CONTAINER, hx, y, 9, 9);
         }

         float remaining = absorption - i * 2.0F;
         if (remaining > 0.0F) {
            context.method_52706(class_10799.field_56883, heartTexture(ABSORBING, remaining < 2.0F), hx, y, 9, 9);
         }
      }

      if (this.module.isShowNumber()) {
         int textY = y + rows * lineSpacing + 2;
         context.method_25303(textRenderer, this.numberText(health, sample.maxHealth()), x, textY, -1515296);
      }
   }

   private String numberText(float health, float maxHealth) {
      if (this.numberText == null || health != this.numberHealth || maxHealth != this.numberMaxHealth) {
         this.numberHealth = health;
         this.numberMaxHealth = maxHealth;
         this.numberText = String.format("%.1f / %.1f", health, maxHealth);
      }

      return this.numberText;
   }

   public static class_2960 vanillaHeart(boolean absorbing, boolean half) {
      return heartTexture(absorbing ? ABSORBING : NORMAL, half);
   }

   private static class_2960 heartTexture(int kind, boolean half) {
      return HEARTS[kind][half ? 1 : 0];
   }
}
