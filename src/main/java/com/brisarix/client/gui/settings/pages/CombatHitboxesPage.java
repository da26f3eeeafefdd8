/*
 * Previews and edits a combat hitbox module's settings. layout fills the pinned strip with range
 * chips, a Hit button and a tab strip, and records the preview rectangle above them. It then lays
 * out the selected tab's rows below; tab changes and colour toggles rebuild the page, so layout
 * runs again and takes the new branch. renderPinned draws a model turning with the time since
 * onOpen and a hitbox around it through a shared geometry object that fills reused float arrays.
 * The chosen range, or a 500 ms flash started by Hit, picks the box colour; both live only in page
 * fields.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.preview.HitboxPreviewGeometry;
import com.brisarix.client.gui.preview.PlayerModelPreview;
import com.brisarix.client.gui.preview.PreviewLines;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.combat.CombatHitboxesModule;

import java.util.List;
import java.util.Map;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Combat hitbox settings: a pinned, rotating player model with its hitbox
 * drawn around it, range chips (with tooltips) choosing the box colour
 * shown, a hurt-flash button and an {@link IconTabStrip} (Targets, Colors,
 * Lines, Hit, Extras) selecting the controls below.
 */
public final class CombatHitboxesPage implements SettingsPage {
    /**
     * These labels are also the cases in rangeColor and the keys of the tooltip map, so all three
     * must stay in step.
     */
    static final String FAR = "Far";
    static final String MELEE = "Melee";
    static final String SPEAR = "Spear";

    private static final String FAR_TIP = "Box colour of an entity out of range";
    private static final String MELEE_TIP = "Box colour of an entity within your reach";
    private static final String SPEAR_TIP = "Box colour of an entity within the held spear's reach";

    private static final int PREVIEW_HEIGHT = 104;
    private static final int CONTROL_HEIGHT = 20;
    private static final int SWATCH_WIDTH = 120;
    /**
     * At 24 degrees a second the preview turns a full circle every 15 seconds.
     */
    private static final float TURN_DEGREES_PER_SECOND = 24.0F;
    /** A slight forward tilt of the preview model. */
    private static final float TILT_DEGREES = -10.0F;
    /** How long the hurt flash shows after Hit. */
    private static final long FLASH_NANOS = 500_000_000L;

    /**
     * The ids are the strings layout switches on; targets has no case of its own and uses the
     * default branch.
     */
    private static final List<IconTabStrip.Tab> TABS = List.of(
            new IconTabStrip.Tab("targets", "Targets", GuiIcons.ui("tab_targets")),
            new IconTabStrip.Tab("colors", "Colors", GuiIcons.ui("tab_colors")),
            new IconTabStrip.Tab("lines", "Lines", GuiIcons.ui("tab_lines")),
            new IconTabStrip.Tab("hit", "Hit", GuiIcons.ui("tab_hit")),
            new IconTabStrip.Tab("extras", "Extras", GuiIcons.ui("tab_extras")));

    static final ChipOptions RANGES = ChipOptions.of(FAR, MELEE, SPEAR)
            .withTooltips(Map.of(
                    FAR, FAR_TIP,
                    MELEE, MELEE_TIP,
                    SPEAR, SPEAR_TIP));

    private final CombatHitboxesModule module;
    private final PreviewFrame frame = new PreviewFrame();
    private final PlayerModelPreview model = new PlayerModelPreview();
    private final HitboxPreviewGeometry geometry = new HitboxPreviewGeometry();
    /** Reused coordinate buffers, so a frame allocates nothing. */
    private final float[] corners = new float[16];
    /**
     * corners holds 16 floats as x,y pairs, indexed through BOX_EDGES; ring holds four eye-height
     * corners as x,y pairs, look holds one line's two endpoints, and arrow holds the two arrowhead
     * strokes.
     */
    private final float[] ring = new float[8];
    private final float[] look = new float[4];
    private final float[] arrow = new float[8];

    /**
     * range starts at FAR and is changed only by the chip row; hitStarted and openedAt are
     * System.nanoTime readings.
     */
    private String range = FAR;
    private long hitStarted;
    private long openedAt;
    private boolean hit;
    /**
     * Null until the first layout, and renderPinned draws nothing while it is.
     */
    private Rect previewBounds;
    private class_327 textRenderer;
    private ThemedButton play;

    public CombatHitboxesPage(final CombatHitboxesModule module) {
        this.module = module;
    }

