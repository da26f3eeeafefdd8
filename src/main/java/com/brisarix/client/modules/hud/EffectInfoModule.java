/*
 * Draws extra detail onto status-effect icons: a countdown timer, a duration bar and a level
 * label. onTick keeps one DurationSample per effect type, holding its amplifier, the last
 * remaining duration seen and a maximum. That maximum resets whenever the effect is new, changes
 * amplifier or has more time left than before, and the bar shows remaining divided by maximum.
 * renderEffect draws real effects and may update the same map through updateDuration, while
 * renderPreviewEffect takes a fixed maximum and leaves the map alone. HUD icons get bar, timer and
 * level, while inventory cards get only a bar across the card.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6880;

public class EffectInfoModule extends com.brisarix.client.core.module.Module {

    /**
     * Default width and height for a HUD icon; the icon itself is drawn 3 px in at 18 px, so 3 +
     * 18 + 3 = 24.
     */
    private static final int ICON_SIZE = 24;
    private static final int ICON_DRAW_OFFSET = 3;
    private static final int ICON_DRAW_SIZE = 18;
    private static final int BAR_HEIGHT = 1;

    /**
     * The timer text is drawn at 70% of normal font size.
     */
    private static final float TIMER_SCALE = 0.7f;

    private final BooleanSetting showTimer = addSetting(new BooleanSetting("Show Timer", true));
    private final ColorSetting timerColor = addSetting(new ColorSetting("Timer Color", 0xFFFFFFFF));
    /**
     * The render code compares option values against these exact strings, so a renamed label must
     * be renamed there too.
     */
    private final OptionSetting timerPosition = addSetting(new OptionSetting(
        "Timer Position", new String[] { "Top", "Bottom" }, "Bottom",
        "Choose where the timer sits."));
    private final BooleanSetting warnFlash = addSetting(new BooleanSetting("Flash When Low", true));
    /**
     * renderTimer reads this as whole seconds through intValue().
     */
    private final DoubleSetting warnThreshold = addSetting(new DoubleSetting("Warn Below Seconds", 20, 1, 60, 1));
    private final ColorSetting warnColor = addSetting(new ColorSetting("Warn Color", 0xFFFF5555));

    private final BooleanSetting showBar = addSetting(new BooleanSetting("Show Duration Bar", true));
    private final OptionSetting barPosition = addSetting(new OptionSetting(
        "Bar Position", new String[] { "Left", "Right", "Top", "Bottom" }, "Bottom",
        "Choose where the bar sits."));
    private final ColorSetting barBackgroundColor =
        addSetting(new ColorSetting("Bar Background", 0x80000000));

    private final BooleanSetting showPotency = addSetting(new BooleanSetting("Show Potency", true));
    private final OptionSetting potencyPosition = addSetting(new OptionSetting(
        "Potency Position", new String[] { "Top Left", "Top Right" }, "Top Right",
        "Choose the potency corner."));

    /**
     * amplifier detects a level change, remaining is the value from the last update, and maximum
     * is the bar's denominator.
     */
    private record DurationSample(int amplifier, int remaining, int maximum) {}

    /**
     * Keyed by effect type, so an effect applied again at a different level replaces the entry
     * rather than adding a second one.
     */
    private final Map<class_6880<class_1291>, DurationSample> durations = new HashMap<>();
    /**
     * Kept as plain references and compared with !=, so any new player or world object, such as
     * after a respawn or world change, clears all samples.
     */
    private Object lastPlayer;
    private Object lastWorld;

    public EffectInfoModule() {
        super("Effect Info", "Adds a countdown timer and duration bar to status effect icons.",
            ModuleCategory.HUD);
    }

    public boolean isShowTimer() { return showTimer.getValue(); }

    public boolean isShowBar() { return showBar.getValue(); }

    public boolean isShowPotency() { return showPotency.getValue(); }

    public boolean isWarnFlash() { return warnFlash.getValue(); }

    @Override
    protected void onDisable() {
        // Clearing here makes a later re-enable start every bar from a fresh maximum.
        durations.clear();
    }

    // Keep remaining and maximum duration (per effect + amplifier) for the bar; the bar
    // is derived from the remaining/maximum ratio every frame.
    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        // While disabled this clears on every tick, so no sample outlives a disabled period.
        if (mc.field_1724 != lastPlayer || mc.field_1687 != lastWorld || !isEnabled()) {
            durations.clear();
            lastPlayer = mc.field_1724;
            lastWorld = mc.field_1687;
        }
        if (!isEnabled() || mc.field_1724 == null) return;

        // Drops types that the player's method_6059 check rejects, so a later re-application is
        // treated as new and gets a new maximum.
        durations.keySet().removeIf(type -> !mc.field_1724.method_6059(type));

        // Every active effect is sampled each tick, whether or not it is drawn this frame.
        for (class_1293 effect : mc.field_1724.method_6026()) {
            updateDuration(effect);
        }
    }

    /**
     * Example: the previous sample has amplifier 0, remaining 600 and maximum 1200, and now
     * remaining is 580 at the same amplifier, so the maximum stays 1200 and the bar reads
     * 580/1200. If remaining jumps to 1800, the effect counts as restarted and 1800 becomes the
     * new maximum. Since the maximum only ever comes from an earlier or equal remaining value,
     * remaining never exceeds it.
     */
    int updateDuration(class_1293 effect) {
        int remaining = effect.method_5584();
        DurationSample previous = durations.get(effect.method_5579());
        boolean restarted = previous == null || previous.amplifier() != effect.method_5578()
            || remaining > previous.remaining();
        int maximum = restarted ? remaining : previous.maximum();
        durations.put(effect.method_5579(),
            new DurationSample(effect.method_5578(), remaining, maximum));
        return maximum;
    }

    /**
     * HUD_ICON gets bar, timer and level; INVENTORY_CARD gets only the bar.
     */
    public enum RenderContext {HUD_ICON, INVENTORY_CARD}

    public void renderEffect(class_332 context, class_1293 effect, int x, int y) {
        // Uses a 24 x 24 area in HUD-icon style.
        renderEffect(context, effect, x, y, ICON_SIZE, ICON_SIZE, RenderContext.HUD_ICON);
    }

    public void renderEffect(class_332 context, class_1293 effect, int x, int y,
                             int width, int height, RenderContext renderContext) {
        if (!isEnabled()) return;
        decorate(context, effect, x, y, width, height, renderContext, 0);
    }

    /** Renders deterministic preview samples without advancing real effect timers. */
    public void renderPreviewEffect(class_332 context, class_1293 effect, int x,
                                    int y, int width, int height, RenderContext renderContext,
                                    int maximum) {
        // Clamping to at least 1 keeps previewMaximum above zero, so decorate uses it and never
        // calls updateDuration; a maximum of 0 becomes 1.
        decorate(context, effect, x, y, width, height, renderContext, Math.max(1, maximum));
    }

    private void decorate(class_332 context, class_1293 effect, int x, int y,
                          int width, int height, RenderContext renderContext, int previewMaximum) {
        int duration = effect.method_5584();
        // An infinite effect gets no bar, and the timer shows the infinity sign in place of a
        // time.
        boolean infinite = effect.method_48559() || duration < 0;

        if (showBar.getValue() && !infinite) {
            // A real render may update the sample before the next tick does, so the bar and onTick
            // share one maximum.
            int maximum = previewMaximum > 0 ? previewMaximum : updateDuration(effect);
            if (renderContext == RenderContext.INVENTORY_CARD) {
                renderCardBar(context, effect, x, y, width, height, duration, maximum);
            } else {
                renderBar(context, effect, x, y, duration, maximum);
            }
        }

        // Inventory cards end here, after the bar.
        if (!rendersTimer(renderContext)) return;

        if (showTimer.getValue()) {
            renderTimer(context, x, y, duration, infinite);
        }
        // Amplifier 0 (level I) gets no label; amplifier 1 shows "II".
        if (showPotency.getValue() && effect.method_5578() > 0) {
            renderPotency(context, x, y, effect.method_5578());
        }
    }

    private void renderCardBar(class_332 context, class_1293 effect, int x, int y,
                               int width, int height, int duration, int max) {
        CardBarGeometry bar = cardBarGeometry(x, y, width, height, duration, max);
        // The effect's method_5556 colour with alpha forced to full.
        int color = 0xFF000000 | effect.method_5579().comp_349().method_5556();
        // The two fills are bracketed between method_44379 and method_44380 over the card
        // rectangle.
        context.method_44379(x, y, x + width, y + height);
        context.method_25294(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(),
            barBackgroundColor.getValue());
        context.method_25294(bar.x(), bar.y(), bar.x() + bar.filledWidth(), bar.y() + bar.height(), color);
        context.method_44380();
    }

    public record CardBarGeometry(int x, int y, int width, int height, int filledWidth) {}

    public static boolean rendersTimer(RenderContext context) {
        return context == RenderContext.HUD_ICON;
    }

    /**
     * Example: width 120, height 32, duration 600, maximum 1200 gives inset 3, width 114, y offset
     * 27, height 2 and filled width 57. A width of 4 gives inset 2 and width 0, and a height of 3
     * or less gives height 0. A maximum of 0 or less means an empty fill.
     */
    public static CardBarGeometry cardBarGeometry(int x, int y, int width, int height,
                                                  int duration, int maximum) {
        int inset = Math.min(3, Math.max(0, width / 2));
        int safeWidth = Math.max(0, width - inset * 2);
        double fraction = maximum <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, duration / (double) maximum));
        return new CardBarGeometry(x + inset, y + Math.max(0, height - 5), safeWidth,
            Math.min(2, Math.max(0, height - 3)), (int) Math.round(safeWidth * fraction));
    }

    private void renderBar(class_332 context, class_1293 effect,
                           int x, int y, int duration, int max) {
        class_6880<class_1291> type = effect.method_5579();

        // Only the upper end is clamped here; a maximum of 0 or less gives an empty bar.
        double fraction = max <= 0 ? 0 : Math.min(1.0, duration / (double) max);

        int effectColor = 0xFF000000 | type.comp_349().method_5556();
        int iconX = x + ICON_DRAW_OFFSET;
        int iconY = y + ICON_DRAW_OFFSET;

        String position = barPosition.getValue();
        if ("Left".equals(position) || "Right".equals(position)) {
            // Left uses the icon's first column and Right its last, at iconX + 17.
            int barX = "Left".equals(position) ? iconX : iconX + ICON_DRAW_SIZE - 1;
            context.method_25294(barX, iconY, barX + 1, iconY + ICON_DRAW_SIZE,
                barBackgroundColor.getValue());
            // A vertical bar fills from the bottom up; with fraction 0.5 it fills 9 px, starting
            // at iconY + 9.
            int filledHeight = (int) Math.round(ICON_DRAW_SIZE * fraction);
            int filledY = iconY + ICON_DRAW_SIZE - filledHeight;
            context.method_25294(barX, filledY, barX + 1, filledY + filledHeight, effectColor);
            return;
        }

        // Any value other than Top, including Bottom, uses the bottom row.
        int barY = "Top".equals(position)
            ? iconY
            : iconY + ICON_DRAW_SIZE - BAR_HEIGHT;

        // Dark background track behind the bar.
        context.method_25294(iconX, barY, iconX + ICON_DRAW_SIZE, barY + BAR_HEIGHT,
            barBackgroundColor.getValue());

        // Colored filled bar proportional to the remaining duration.
        int filledWidth = (int) Math.round(ICON_DRAW_SIZE * fraction);
        context.method_25294(iconX, barY, iconX + filledWidth, barY + BAR_HEIGHT, effectColor);
    }

    private void renderTimer(class_332 context, int x, int y, int duration, boolean infinite) {
        class_310 mc = class_310.method_1551();
        String text = infinite ? "\u221E" : formatDuration(duration);

        int color = timerColor.getValue();
        if (!infinite && warnFlash.getValue()) {
            // The blink is on for the second half of each 20-tick second. Example: duration 390
            // gives 19 seconds and 390 % 20 = 10, so it is on, and with a threshold of 20 the warn
            // colour is used.
            int seconds = duration / 20;
            boolean blinkOn = (duration % 20) >= 10;
            if (seconds <= warnThreshold.getValue().intValue() && blinkOn) {
                color = warnColor.getValue();
            }
        }

        // Scale the whole string from its top-left corner so it keeps the vanilla glyph shapes.
        int scaledWidth = Math.round(mc.field_1772.method_1727(text) * TIMER_SCALE);
        int scaledHeight = Math.round(mc.field_1772.field_2000 * TIMER_SCALE);
        int textX = x + ICON_DRAW_OFFSET + (ICON_DRAW_SIZE - scaledWidth) / 2;
        int textY;
        if ("Top".equals(timerPosition.getValue())) {
            textY = y + ICON_DRAW_OFFSET + 1;
        } else {
            // With the bottom bar shown, the text rises by 2 px to clear it, otherwise by 1.
            // Example: a font height of 9 scales to round(6.3) = 6, so textY = y + 3 + 18 - 6 - 2
            // = y + 13.
            textY = y + ICON_DRAW_OFFSET + ICON_DRAW_SIZE - scaledHeight -
                (showBar.getValue() && "Bottom".equals(barPosition.getValue()) ? BAR_HEIGHT + 1 : 1);
        }

        // Pushing and popping the matrix keeps the translate and scale from reaching later draws;
        // the text is drawn at 0,0 inside the moved space.
        context.method_51448().pushMatrix();
        context.method_51448().translate(textX, textY);
        context.method_51448().scale(TIMER_SCALE, TIMER_SCALE);
        context.method_27535(mc.field_1772, class_2561.method_43470(text), 0, 0, color);
        context.method_51448().popMatrix();
    }

    /** Roman numeral of level (amplifier + 1) anchored to the chosen top corner of the icon. */
    private void renderPotency(class_332 context, int x, int y, int amplifier) {
        class_310 mc = class_310.method_1551();
        String text = romanNumeral(amplifier + 1);
        // The right-corner anchor uses the normal text width, because the level is drawn at full
        // size, unlike the timer.
        int textX = "Top Left".equals(potencyPosition.getValue())
            ? x + ICON_DRAW_OFFSET + 1
            : x + ICON_DRAW_OFFSET + ICON_DRAW_SIZE - mc.field_1772.method_1727(text) - 1;
        context.method_27535(mc.field_1772, class_2561.method_43470(text),
            textX, y + ICON_DRAW_OFFSET + 1, 0xFFFFFFFF);
    }

    /**
     * Only levels 1 to 10 become numerals; for example, amplifier 10 gives level 11, shown as
     * "11".
     */
    private static String romanNumeral(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> Integer.toString(value);
        };
    }

    /**
     * 20 ticks make one second, and whole units are cut off rather than rounded. Examples: 72000
     * ticks gives 3600 s, shown as "1h"; 15000 ticks gives 750 s, shown as "12m"; 1500 ticks gives
     * 75 s, shown as "1:15"; 100 ticks shows "5".
     */
    private static String formatDuration(int durationTicks) {
        int seconds = durationTicks / 20;
        if (seconds >= 3600) return seconds / 3600 + "h";
        if (seconds >= 600) return seconds / 60 + "m";
        if (seconds >= 60) {
            int sec = seconds % 60;
            return seconds / 60 + ":" + (sec > 9 ? sec : "0" + sec);
        }
        return String.valueOf(seconds);
    }
}
