package com.brisarix.client.modules.combat;

import com.google.gson.JsonObject;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_12392;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1671;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9334;
import net.minecraft.class_9848;

/**
 * Combat Hitboxes: draws outline boxes around entities with per-category toggles, plus optional
 * eye-height rings, look-direction lines, mount indicators, dragon part boxes and a wider
 * secondary outline.
 *
 * <p>The entity under the crosshair is coloured by reach band (melee reach, the held spear's
 * range, or out of range); every other box uses the out-of-range colour. With "Flash On Hurt"
 * on, boxes turn the hurt colour while their entity is hurt.
 */
public class CombatHitboxesModule extends com.brisarix.client.core.module.Module {
    private static final int MOUNT_INDICATOR_COLOR = 0xFFFFFF00;
    private static final int DRAGON_PART_COLOR = class_9848.method_61318(1.0F, 0.25F, 1.0F, 0.0F);
    /** Width multiplier of the secondary outline relative to the Line Thickness setting. */
    public static final float OUTLINE_WIDTH_FACTOR = 2.0F;

    static final String LINE_THICKNESS = "Line Thickness";
    static final String LEGACY_NEAR_THICKNESS = "Line Thickness (Near)";

    private final BooleanSetting showPlayers = addSetting(new BooleanSetting(
            "Show Players", true, "Draw hitboxes around players."));
    private final BooleanSetting showHostileMobs = addSetting(new BooleanSetting(
            "Show Hostile Mobs", true, "Draw hitboxes around hostile mobs."));
    private final BooleanSetting showPassiveMobs = addSetting(new BooleanSetting(
            "Show Passive Mobs", false, "Draw hitboxes around animals and other passive mobs."));
    private final BooleanSetting showItems = addSetting(new BooleanSetting(
            "Show Item Entities", true, "Draw hitboxes around dropped items."));
    private final BooleanSetting showFireworks = addSetting(new BooleanSetting(
            "Show Fireworks", true, "Draw hitboxes around firework rockets."));
    private final BooleanSetting showEndCrystals = addSetting(new BooleanSetting(
            "End Crystals", true, "Draw hitboxes around End Crystals."));

    // Reach-band colours of the targeted entity's hitbox; out of range is also the default box colour.
    private final ColorSetting outOfRangeColor = addSetting(new ColorSetting("Out of Range", 0xFFE8323C));
    private final ColorSetting meleeRangeColor = addSetting(new ColorSetting("Melee Range Color", 0xFF55D65A));
    private final ColorSetting spearRangeColor = addSetting(new ColorSetting("Spear Range Color", 0xFFE8A93D));

    private final BooleanSetting hurtFlash = addSetting(new BooleanSetting(
            "Flash On Hurt", false, "Boxes turn the hurt colour while their entity is hurt."));
    private final ColorSetting hurtColor = addSetting(new ColorSetting("Hurt Flash Color", 0xFFFF00FF));

    private final BooleanSetting showEyeHeight = addSetting(new BooleanSetting(
            "Show Eye Height", true, "A ring at the entity's eye height."));
    private final ColorSetting eyeHeightColor = addSetting(new ColorSetting("Eye Height Color", 0xFFFF0000));

    private final BooleanSetting showLookDirection = addSetting(new BooleanSetting(
            "Show Look Direction", true, "A line from the eyes where the entity is looking."));
    private final BooleanSetting lookDirectionArrow = addSetting(new BooleanSetting(
            "Look Direction Arrow", false, "Draw the look line as an arrow."));
    private final ColorSetting lookDirectionColor = addSetting(new ColorSetting("Look Direction Color", 0xFF0000FF));

    private final BooleanSetting outlineEnabled = addSetting(new BooleanSetting(
            "Secondary Outline", false, "A wider outline behind every box for contrast."));
    private final ColorSetting outlineColor = addSetting(new ColorSetting("Outline Color", 0xFF000000));

    private final DoubleSetting lineThickness = addSetting(new DoubleSetting(
            LINE_THICKNESS, 2.5, 1.0, 6.0, 0.5,
            "Width of every hitbox line, the same at any distance."));

    private final BooleanSetting hideStuckArrows = addSetting(new BooleanSetting(
            "Hide Stuck Projectiles", false, "Hide arrows and bee stingers stuck in entities."));

    // Per-frame reach snapshot, captured in prepareFrame().
    private class_243 eyePos;
    private double meleeReachSq;
    private double spearMinSq;
    /**
     * -1 keeps the spear band empty: no squared distance is at most -1, so rangeBand never returns
     * SPEAR until a spear is held.
     */
    private double spearMaxSq = -1.0;

    public CombatHitboxesModule() {
        super("Combat Hitboxes", "Visualize entity hitboxes and attack range. Toggle with F3+B.",
                ModuleCategory.COMBAT);
    }

