/*
 * Draws a 160-pixel compass strip whose eight direction labels slide past a center tick, with the
 * bearing in degrees optionally shown underneath. Outside the HUD editor it hides while the player
 * list is open, and getRuntimeY moves it below any boss bar rows it would overlap without touching
 * the saved position. The yaw comes from the player, or is fixed at 45 in the editor or when there
 * is no player. DirectionModule turns the yaw into a bearing and into angular offsets for each
 * label. The degree label is cached and rebuilt only when its rounded value changes.
 */
package com.brisarix.client.hud;

import com.brisarix.client.f3.BetterF3State;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.mixin.BossBarHudAccessor;
import com.brisarix.client.mixin.PlayerListHudAccessor;
import com.brisarix.client.modules.hud.DirectionModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;

/**
 * Compass strip HUD element.
 */
public final class DirectionHudElement extends HudElement {
    private static final class_2561[] LABELS = {class_2561.method_43470("N"), class_2561.method_43470("NE"),
            class_2561.method_43470("E"), class_2561.method_43470("SE"), class_2561.method_43470("S"),
            class_2561.method_43470("SW"), class_2561.method_43470("W"), class_2561.method_43470("NW")};
    private static final int BOSS_BAR_WIDTH = 182;
    private static final int BOSS_BAR_FIRST_Y = 12;
    private static final int BOSS_BAR_ROW_HEIGHT = 19;
    /**
     * The space above each bar that holds the boss name, so that the avoided region spans from the
     * top of the name to the bottom of the bar.
     */
    private static final int BOSS_BAR_TEXT_TOP_OFFSET = 9;
    private static final int BOSS_BAR_HEIGHT = 5;
    private static final int BOSS_BAR_GAP = 4;
    private final DirectionModule module;
    private int shownDegrees;
    private class_2561 degreesText;

    /** Creates the compass HUD owned by {@code module}. */
    public DirectionHudElement(DirectionModule module) {
        super("direction", 0.4, 0.04);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        if (!module.isEnabled() || HudEditorScreen.isEditing()) {
            // When disabled, this is false; in the editor it is always true, whatever the player
            // list is doing.
            return module.isEnabled();
        }
        class_310 client = class_310.method_1551();
        // Without an in-game HUD there is no player list to check, so the compass stays visible.
        return client.field_1705 == null
                || shouldRender(true, false, (((PlayerListHudAccessor) client.field_1705.method_1750()).brisarix$isVisible()));
    }

    @Override
    public int getWidth(class_310 client) {
        return 160;
    }

    @Override
    public int getHeight(class_310 client) {
        return module.showDegrees() ? 27 : 17;
    }

    /**
     * Nudges the compass below boss bars currently drawn in the same region. The saved
     * coordinate remains authoritative; this is only a contextual render offset.
     */
    @Override
    public int getRuntimeY(class_310 client, int x, int savedY) {
        if (HudEditorScreen.isEditing() || client.field_1705 == null || BetterF3State.hidesBossBar()) {
            return savedY;
        }
        int width = HudLayout.scaledWidth(this, client);
        int height = HudLayout.scaledHeight(this, client);
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        // The first bar row starts lower by the amount ArmorDurabilityBridge pushes the boss bars
        // down.
        int barY = BOSS_BAR_FIRST_Y + ArmorDurabilityBridge.pushBossBarAmount();
        int correctedY = savedY;
        for (class_345 bar : ((BossBarHudAccessor) client.field_1705.method_1740()).brisarix$getBossBars().values()) {
            // Each obstacle is as wide as the bar or its name, whichever is wider, and is centered
            // on the screen.
            int barWidth = Math.max(BOSS_BAR_WIDTH, client.field_1772.method_27525(bar.method_5414()));
            // correctedY is fed back in, so each bar is tested against the position already moved
            // by the bars above it.
            correctedY = avoidBossBar(correctedY, x, width, height, screenWidth / 2 - barWidth / 2,
                    barY - BOSS_BAR_TEXT_TOP_OFFSET, barWidth, BOSS_BAR_TEXT_TOP_OFFSET + BOSS_BAR_HEIGHT, screenHeight, BOSS_BAR_GAP);
            barY += BOSS_BAR_ROW_HEIGHT;
            // Rows stop once they reach a third of the screen height, which matches where boss bar
            // rows end.
            if (barY >= screenHeight / 3) {
                break;
            }
        }
        return correctedY;
    }

