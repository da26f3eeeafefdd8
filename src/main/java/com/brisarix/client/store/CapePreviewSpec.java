/*
 * Maps elapsed time to a frame of a 144-frame, 12 fps cape loop, laid out as 12 by 12 cells of 80
 * by 128 pixels in a 960 by 1536 atlas.
 */
package com.brisarix.client.store;

public final class CapePreviewSpec {
   public static final int WIDTH = 80;
   public static final int HEIGHT = 128;
   public static final int FPS = 12;
   public static final int FRAMES = 144;
   public static final int COLUMNS = 12;
   public static final int ATLAS_WIDTH = 960;
   public static final int ATLAS_HEIGHT = 1536;

   public static int frame(long elapsedNanos) {
      // 83333333 ns per frame at 12 fps
      return (int)(Math.max(0L, elapsedNanos) / 83333333L % 144L);
   }

   public static int u(int frame) {
      // Frame 25 sits at u 80, v 256. floorMod wraps -1 to 143, which sits at u 880, v 1408.
      return Math.floorMod(frame, 144) % 12 * 80;
   }

   public static int v(int frame) {
      return Math.floorMod(frame, 144) / 12 * 128;
   }

   private CapePreviewSpec() {
   }
}
