/*
 * A module that toggles the local player's own name display; shouldRenderLocalName finds the
 * module by name once and caches it.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;

public final class NametagsModule extends Module {
   private static NametagsModule cached;

   public NametagsModule() {
      super("Nametags", "Show your own name above your player using vanilla name rendering.", ModuleCategory.VISUAL);
   }

   public static boolean shouldRenderLocalName() {
      // A failed lookup leaves cached null, so the lookup is retried on every call and the result
      // is false.
      if (cached == null) {
         cached = Brisarix.modules().getModule("Nametags")
         .filter(NametagsModule.class::isInstance)
         .map(NametagsModule.class::cast)
         .orElse(null);
      }
      return cached != null && cached.isEnabled();
   }
}
