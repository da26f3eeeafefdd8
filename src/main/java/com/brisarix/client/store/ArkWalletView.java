/*
 * Draws the Arkoin balance as a formatted amount chip when one can be shown, otherwise as a coin
 * icon beside a status line.
 */
package com.brisarix.client.store;

import com.brisarix.client.gui.Theme;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class ArkWalletView {
   public static void render(class_332 context, class_327 font, int x, int y, int width, CommerceView.Snapshot wallet) {
      // The chip is drawn whenever the state is READY or a balance is known, so a refresh keeps
      // showing the last amount. The status label is trimmed to the width minus 16, never below 1.
      if (wallet.state() != CommerceView.State.READY && !wallet.balanceKnown()) {
         StoreStyle.coin(context, x, y + 4);
         String label = wallet.state() == CommerceView.State.REFRESHING
            ? "Refreshing Arkoins…"
            : (wallet.state() == CommerceView.State.LOADING ? "Loading Arkoins…" : "Arkoins unavailable");
         context.method_25303(font, font.method_27523(label, Math.max(1, width - 16)), x + 14, y + 4, Theme.TEXT_SECONDARY);
      } else {
         StoreStyle.chip(context, font, StoreStyle.amount(wallet.balance()), x, y, width);
      }
   }

   private ArkWalletView() {
   }
}
