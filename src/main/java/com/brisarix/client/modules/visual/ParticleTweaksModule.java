/*
 * Particle settings module whose static accessors are read by particle code. Each accessor goes
 * through on(), which returns the last constructed instance only while it is enabled. When the
 * module is off, the answers are the defaults: one emit, nothing hidden, scale 1.0 and no forced
 * crits. Counts and sizes pass through the ParticleTweakLogic clamps.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;

import net.minecraft.class_2396;
import net.minecraft.class_2398;

public final class ParticleTweaksModule extends Module {
   private static ParticleTweaksModule instance;
   /**
    * The 1-10 range matches the clamp in ParticleTweakLogic.emitCount.
    */
   private final DoubleSetting multiplier = addSetting(new DoubleSetting("Crit / Sharpness Multiplier", 1.0, 1.0, 10.0, 1.0, "Repeat crit and sharpness hit particles."));
   private final BooleanSetting alwaysCrits = addSetting(new BooleanSetting("Always Show Crits", false, "Show crit particles on every hit, even when it is not a critical."));
   private final BooleanSetting crit = addSetting(new BooleanSetting("Show Crit", true));
   private final BooleanSetting sharpness = addSetting(new BooleanSetting("Show Sharpness", true));
   private final BooleanSetting explosion = addSetting(new BooleanSetting("Show Explosion", true));
   private final BooleanSetting smoke = addSetting(new BooleanSetting("Show Smoke", true));
   private final BooleanSetting flame = addSetting(new BooleanSetting("Show Flame", true));
   private final BooleanSetting damage = addSetting(new BooleanSetting("Show Damage Hearts", true));
   private final DoubleSetting size = addSetting(new DoubleSetting("Particle Size", 1.0, 0.25, 3.0, 0.05));

   public ParticleTweaksModule() {
      super("Particle Tweaks", "Multiply, hide or resize common client-side particles.", ModuleCategory.VISUAL);
      this.setAddedIn("1.2.0");
      instance = this;
   }

   /**
    * Preview getters read the settings whether or not the module is enabled.
    */
   public int previewCount() { return ParticleTweakLogic.emitCount(multiplier.getValue()); }
   public boolean previewAlwaysCrits() { return alwaysCrits.getValue(); }
   public boolean previewCrit() { return crit.getValue(); }
   public boolean previewSharpness() { return sharpness.getValue(); }
   public float previewSize() { return ParticleTweakLogic.size(size.getValue()); }

   /**
    * Returns null when no instance was built or it is disabled, which every static accessor treats
    * as the default case.
    */
   private static ParticleTweaksModule on() { return instance != null && instance.isEnabled() ? instance : null; }
   /**
    * Only the two types that hidden ties to the crit and sharpness toggles are repeated. A
    * multiplier of 3.0 gives 3 for those, and any other type gets 1.
    */
   public static int emitCount(class_2396<?> type) {
      ParticleTweaksModule m = on();
      return m != null && (type == class_2398.field_11205 || type == class_2398.field_11208) ? ParticleTweakLogic.emitCount(m.multiplier.getValue()) : 1;
   }

   public static boolean alwaysShowCrits() { ParticleTweaksModule m = on(); return m != null && m.alwaysCrits.getValue(); }

   /**
    * Each checked type maps to one toggle, with explosion and smoke each covering two types;
    * unlisted types are never hidden.
    */
   public static boolean hidden(class_2396<?> type) {
      ParticleTweaksModule m = on();
      if (m == null) return false;
      if (type == class_2398.field_11205) return !m.crit.getValue();
      if (type == class_2398.field_11208) return !m.sharpness.getValue();
      if (type == class_2398.field_11236 || type == class_2398.field_11221) return !m.explosion.getValue();
      if (type == class_2398.field_11251 || type == class_2398.field_11237) return !m.smoke.getValue();
      if (type == class_2398.field_11240) return !m.flame.getValue();
      if (type == class_2398.field_11209) return !m.damage.getValue();
      return false;
   }

   /**
    * Falls back to 1.0 when off; otherwise returns the setting clamped to 0.25-3.0.
    */
   public static float scale() { ParticleTweaksModule m = on(); return m == null ? 1.0F : ParticleTweakLogic.size(m.size.getValue()); }
}
