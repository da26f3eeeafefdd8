/*
 * Tracks how many totems the local player can use, raises a low-count warning with an optional
 * sound, and counts pops observed on other players for the HUD element it registers. Each client
 * tick recounts the first 36 inventory slots plus the method_6079 stack, updates the low state,
 * and clears the counts on the tick the player goes from alive to dead. recordObservedPop drops
 * repeats for the same player within 50 ms. It starts the indicator for the local player and adds
 * to a per-UUID count for anyone else.
 */
package com.brisarix.client.modules.hud;

import com.google.gson.JsonObject;
import com.brisarix.client.audio.LowTotemSound;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.TotemPopHudElement;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

public class TotemPopCounterModule extends Module {
    /**
     * 50 ms in nanoseconds: pops at 0 and 30 ms for one player count once, pops at 0 and 60 ms
     * count twice.
     */
    private static final long DUPLICATE_POP_WINDOW_NANOS = 50_000_000L;
    private final BooleanSetting showIndicator = addSetting(new BooleanSetting("Show Totem Pop Indicator", false,
            "Animate a totem icon when a genuine pop is observed."));
    private final DoubleSetting animationIntensity = addSetting(new DoubleSetting("Animation Intensity", 1.0, 0.5, 2.0, 0.1));
    private final DoubleSetting animationDuration = addSetting(new DoubleSetting("Animation Duration (ms)", 550.0, 450.0, 700.0, 25.0));
    private final BooleanSetting showPopBurst = addSetting(new BooleanSetting("Show Pop Burst", true,
            "Show the pixel burst around the totem icon."));
    private final BooleanSetting showRemainingTotems = addSetting(new BooleanSetting("Show Remaining Totems", true));
    private final DoubleSetting lowThreshold = addSetting(new DoubleSetting("Low Totem Threshold", 1.0, 0.0, 16.0, 1.0,
            "Warn when the remaining usable count is at or below this value."));
    private final ColorSetting counterColor = addSetting(new ColorSetting("Normal Totem Color", 0xFFFFFFFF));
    private final ColorSetting warningColor = addSetting(new ColorSetting("Low Totem Warning Color", 0xFFE8323C));
    private final BooleanSetting lowSound = addSetting(new BooleanSetting("Low Totem Sound", false,
            "Play once when the count crosses from safe into the low state."));
    private final ColorSetting enemyCounterColor = addSetting(new ColorSetting("Enemy Counter Color", 0xFFE8323C));
    private final OptionSetting counterPosition = addSetting(new OptionSetting("Counter Position",
            new String[]{"On Totem", "Left", "Right", "Above", "Below"}, "On Totem",
            "Choose where the counter sits relative to the totem."));
    /**
     * Pop counts per player UUID; the local player is never added, and resetCounter empties the
     * map.
     */
    private final Map<UUID, Integer> enemyPops = new HashMap<>();
    /**
     * Zero means no indicator has been started; otherwise it holds the System.nanoTime value of
     * the start.
     */
    private long indicatorStartedAtNanos;
    /**
     * Alive state from the previous tick, so counts reset only on the alive-to-dead edge, not on
     * every dead tick.
     */
    private boolean wasAlive;
    private final Map<UUID, Long> lastObservedPops = new HashMap<>();
    /**
     * inventoryReady stays false until one tick has counted in the current field_1687 value
     * (compared by reference), so the first count after it changes cannot trigger the low sound.
     */
    private int remainingTotems; private boolean inventoryReady; private boolean lowState; private Object lastInventoryWorld;
    private final TotemPopHudElement element;

    public TotemPopCounterModule() {
        super("Totem Pop Counter", "Show remaining local totems and genuine observed enemy pops.", ModuleCategory.HUD);
        setAddedIn("1.0.49");
        element = new TotemPopHudElement(this);
        Brisarix.hud().register(element);
    }

    public TotemPopHudElement getElement() { return element; }
    public boolean isShowIndicator() { return showIndicator.getValue(); }
    public boolean isShowSelfCounter() { return showRemainingTotems.getValue(); }

    /**
     * Applies every setting whose name is a key in the JSON, then resolves Show Remaining Totems
     * separately so that a config with only a Show Self Counter key still sets it.
     */
    public void applySettingConfig(JsonObject settings) {
        for (Setting<?> setting : getSettings()) {
            if (settings.has(setting.getName())) setting.fromJson(settings.get(setting.getName()));
        }
        showRemainingTotems.setValue(configuredRemainingVisibility(
                settings,
                showRemainingTotems.getValue()
        ));
    }

