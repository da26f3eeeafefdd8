package com.brisarix.client.hunger;

import com.brisarix.client.mixin.SaturationHungerManagerAccessor;

import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1702;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks food, saturation and exhaustion of the local player. On an integrated
 * server the exact values are read from the host player; otherwise they are
 * predicted locally from movement, attacks, damage and effects, and reconciled
 * with every health update from the server.
 */
public final class SaturationTracker {

    /**
     * Squared so it can be compared with dx*dx + dy*dy + dz*dz without a square root. Any one-tick
     * move longer than 10 blocks is treated as a teleport and costs nothing.
     */
    private static final double MAX_TRAVEL_SQUARED = 10.0 * 10.0;
    /** Ticks within which a damage event still confirms an attack. */
    private static final int CONFIRM_TICKS = 20;

    /** Exact hunger values of the host player, captured on the integrated server thread. */
    private record HostHunger(MinecraftServer server, int food, float saturation, float exhaustion) {}

    /**
     * snapshotHost writes this on the server thread and tick reads it on the client thread. It is
     * volatile so the client sees new snapshots. The record never changes, so a reader gets all
     * four values from the same snapshot.
     */
    private static volatile HostHunger hostHunger;

    private final HungerPrediction prediction = new HungerPrediction();

    private class_746 player;
    private class_634 connection;
    /**
     * True while values come from the host snapshot. All prediction hooks do nothing then.
     */
    private boolean exact;

    // Attack confirmation state.
    private int ticks;
    /**
     * -1 means no attack is waiting for confirmation. Entity ids are compared against it.
     */
    private int attackedId = -1;
    private int attackedUntil;
    /** Until this tick, damage dealt by the player counts as a piercing hit. */
    private int stabUntil = -1;
    /** Exhaustion of the last damage source that hit the player. */
    private float lastDamageExhaustion;

    // Position of the previous tick, used for movement costs.
    private double lastX, lastY, lastZ;
    /**
     * Compared with the current ground state to find the tick on which a jump leaves the ground.
     */
    private boolean lastOnGround;

    public int food() { return this.prediction.food(); }

    public float saturation() { return this.prediction.saturation(); }

    public float exhaustion() { return this.prediction.exhaustion(); }

    public boolean isTracking() {
        return this.player != null;
    }

    /**
     * Only the player is cleared. The next tick treats the player as new and reseeds the
     * prediction with zero exhaustion.
     */
    public void reset() {
        this.player = null;
    }

    /**
     * Captures the host player's exact hunger values; only does anything on an
     * integrated server.
     */
    public static void snapshotHost(MinecraftServer server) {
        // Returns without touching the snapshot. tick drops any snapshot whose server is not the
        // client's.
        if (!(server instanceof class_1132)) {
            return;
        }
        UUID selfUuid = class_310.method_1551().method_1548().method_44717();
        class_3222 serverPlayer = selfUuid == null ? null : server.method_3760().method_14602(selfUuid);
        // With no UUID or no matching player, the snapshot is cleared and tick falls back to
        // prediction.
        if (serverPlayer == null) {
            hostHunger = null;
            return;
        }
        class_1702 hunger = serverPlayer.method_7344();
        hostHunger = new HostHunger(
                server,
                hunger.method_7586(),
                hunger.method_7589(),
                ((SaturationHungerManagerAccessor) hunger).brisarix$getExhaustion()
        );
    }

    public void tick(class_310 client) {
        class_746 current = client.field_1724;
        // Clearing the player here means the next player that appears is seeded fresh.
        if (current == null || client.field_1687 == null) {
            this.player = null;
            return;
        }

        // Clock for the confirmation windows. It keeps counting across player changes.
        this.ticks++;

        // Read once into a local so the same snapshot is both checked and used, even if the server
        // thread replaces the field meanwhile.
        HostHunger host = hostHunger;
        // A stale snapshot from a world that has since been left must never keep driving the HUD.
        if (host != null && host.server() != client.method_1576()) {
            hostHunger = null;
            host = null;
        }
        this.exact = host != null;

        if (this.exact) {
            // Exact mode overwrites the prediction every tick, so nothing accumulated earlier
            // survives.
            this.prediction.set(host.food(), host.saturation(), host.exhaustion());
        } else if (current != this.player) {
            // A new player instance on the same connection while the old one was alive is a
            // dimension change, so the predicted exhaustion carries over; otherwise it starts at zero.
            boolean dimensionChange = this.player != null && this.player.method_5805() && client.method_1562() == this.connection;
            class_1702 hunger = current.method_7344();
            this.prediction.set(hunger.method_7586(), hunger.method_7589(), dimensionChange ? this.prediction.exhaustion() : 0.0f);
            this.attackedId = -1;
            this.stabUntil = -1;
            // Drops attack and damage state that belonged to the old player instance.
            this.lastDamageExhaustion = 0.0f;
        } else if (!current.method_31549().field_7480) {
            // The same ability flag that predicting checks. While it is set, the tick adds no
            // costs and the prediction does not advance.
            boolean peaceful = client.field_1687.method_8407() == class_1267.field_5801;
            predictTick(current, peaceful);
        }

        // Stored after all branches so the next tick compares against this tick's player,
        // connection and position.
        this.player = current;
        this.connection = client.method_1562();
        this.lastX = current.method_23317();
        this.lastY = current.method_23318();
        this.lastZ = current.method_23321();
        this.lastOnGround = current.method_24828();
    }

