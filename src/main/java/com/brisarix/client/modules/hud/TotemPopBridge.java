/*
 * Static hooks record pops and read enemy counts through the instance set by setInstance, giving 0
 * while it is absent or disabled and a fixed fallback color.
 */
package com.brisarix.client.modules.hud;

import java.util.UUID;

import net.minecraft.class_1297;

public final class TotemPopBridge { private static TotemPopCounterModule module; private TotemPopBridge(){} public static void setInstance(TotemPopCounterModule m){module=m;} public static void record(class_1297 e){ if(module!=null&&module.isEnabled()) module.recordObservedPop(e); } public static int enemyCount(UUID id){return module!=null&&module.isEnabled()?module.getEnemyPops(id):0;} public static int enemyColor(){return module==null?0xFFE8323C:module.getEnemyCounterColor();} }