    /**
     * Show Remaining Totems wins when both keys exist; with neither key the fallback is returned.
     */
    public static boolean configuredRemainingVisibility(JsonObject settings, boolean fallback) {
        if (settings.has("Show Remaining Totems")) {
            return settings.get("Show Remaining Totems").getAsBoolean();
        }
        if (settings.has("Show Self Counter")) {
            return settings.get("Show Self Counter").getAsBoolean();
        }
        return fallback;
    }
    public int getRemainingTotems() { return remainingTotems; }
    /**
     * Sums stack sizes over every slot of the inventory, unlike countUsableTotems.
     */
    public static int countTotems(class_1263 inventory) {
        int total = 0;
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_31574(class_1802.field_8288)) total += stack.method_7947();
        }
        return total;
    }

    public static int countUsableTotems(class_1263 inventory, class_1799 offhand) {
        int total = 0;
        // Only slots 0 to 35 are summed, fewer if the inventory is smaller; the off-hand stack is
        // then added separately.
        for (int i = 0; i < Math.min(36, inventory.method_5439()); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_31574(class_1802.field_8288)) total += stack.method_7947();
        }
        if (offhand.method_31574(class_1802.field_8288)) total += offhand.method_7947();
        return total;
    }

    public int getEnemyPops(UUID uuid) { return enemyPops.getOrDefault(uuid, 0); }
    /**
     * Active while fewer milliseconds than the configured duration have passed: with 550 ms
     * configured, 600 ms elapsed gives false.
     */
    public boolean isIndicatorActive() { return indicatorStartedAtNanos != 0L && getIndicatorElapsedMillis() < animationDuration.getValue().longValue(); }
    /**
     * Returns Long.MAX_VALUE when nothing was started, so every duration check fails; a negative
     * difference is clamped to 0.
     */
    public long getIndicatorElapsedMillis() { return indicatorStartedAtNanos == 0L ? Long.MAX_VALUE : Math.max(0L, (System.nanoTime()-indicatorStartedAtNanos)/1_000_000L); }
    public double getAnimationIntensity() { return animationIntensity.getValue(); }
    /**
     * Uses the Totem Tweaks pop size only when that module exists, has that type and is enabled;
     * otherwise 1.0.
     */
    public double getPopAnimationSize() {
        return Brisarix.modules().getModule("Totem Tweaks")
                .filter(TotemTweaksModule.class::isInstance)
                .map(TotemTweaksModule.class::cast)
                .filter(Module::isEnabled)
                .map(TotemTweaksModule::getPopAnimationSize)
                .orElse(1.0);
    }
    public long getAnimationDurationMillis() { return animationDuration.getValue().longValue(); }
    public boolean isShowPopBurst() { return showPopBurst.getValue(); }
    public ColorSetting getCounterColor() { return counterColor; }
    /**
     * Uses the low state stored by the last tick, whereas counterColorFor works it out from the
     * count it is given.
     */
    public int getLocalCounterColor() { return counterColor(lowState, isFlashOn(System.nanoTime()), counterColor.getValue(), warningColor.getValue()); }
    public int counterColorFor(int count, boolean flashOn) { return counterColor(count <= lowThreshold.getValue().intValue(), flashOn, counterColor.getValue(), warningColor.getValue()); }
    /**
     * Flips every 250 ms: 0 to 249,999,999 ns gives true, the next 250 ms gives false, and so on.
     */
    public static boolean isFlashOn(long nanos) { return ((nanos / 250_000_000L) & 1L) == 0L; }
    /**
     * The warning color shows only when the count is low and the flash is in its on phase, so a
     * low counter blinks; otherwise the normal color is used.
     */
    public static int counterColor(boolean low, boolean flashOn, int normal, int warning) { return low && flashOn ? warning : normal; }
    public int getEnemyCounterColor() { return enemyCounterColor.getValue(); }
    public boolean isLowState() { return lowState; }
    public String getCounterPosition() { return counterPosition.getValue(); }

    /**
     * remainingTotems and lowState are left alone because the next tick recomputes them.
     */
    public void resetCounter() { enemyPops.clear(); indicatorStartedAtNanos=0L; lastObservedPops.clear(); }

    public void recordObservedPop(class_1297 entity) {
        // Entities that are not players are ignored.
        if (!(entity instanceof class_1657 player)) return; long now=System.nanoTime(); UUID id=player.method_5667();
        // The timestamp moves only for accepted pops: with repeats at 0, 30 and 60 ms, the 30 ms
        // one is dropped and the 60 ms one counts, since 60 ms have passed since the last accepted
        // pop.
        Long previous=lastObservedPops.get(id); if(previous!=null&&now-previous<DUPLICATE_POP_WINDOW_NANOS) return; lastObservedPops.put(id, now);
        // A reference comparison with the client's field_1724 picks out the local player. That
        // player's pop only restarts the indicator, and only when it is enabled.
        if (player == class_310.method_1551().field_1724) {
            if (showIndicator.getValue()) indicatorStartedAtNanos = System.nanoTime();
        } else {
            enemyPops.merge(player.method_5667(), 1, Integer::sum);
        }
    }

    /**
     * True only on the safe-to-low transition: threshold 1, previously safe, count 1 gives true;
     * already low or not yet ready gives false.
     */
    public static boolean crossedIntoLow(boolean ready, boolean previousLow, int count, int threshold) { return ready && !previousLow && count <= threshold; }
    @Override public void onTick(){
        class_310 client=class_310.method_1551(); class_746 player=client.field_1724;
        // With no player, the module is marked not alive and not ready, so the first tick after a
        // player appears can neither sound the warning nor reset counts.
        if(player==null){wasAlive=false;inventoryReady=false;lastInventoryWorld=client.field_1687;return;}
        if(lastInventoryWorld!=client.field_1687){inventoryReady=false;lastInventoryWorld=client.field_1687;}
        int count=countUsableTotems(player.method_31548(), player.method_6079()); boolean nextLow=count<=lowThreshold.getValue().intValue();
        // Computed before lowState is overwritten, because the transition compares against the
        // previous tick's state.
        boolean enteredLow=crossedIntoLow(inventoryReady,lowState,count,lowThreshold.getValue().intValue());
        if(enteredLow&&lowSound.getValue()) client.method_1483().method_4873(new LowTotemSound());
        // Dead means method_29504 or health at or below 0; counts reset only on the tick where a
        // player alive last tick is now dead.
        remainingTotems=count; lowState=nextLow; inventoryReady=true; boolean dead=player.method_29504()||player.method_6032()<=0.0f; if(dead&&wasAlive)resetCounter(); wasAlive=!dead;
    }
}