    /**
     * Called before a health update packet is applied, so the player's health
     * is still the old value.
     */
    public void onHealthUpdate(class_746 current, float health, int food, float saturation) {
        // Does nothing in exact mode or for a player instance other than the tracked one.
        if(this.exact || current != this.player) return;

        // Read before the packet is applied, so this is the old health.
        float before = current.method_6032();
        // Server values are adopted first, and the health-based costs below are added on top of
        // them.
        prediction.reconcile(food, saturation);

        if(current.method_31549().field_7480) return;

        // Unchanged health adds nothing.
        if(health < before) {
            // Health dropped: charge the exhaustion of the last damage source.
            prediction.addExhaustion(this.lastDamageExhaustion);
        } else if(health > before && !current.method_6059(class_1294.field_5924)) {
            // Natural regeneration costs exhaustion, the Regeneration effect does not.
            prediction.addExhaustion(HungerPrediction.regenerationExhaustion(food, saturation, health - before));
        }
    }

    public void onPiercingAttack(class_746 current, class_1799 weapon) {
        if(!predicting(current)) return;
        // Damage dealt within the confirmation window counts as a hit of this swing.
        this.stabUntil = this.ticks + CONFIRM_TICKS;

        // The window is already set, so a swing with no lunge level still confirms hits. A missing
        // entry gives level 0 and no cost.
        int level = current.method_56673().method_58561(class_1893.field_63420)
                .map(lunge -> class_1890.method_8225(lunge, weapon))
                .orElse(0);
        if(level <= 0) return;

        if(HungerPrediction.lungeApplies(current.method_5765(), current.method_6128(), current.method_5799(), this.prediction.food(), current.method_31549().field_7478)) {
            this.prediction.addExhaustion(HungerPrediction.lungeExhaustion(level));
        }
    }

    public void onAttack(class_746 current, class_1297 target) {
        // A target for which method_5732 is false costs nothing.
        if(!predicting(current) || !target.method_5732()) return;

        if(target instanceof class_1309) {
            // Living targets are charged once the damage is confirmed in onDamaged.
            this.attackedId = target.method_5628();
            this.attackedUntil = this.ticks + CONFIRM_TICKS;
        } else {
            // Non-living targets are charged 0.1 at once, without waiting for damage.
            this.prediction.addExhaustion(0.1f);
        }
    }

    /**
     * Called when an entity takes damage; records the exhaustion of sources
     * hitting the player and confirms attacks made by the player.
     */
    public void onDamaged(class_746 current, class_1297 entity, class_1282 source) {
        // Recorded even while not predicting, so the value is current when prediction resumes.
        if(entity == current) {
            this.lastDamageExhaustion = source.method_5528();
            return;
        }
        // Both source accessors must return the player, otherwise the damage is not this player's
        // hit.
        if(!predicting(current) || source.method_5529() != current || source.method_5526() != current) return;

        // A confirmation is used up once. A second damage event on the same entity is charged only
        // if the stab window is still open.
        boolean confirmsHit = entity.method_5628() == this.attackedId && this.ticks <= this.attackedUntil;
        if(confirmsHit) {
            this.attackedId = -1;
        }
        // A hit that matches both the attack and the stab window is charged 0.1 only once.
        if(confirmsHit || this.ticks <= this.stabUntil) {
            this.prediction.addExhaustion(0.1f);
        }
    }

    public void onBlockBroken(class_746 current) {
        if(predicting(current)) {
            this.prediction.addExhaustion(0.005f);
        }
    }

    private boolean predicting(class_746 current) {
        // Hooks do nothing in exact mode, before the first tick with this player instance, or
        // while the ability flag is set.
        return !this.exact && current != null && current == this.player && !current.method_31549().field_7480;
    }

    /** Adds the movement, jump and Hunger effect costs of one tick, then advances the prediction. */
    private void predictTick(class_746 current, boolean peaceful) {
        // Delta from the position stored at the end of the previous tick.
        double dx = current.method_23317() - this.lastX;
        double dy = current.method_23318() - this.lastY;
        double dz = current.method_23321() - this.lastZ;
        // Large jumps (teleports) and riding cost nothing.
        if(dx * dx + dy * dy + dz * dz <= MAX_TRAVEL_SQUARED && !current.method_5765()) {
            this.prediction.addExhaustion(HungerPrediction.travelExhaustion(movement(current), dx, dy, dz));
            // A jump counts only on the tick the player leaves the ground moving up. Stepping off
            // a ledge has dy <= 0 and is not charged.
            if(this.lastOnGround && !current.method_24828() && dy > 0.0) {
                this.prediction.addExhaustion(HungerPrediction.jumpExhaustion(current.method_5624()));
            }
        }

        // Charged every predicted tick while the effect is present, including ticks that were
        // treated as teleports or riding.
        class_1293 hunger = current.method_6112(class_1294.field_5903);
        if(hunger != null) {
            this.prediction.addExhaustion(HungerPrediction.hungerEffectExhaustion(hunger.method_5578()));
        }

        // Called last so this tick's costs are included.
        this.prediction.tick(peaceful);
    }

    private static HungerPrediction.Movement movement(class_746 player) {
        // The first matching state wins, so reordering these checks changes which cost applies.
        if(player.method_5681()) return HungerPrediction.Movement.SWIMMING;
        if(player.method_5777(class_3486.field_15517)) return HungerPrediction.Movement.UNDER_WATER;
        if(player.method_5799()) return HungerPrediction.Movement.ON_WATER;
        if(player.method_6101()) return HungerPrediction.Movement.CLIMBING;
        if(player.method_24828()) {
            return player.method_5624() ? HungerPrediction.Movement.SPRINTING : HungerPrediction.Movement.WALKING;
        }
        return HungerPrediction.Movement.AIRBORNE;
    }
}