    /** Captures the local player's eye and reach state; call before rendering entities. */
    public void prepareFrame() {
        class_1657 player = class_310.method_1551().field_1724;
        // A null eyePos makes resolveColor skip the reach bands, so the reach values left from an
        // earlier frame are never read.
        if (!isEnabled() || player == null) {
            eyePos = null;
            return;
        }
        eyePos = player.method_33571();
        double reach = player.method_55755();
        // Kept squared so it can be compared with squared distances without a square root, e.g.
        // reach 3.0 is stored as 9.0.
        meleeReachSq = reach * reach;
        class_12392 spear = player.method_76694().method_58694(class_9334.field_64680);
        if (spear == null) {
            spearMinSq = 0.0;
            spearMaxSq = -1.0;
        } else {
            // comp_5262() widens the band on both sides. The lower bound is clamped first, because
            // squaring a negative would raise it: 1.0 - 2.0 = -1.0 would square to 1.0 and drop
            // targets closer than 1 block, while the clamp gives 0.
            double min = Math.max(0.0, spear.method_76732(player) - spear.comp_5262());
            double max = spear.method_76739(player) + spear.comp_5262();
            spearMinSq = min * min;
            spearMaxSq = max * max;
        }
    }

    /** Which reach band a squared distance counts as; the spear band wins the overlap. */
    public static RangeBand rangeBand(double distanceSq, double meleeReachSq, double spearMinSq, double spearMaxSq) {
        // The spear test runs first so the overlap goes to SPEAR. Both spear ends count, melee is
        // strict: with melee 9, spear 4..16, a distance of 6 is SPEAR, 2 is MELEE, 9 is FAR and 20
        // is FAR.
        if (distanceSq >= spearMinSq && distanceSq <= spearMaxSq) {
            return RangeBand.SPEAR;
        }
        return distanceSq < meleeReachSq ? RangeBand.MELEE : RangeBand.FAR;
    }

    /** The reach bands a targeted entity's hitbox can be coloured in. */
    public enum RangeBand {
        FAR, MELEE, SPEAR;
    }

    /**
     * Draws the hitbox for {@code entity} if its category is shown. Returns {@code true} whenever
     * the module is enabled and this is not the local server's call, whether or not a box was drawn.
     */
    public boolean renderEntity(class_1297 entity, float tickProgress, boolean inLocalServer) {
        // Only this branch returns false; a hidden category still returns true, the same as a
        // drawn box.
        if (!isEnabled() || inLocalServer) {
            return false;
        }
        if (entity instanceof class_1671 && !showFireworks.getValue()) return true;
        if (entity instanceof class_1511 && !showEndCrystals.getValue()) return true;
        if (entity instanceof class_1542 && !showItems.getValue()) return true;
        if (entity instanceof class_1657 && !showPlayers.getValue()) return true;
        if (entity instanceof class_1569 && !showHostileMobs.getValue()) return true;
        // Passive means the remaining class_1309 entities, so players and class_1569 mobs follow
        // only their own toggles. An entity of none of the checked types is always drawn.
        if (entity instanceof class_1309 && !(entity instanceof class_1657)
                && !(entity instanceof class_1569) && !showPassiveMobs.getValue()) return true;
        draw(entity, tickProgress);
        return true;
    }

