/*
 * Supplies a fixed 8-second health and absorption script as a pure function of elapsed
 * milliseconds, wrapped with floorMod so that negative input also lands in 0 to 7999.
 */
package com.brisarix.client.hud;

/**
 * Deterministic looping preview cycle of health and absorption values.
 */
public final class HeartPreviewTimeline {
   public static final long LOOP_MILLIS = 8000L;
   public static final float MAX_HEALTH = 20.0F;
   public static final float ABSORPTION = 8.0F;
   private static final long FIRST_HIT = 1500L;
   private static final long HIT_GAP = 500L;
   private static final long REGEN_START = 4000L;
   private static final long REGEN_STEP = 200L;
   private static final float[] AFTER_HITS = new float[]{16.0F, 12.0F, 9.0F};
   private static final long ABSORPTION_START = 5000L;
   private static final long ABSORPTION_END = 7000L;

   private HeartPreviewTimeline() {
   }

   public static float health(long elapsedMillis) {
      long t = loopTime(elapsedMillis);
      if (t >= 4000L) {
         // After the hits, health rises one point per 200 ms using long division: t = 4600 gives 9
         // + 3 = 12, and the value caps at 20 from t = 6200.
         return Math.min(20.0F, AFTER_HITS[AFTER_HITS.length - 1] + (t - 4000L) / 200L);
      } else if (t < 1500L) {
         return 20.0F;
      } else {
         // Every 500 ms from t = 1500 adds a hit, capped at three, so t = 2700 gives 9.
         int hits = (int)Math.min(AFTER_HITS.length, 1L + (t - 1500L) / 500L);
         return AFTER_HITS[hits - 1];
      }
   }

   public static float absorption(long elapsedMillis) {
      long t = loopTime(elapsedMillis);
      return t >= 5000L && t < 7000L ? 8.0F : 0.0F;
   }

   private static long loopTime(long elapsedMillis) {
      return Math.floorMod(elapsedMillis, 8000L);
   }
}