    /** Pure placement gate. */
    public static boolean shouldRender(boolean enabled, boolean editing, boolean playerListVisible) {
        return enabled && (editing || !playerListVisible);
    }

    /**
     * Moves the compass just below the obstacle when the two rectangles overlap,
     * clamped to the screen.
     */
    public static int avoidBossBar(int directionY, int directionX, int directionWidth, int directionHeight,
            int obstacleX, int obstacleY, int obstacleWidth, int obstacleHeight, int screenHeight, int gap) {
        boolean overlapsX = directionX < obstacleX + obstacleWidth && directionX + directionWidth > obstacleX;
        boolean overlapsY = directionY < obstacleY + obstacleHeight && directionY + directionHeight > obstacleY;
        // For example, with the compass at y 10 and height 17 and an obstacle from y 3 with height
        // 14, the result is 3 + 14 + 4 = 21. This is clamped so the compass stays on screen.
        return !overlapsX || !overlapsY ? directionY
                : Math.max(0, Math.min(screenHeight - directionHeight, obstacleY + obstacleHeight + gap));
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        double yaw = client.field_1724 == null || HudEditorScreen.isEditing() ? 45.0 : client.field_1724.method_36454();
        renderAt(context, client, x, y, yaw);
    }

    /**
     * Renders using the live HUD settings and an externally supplied facing yaw.
     */
    public void renderAt(class_332 context, class_310 client, int x, int y, double yaw) {
        renderAt(context, client, x, y, yaw, module.primaryColor(), module.secondaryColor(), module.backgroundColor());
    }

    /**
     * Renders the compass with explicit colors and a supplied yaw.
     */
    public void renderAt(class_332 context, class_310 client, int x, int y, double yaw,
            int primary, int secondary, int background) {
        double bearing = DirectionModule.bearing(yaw);
        int width = getWidth(client), center = x + width / 2;
        if (module.showBackground()) context.method_25294(x, y, x + width, y + getHeight(client), background);
        // Clips to the 17-pixel label band, so labels sliding toward the ends are cut off at the
        // strip's edges.
        context.method_44379(x, y, x + width, y + 17);
        for (int i = 0; i < LABELS.length; i++) {
            // 1.45 pixels per degree: a label 45 degrees away lands 65 pixels from the center.
            int markerX = center + (int) Math.round(DirectionModule.shortestDelta(i * 45.0, bearing) * 1.45);
            // Labels more than 12 pixels outside the strip are skipped rather than drawn and
            // clipped.
            if (markerX < x - 12 || markerX > x + width + 12) continue;
            context.method_27534(client.field_1772, LABELS[i], markerX, y + 4,
                    DirectionModule.isPrimaryMarker(i) ? primary : secondary);
        }
        context.method_44380();
        context.method_25294(center, y, center + 1, y + 3, primary);
        if (!module.showDegrees()) return;
        int display = displayDegrees(bearing);
        if (degreesText == null || display != shownDegrees) {
            shownDegrees = display;
            degreesText = class_2561.method_43470(display + "°");
        }
        context.method_27534(client.field_1772, degreesText, center, y + 17, primary);
    }

    /** Rounds the bearing to whole degrees, showing 0 as 360. */
    public static int displayDegrees(double bearing) {
        int display = (int) Math.round(bearing);
        // A bearing of 0.3 rounds to 0 and is shown as 360, while 359.6 rounds to 360 directly.
        return display <= 0 ? 360 : display;
    }
}