    /** Draws the box and its extras for one entity. */
    private void draw(class_1297 entity, float tickProgress) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null) {
            return;
        }
        // Offset from the entity's real position to where it is drawn this frame.
        class_243 renderOffset = entity.method_30950(tickProgress).method_1020(entity.method_73189());
        // The box is stored at the entity's real position; moving it by the same offset keeps it
        // aligned with the drawn entity and its extras.
        class_238 box = entity.method_5829().method_997(renderOffset);
        int color = resolveColor(entity);

        float width = lineThickness.getValue().floatValue();
        // Try-with-resources closes sem once every shape is drawn, even if a draw throws.
        try (class_12180.class_12181 sem = client.field_1769.method_75414()) {
            // Drawn before the main box, at OUTLINE_WIDTH_FACTOR times its width, e.g. a thickness
            // of 2.5 gives 5.0.
            if (outlineEnabled.getValue()) {
                class_12180.method_75541(box,
                        class_12179.method_75536(outlineColor.getValue(), width * OUTLINE_WIDTH_FACTOR));
            }
            class_12180.method_75541(box, class_12179.method_75536(color, width));

            // Fixed width 2.0, whatever Line Thickness is.
            class_12180.method_75544(entity.method_30950(tickProgress), color, 2.0F);

            // Mount indicator: a flat square at the passenger's attachment point on the vehicle.
            class_1297 vehicle = entity.method_5854();
            if (vehicle != null) {
                drawMountIndicator(vehicle, entity, renderOffset, width);
            }

            // Eye-height ring.
            if (entity instanceof class_1309 && showEyeHeight.getValue()) {
                // A slab 0.02 tall centred at the box's min Y plus method_5751(), spanning the
                // box's full footprint.
                double eyeY = box.field_1322 + entity.method_5751();
                class_238 eye = new class_238(box.field_1323, eyeY - 0.01, box.field_1321,
                        box.field_1320, eyeY + 0.01, box.field_1324);
                class_12180.method_75541(eye, class_12179.method_75536(eyeHeightColor.getValue(), width));
            }

            // Ender Dragon: one box per part.
            if (entity instanceof class_1510 dragon) {
                // Each part uses its own offset, since its interpolated position differs from the
                // dragon's; width is fixed at 1.0.
                for (class_1508 part : dragon.method_5690()) {
                    class_243 partOffset = part.method_30950(tickProgress).method_1020(part.method_73189());
                    class_12180.method_75541(part.method_5829().method_997(partOffset),
                            class_12179.method_75536(DRAGON_PART_COLOR, 1.0F));
                }
            }

            // Look-direction line (or arrow) from the eyes.
            if (showLookDirection.getValue()) {
                // This local shadows the eyePos field: it is the drawn entity's eye, not the
                // player's.
                class_243 eyePos = entity.method_30950(tickProgress).method_1031(0.0, entity.method_5751(), 0.0);
                // The look vector is scaled by 2.0 before being added to the eye position.
                class_243 end = eyePos.method_1019(entity.method_5828(tickProgress).method_1021(2.0));
                if (lookDirectionArrow.getValue()) {
                    class_12180.method_75556(eyePos, end, lookDirectionColor.getValue(), width);
                } else {
                    class_12180.method_75546(eyePos, end, lookDirectionColor.getValue(), width);
                }
            }
        }
    }

    /** Square as wide as the narrower of vehicle and passenger, at the passenger's attachment point. */
    private void drawMountIndicator(class_1297 vehicle, class_1297 passenger, class_243 renderOffset, float width) {
        // Half the narrower width, e.g. widths 1.4 and 0.6 give half = 0.3, a square 0.6 across,
        // 1/16 block tall above the seat.
        float half = Math.min(vehicle.method_17681(), passenger.method_17681()) / 2;
        float thin = 1.0f / 16.0f;
        // Shifted by the passenger's render offset, the same one its box uses.
        class_243 seat = vehicle.method_52538(passenger).method_1019(renderOffset);
        class_238 square = new class_238(seat.field_1352 - half, seat.field_1351, seat.field_1350 - half,
                seat.field_1352 + half, seat.field_1351 + thin, seat.field_1350 + half);
        class_12180.method_75541(square, class_12179.method_75536(MOUNT_INDICATOR_COLOR, width));
    }

    /** Hurt colour while flashing, else the reach-band colour for the targeted entity, else out of range. */
    private int resolveColor(class_1297 entity) {
        // The hurt colour wins over every reach colour, the targeted entity's included.
        if (hurtFlash.getValue() && entity instanceof class_1309 living && living.field_6235 != 0) {
            return hurtColor.getValue();
        }
        // Only the entity under the crosshair gets a reach colour, and only after prepareFrame
        // captured an eye position this frame.
        if (eyePos != null && entity == class_310.method_1551().field_1692) {
            return switch (rangeBand(entity.method_5829().method_49271(eyePos),
                    meleeReachSq, spearMinSq, spearMaxSq)) {
                case FAR -> outOfRangeColor.getValue();
                case MELEE -> meleeRangeColor.getValue();
                case SPEAR -> spearRangeColor.getValue();
            };
        }
        return outOfRangeColor.getValue();
    }

    @Override
    public void migrateLegacySettings(JsonObject savedSettings) {
        // Copies only while the new key is absent, so a saved new value is never overwritten; the
        // old key stays in the object.
        if (!savedSettings.has(LINE_THICKNESS) && savedSettings.has(LEGACY_NEAR_THICKNESS)) {
            savedSettings.add(LINE_THICKNESS, savedSettings.get(LEGACY_NEAR_THICKNESS));
        }
    }

    /** Whether arrows and bee stingers stuck in entities are hidden. */
    public boolean isHideStuckArrows() {
        return hideStuckArrows.getValue();
    }

    public BooleanSetting showPlayers() { return showPlayers; }

    public BooleanSetting showHostileMobs() { return showHostileMobs; }

    public BooleanSetting showPassiveMobs() { return showPassiveMobs; }

    public BooleanSetting showItems() { return showItems; }

    public BooleanSetting showFireworks() { return showFireworks; }

    public BooleanSetting showEndCrystals() { return showEndCrystals; }

    public ColorSetting outOfRangeColor() { return outOfRangeColor; }

    public ColorSetting meleeRangeColor() { return meleeRangeColor; }

    public ColorSetting spearRangeColor() { return spearRangeColor; }

    public BooleanSetting hurtFlash() { return hurtFlash; }

    public ColorSetting hurtColor() { return hurtColor; }

    public BooleanSetting showEyeHeight() { return showEyeHeight; }

    public ColorSetting eyeHeightColor() { return eyeHeightColor; }

    public BooleanSetting showLookDirection() { return showLookDirection; }

    public BooleanSetting lookDirectionArrow() { return lookDirectionArrow; }

    public ColorSetting lookDirectionColor() { return lookDirectionColor; }

    public BooleanSetting outlineEnabled() { return outlineEnabled; }

    public ColorSetting outlineColor() { return outlineColor; }

    public DoubleSetting lineThickness() { return lineThickness; }

    public BooleanSetting hideStuckArrows() { return hideStuckArrows; }
}
