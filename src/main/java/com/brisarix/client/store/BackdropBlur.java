/*
 * Softens an ARGB pixel array with an 11-tap box blur, run horizontally and then vertically
 * through separate buffers, and blends each result back toward its source pixel. Each pass checks
 * for thread interruption once per row and throws CancellationException if it is set.
 */
package com.brisarix.client.store;

import java.util.concurrent.CancellationException;

public final class BackdropBlur {
   public static final int RADIUS = 5;

   public static int[] apply(int[] source, int width, int height) {
      // Rejects empty shapes and arrays that are not exactly width times height long.
      if (width >= 1 && height >= 1 && source.length == width * height) {
         int[] horizontal = new int[source.length];
         int[] blurred = new int[source.length];
         pass(source, horizontal, width, height, true);
         pass(horizontal, blurred, width, height, false);

         for (int i = 0; i < source.length; i++) {
            blurred[i] = blend(source[i], blurred[i]);
         }

         return blurred;
      } else {
         throw new IllegalArgumentException("Image shape");
      }
   }

   private static void pass(int[] src, int[] dst, int w, int h, boolean horizontal) {
      for (int y = 0; y < h; y++) {
         if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
         }

         for (int x = 0; x < w; x++) {
            int red = 0;
            int green = 0;
            int blue = 0;

            // Offsets -5 through 5 give 11 samples. Indices past an edge are clamped, so border
            // pixels repeat.
            for (int d = -5; d <= 5; d++) {
               int p = src[
                  Math.clamp((long)(y + (horizontal ? 0 : d)), 0, h - 1) * w
                     + Math.clamp((long)(x + (horizontal ? d : 0)), 0, w - 1)
               ];
               red += p >>> 16 & 0xFF;
               green += p >>> 8 & 0xFF;
               blue += p & 0xFF;
            }

            int n = 5 * 2 + 1;
            // Channel sums are divided by 11 with truncation, and alpha is forced opaque, which
            // discards the source alpha.
            dst[y * w + x] = -16777216 | red / n << 16 | green / n << 8 | blue / n;
         }
      }
   }

   public static int blend(int original, int blurred) {
      // Keeps 90% of the original: red 200 over a blurred 100 gives (1800 + 100 + 5) / 10 = 190,
      // and the +5 rounds to the nearest value.
      int r = ((original >>> 16 & 0xFF) * 9 + (blurred >>> 16 & 0xFF) + 5) / 10;
      int g = ((original >>> 8 & 0xFF) * 9 + (blurred >>> 8 & 0xFF) + 5) / 10;
      int b = ((original & 0xFF) * 9 + (blurred & 0xFF) + 5) / 10;
      return -16777216 | r << 16 | g << 8 | b;
   }

   private BackdropBlur() {
   }
}