    @Override
    public void onOpen() {
        // Each open restarts the turn from 30 degrees and clears any pending flash.
        this.openedAt = System.nanoTime();
        this.hit = false;
    }

    @Override
    public int pinnedHeight(final Rect area) {
        // Preview 104, a gap of 4, the 20-high control row, another gap of 4 and the 22-high tab
        // strip, 154 in all; layout measures these back up from the bottom of ctx.pinned().
        return PREVIEW_HEIGHT + 4 + CONTROL_HEIGHT + 4 + 22;
    }

    @Override
    public int layout(final SettingsPageContext ctx, final Rect area, final int rowY) {
        this.textRenderer = ctx.textRenderer();
        Rect pinned = ctx.pinned();
        // With a pinned rectangle 154 high at y, the tabs sit at y + 132, the controls at y + 108
        // and the preview is 108 - 4 = 104 high; a shorter strip shrinks only the preview, clamped
        // at 0.
        int tabsY = pinned.y() + pinned.height() - 22;
        int controlY = tabsY - 4 - CONTROL_HEIGHT;
        this.previewBounds = new Rect(pinned.x(), pinned.y(), pinned.width(),
                Math.max(0, controlY - 4 - pinned.y()));

        // Quick-display: which range the preview colours the box for, and
        // a one-shot hurt flash button on the same row.
        int chipsWidth = Math.max(40, Math.min(180, pinned.width() - 20 - 8));
        ctx.addPinnedWidget(new ChipRow(this.textRenderer, pinned.x(), controlY + 3,
                chipsWidth, RANGES, () -> this.range, value -> this.range = value));
        this.play = ctx.addPinnedWidget(ThemedButton.icon(this.textRenderer,
                pinned.x() + pinned.width() - 20, controlY, 20,
                GuiIcons.ui("tab_hit"), "Hit", this::hit));
        // field_22763 is copied from the Hurt flash setting at build time, and the tooltip text is
        // chosen to match it.
        play.field_22763 = this.module.hurtFlash().getValue();
        play.setTooltipText(play.field_22763 ? "Play the hurt flash" : "Turn on Hurt flash to preview it");

        IconTabStrip tabs = ctx.addPinnedWidget(
                new IconTabStrip(this.textRenderer, pinned.x(), tabsY, pinned.width(),
                        "combat_hitboxes", TABS, id -> ctx.rebuildFromTop()));
        // Any id without a case, targets included, gets the entity-type grid. The grid toggles
        // here pass empty callbacks, so unlike toggleWithColor they do not rebuild the page.
        return switch (tabs.selectedId()) {
            case "colors" -> colorsTab(ctx, area, rowY);
            case "lines" -> linesTab(ctx, area, rowY);
            case "hit" -> toggleWithColor(ctx, area, rowY, "hb_hurt", "Hurt flash",
                    this.module.hurtFlash(), this.module.hurtColor(),
                    IconToggle.preferredWidth(this.textRenderer, "Hurt flash"));
            case "extras" -> SettingRows.toggleGrid(ctx, area, rowY, List.of(
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_stuck"), "Hide stuck", this.module.hideStuckArrows(), () -> {
                    })));
            default -> SettingRows.toggleGrid(ctx, area, rowY, List.of(
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_players"), "Players", this.module.showPlayers(), () -> {
                    }),
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_hostile"), "Hostile", this.module.showHostileMobs(), () -> {
                    }),
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_passive"), "Passive", this.module.showPassiveMobs(), () -> {
                    }),
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_items"), "Items", this.module.showItems(), () -> {
                    }),
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_fireworks"), "Fireworks", this.module.showFireworks(), () -> {
                    }),
                    SettingRows.iconToggle(ctx, GuiIcons.ui("hb_crystals"), "Crystals", this.module.showEndCrystals(), () -> {
                    })));
        };
    }

    private void hit() {
        // Only starts the clock, and drawHitbox decides whether the flash still shows; pressing
        // again restarts the 500 ms window.
        this.hit = true;
        this.hitStarted = System.nanoTime();
    }

    /** One colour row per range. */
    private int colorsTab(final SettingsPageContext ctx, final Rect area, final int rowY) {
        // Each row advances y by 22, so the three rows add 66.
        int y = rowY;
        y = colorRow(ctx, area, y, FAR, FAR_TIP, this.module.outOfRangeColor());
        y = colorRow(ctx, area, y, MELEE, MELEE_TIP, this.module.meleeRangeColor());
        return colorRow(ctx, area, y, SPEAR, SPEAR_TIP, this.module.spearRangeColor());
    }

    private int linesTab(final SettingsPageContext ctx, final Rect area, final int rowY) {
        int y = rowY;
        y = SettingRows.slider(ctx, area, y, "Thickness", this.module.lineThickness(),
                value -> String.format("%.1f", value), () -> {
                });
        // All rows in this tab share one chip width, so their swatches start at the same x.
        int colorsChip = IconToggle.preferredWidth(this.textRenderer, "Look arrow");
        y = toggleWithColor(ctx, area, y, "hb_eye", "Eye line", this.module.showEyeHeight(),
                this.module.eyeHeightColor(), colorsChip);
        y = toggleWithColor(ctx, area, y, "hb_look", "Look line", this.module.showLookDirection(),
                this.module.lookDirectionColor(), colorsChip);
        // The arrow row is added only while the look line is on; toggling Look line rebuilds
        // through toggleWithColor's callback, which adds or drops this row.
        if (this.module.showLookDirection().getValue()) {
            y = toggleWithColor(ctx, area, y, "hb_arrow", "Look arrow", this.module.lookDirectionArrow(),
                    null, colorsChip);
        }
        return toggleWithColor(ctx, area, y, "hb_outline", "Outline", this.module.outlineEnabled(),
                this.module.outlineColor(), colorsChip);
    }

    /**
     * A chip toggle with its colour swatch where one exists. The swatch
     * shows only while the toggle is on; toggling rebuilds the page.
     */
    private int toggleWithColor(final SettingsPageContext ctx, final Rect area, final int y, final String id,
            final String label, final BooleanSetting toggle, final ColorSetting color, final int chipWidth) {
        int left = area.x() + 10;
        ctx.addWidget(IconToggle.forSetting(this.textRenderer, left, y, chipWidth,
                GuiIcons.ui(id), label, toggle, () -> {
                    // Saving and then rebuilding on each toggle is what makes the swatch, and in
                    // linesTab the arrow row, appear or vanish.
                    ctx.saveConfig();
                    ctx.rebuild();
                }));
        // A null colour, as for Look arrow, leaves the chip without a swatch even while it is on.
        if (color != null && toggle.getValue()) {
            int swatchX = left + chipWidth + 6;
            // Fills the gap up to 6 pixels before the reset button, kept between 40 and 120;
            // either way the row advances y by 26.
            int width = Math.max(40, Math.min(SWATCH_WIDTH,
                    SettingsUi.settingResetX(area) - 6 - swatchX));
            SettingRows.addSwatch(ctx, swatchX, y + 2, width, null, color,
                    color::getValue, color::setValue);
            ctx.addSettingResetButton(color, area, y + 2);
        }
        return y + CONTROL_HEIGHT + 6;
    }

    private static int colorRow(final SettingsPageContext ctx, final Rect area, final int y, final String label,
            final String description, final ColorSetting setting) {
        // The label sits 4 pixels below the row top; the row takes the 16-high swatch plus a
        // 6-pixel gap.
        ctx.addLabel(label, description, area.x() + 10, y + 4, SettingRows.labelWidth(area));
        SettingRows.addSwatch(ctx, SettingRows.controlX(area), y,
                SettingRows.controlWidth(area), null, setting, setting::getValue, setting::setValue);
        ctx.addSettingResetButton(setting, area, y);
        return y + 16 + 6;
    }

    /**
     * play is null until layout first runs, and &= can clear field_22763 but never set it.
     */
    @Override
    public void updateWidgetVisibility(final int contentTop, final int contentBottom) {
        // The panel makes every shown pinned widget active again on each pass, so the Hit button
        // is switched off here while Hurt flash is.
        if (this.play != null) this.play.field_22763 &= this.module.hurtFlash().getValue();
    }

    @Override
    public void renderPinned(final class_332 context, final Rect pinned, final int mouseX,
            final int mouseY, final float delta) {
        // Nothing is drawn before the first layout, or when the preview is under 24 pixels high.
        if (this.previewBounds == null || this.previewBounds.height() < 24) {
            return;
        }
        // The frame returns its inner rectangle, and the model and hitbox are clipped to it.
        Rect content = this.frame.draw(context, this.textRenderer, this.previewBounds);
        PreviewFrame.clip(context, content);
        long now = System.nanoTime();
        // The % applies to the turned angle before 30 is added, so yaw runs from 30 to just under
        // 390: after 20 seconds, 20 * 24 = 480, 480 % 360 = 120, and yaw is 150.
        float yaw = 30.0F + ((now - this.openedAt) / 1_000_000_000F) * TURN_DEGREES_PER_SECOND % 360.0F;
        int modelHeight = content.height() - 2;
        // The model is 0.6 times as wide as tall and centred horizontally: a content height of 100
        // gives a model 98 high and round(58.8) = 59 wide.
        int modelWidth = Math.round(modelHeight * 0.6F);
        int modelLeft = content.x() + (content.width() - modelWidth) / 2;
        int top = content.y() + 1;
        this.model.draw(context, yaw, TILT_DEGREES, modelLeft, top, modelLeft + modelWidth, top + modelHeight);
        // The geometry gets the same yaw, tilt and box as the model, so the hitbox lines up with
        // it.
        this.geometry.set(yaw, TILT_DEGREES, modelLeft, top, modelLeft + modelWidth, top + modelHeight);
        drawHitbox(context, now);
        context.method_44380();
    }

    /** The hitbox over the model, coloured by the chosen range or the hurt flash. */
    private void drawHitbox(final class_332 context, final long now) {
        float width = PreviewLines.strokeWidth(this.module.lineThickness().getValue());
        // hit stays true after the flash, so the elapsed-time check ends the flash; turning Hurt
        // flash off hides it at once.
        boolean flashing = this.hit && this.module.hurtFlash().getValue() && now - this.hitStarted < FLASH_NANOS;
        this.geometry.boxCorners(this.corners);
        // The outline is drawn first at twice the width, so the coloured edges are drawn over its
        // middle.
        if (this.module.outlineEnabled().getValue()) {
            edges(context, width * 2.0F, this.module.outlineColor().getValue());
        }
        edges(context, width, flashing ? this.module.hurtColor().getValue() : rangeColor());
        if (this.module.showEyeHeight().getValue()) {
            this.geometry.eyeCorners(this.ring);
            int color = this.module.eyeHeightColor().getValue();
            // Joins the four ring corners in order; (i + 1) % 4 closes the loop from corner 3 back
            // to corner 0.
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                PreviewLines.segment(context, this.ring[i * 2], this.ring[i * 2 + 1],
                        this.ring[next * 2], this.ring[next * 2 + 1], width, color);
            }
        }
        if (this.module.showLookDirection().getValue()) {
            this.geometry.lookLine(this.look);
            int color = this.module.lookDirectionColor().getValue();
            PreviewLines.segment(context, this.look[0], this.look[1], this.look[2], this.look[3], width, color);
            // The arrowhead length is a quarter of the geometry's scale, and it is drawn only when
            // arrowHead returns true; && skips the call while Look arrow is off.
            if (this.module.lookDirectionArrow().getValue()
                    && HitboxPreviewGeometry.arrowHead(this.look[0], this.look[1], this.look[2], this.look[3],
                            this.geometry.scale() * 0.25F, this.arrow)) {
                PreviewLines.segment(context, this.arrow[0], this.arrow[1], this.arrow[2], this.arrow[3], width, color);
                PreviewLines.segment(context, this.arrow[4], this.arrow[5], this.arrow[6], this.arrow[7], width, color);
            }
        }
    }

    private void edges(final class_332 context, final float width, final int color) {
        int[] edges = HitboxPreviewGeometry.BOX_EDGES;
        // BOX_EDGES holds corner indices in pairs; each index is doubled to reach that corner's x
        // in corners, with its y in the next slot.
        for (int i = 0; i < edges.length; i += 2) {
            int a = edges[i] * 2;
            int b = edges[i + 1] * 2;
            PreviewLines.segment(context, this.corners[a], this.corners[a + 1],
                    this.corners[b], this.corners[b + 1], width, color);
        }
    }

    private int rangeColor() {
        // FAR, and any value other than MELEE or SPEAR, falls to the out-of-range colour.
        return switch (this.range) {
            case MELEE -> this.module.meleeRangeColor().getValue();
            case SPEAR -> this.module.spearRangeColor().getValue();
            default -> this.module.outOfRangeColor().getValue();
        };
    }
}
