/*
 * Keeps an ordered, mutable list of HUD elements that callers fill with register and prune with
 * unregister, and draws the visible ones each frame in list order. Lookups by id scan the list and
 * return the first match, so when two elements share an id the one registered earlier wins.
 */
package com.brisarix.client.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Holds the HUD elements in draw order: the last one is drawn on top.
 */
public final class HudManager {
   private final List<HudElement> elements = new ArrayList<>();

   public void register(HudElement element) {
      // Duplicates are not checked, so the same element added twice is drawn twice, and a single
      // unregister call removes both copies.
      this.elements.add(element);
   }

   /**
    * Removes this very element, not one that merely shares its id.
    */
   public void unregister(HudElement element) {
      this.elements.removeIf(e -> e == element);
   }

   public List<HudElement> getElements() {
      // A read-only view over the live list, so later registrations show through it.
      return Collections.unmodifiableList(this.elements);
   }

   public Optional<HudElement> getElement(String id) {
      for (HudElement element : this.elements) {
         if (element.getId().equals(id)) {
            return Optional.of(element);
         }
      }
      return Optional.empty();
   }

   /**
    * Draws every visible element at its saved position. The element may still shift its Y at run
    * time, for example to clear a boss bar.
    */
   public void renderVisible(class_332 context, class_310 client) {
      for (HudElement element : this.elements) {
         if (!element.isVisible()) {
            continue;
         }
         int x = HudLayout.pixelX(element, client);
         // X is resolved first because getRuntimeY receives it along with the saved Y.
         int y = element.getRuntimeY(client, x, HudLayout.pixelY(element, client));
         HudLayout.renderScaled(context, element, client, x, y);
      }
   }
}
