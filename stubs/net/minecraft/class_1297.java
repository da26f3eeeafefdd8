// Stand-in for Minecraft's entity (class_1297): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// No world simulation: it holds its state.
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    private float yaw;
    private float pitch;
    public double field_6017;
    private float width = 0.6F;
    private float height = 1.8F;
    private float standingEyeHeight = 1.62F;
    private boolean onGround;
    private boolean sprinting;
    private boolean sneaking;
    private boolean swimming;
    private boolean touchingWater;
    private boolean removed;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1299<?> type) {
        this.type = type;
    }

    public class_1297() {
        this(null);
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public void method_5838(int id) {
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public String method_5820() {
        return uuid.toString();
    }

    /**
     * Gives the UUID text here, unlike Minecraft, which gives the custom name or the entity type's
     * name.
     */
    public class_2561 method_5476() {
        return class_2561.method_43470(method_5820());
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    public class_243 method_30950(float tickProgress) {
        return new class_243(field_6014 + (x - field_6014) * tickProgress, field_6036 + (y - field_6036) * tickProgress,
                field_5969 + (z - field_5969) * tickProgress);
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        pitch = Math.max(-90.0F, Math.min(90.0F, pitch + (float) cursorDeltaY * 0.15F));
        yaw += (float) cursorDeltaX * 0.15F;
    }

    // Yaw 0 faces +Z (south); each quarter turn clockwise moves to the next of south, west, north, east.
    public class_2350 method_5735() {
        int quarter = Math.floorMod((int) Math.floor(yaw / 90.0F + 0.5F), 4);
        return switch (quarter) {
            case 0 -> class_2350.field_11035;
            case 1 -> class_2350.field_11039;
            case 2 -> class_2350.field_11043;
            default -> class_2350.field_11034;
        };
    }

    /**
     * tickProgress is ignored here; Minecraft interpolates yaw and pitch between the previous and
     * current tick.
     */
    public class_243 method_5828(float tickProgress) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new class_243(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }

    // No world is simulated, so a ray never hits a block.
    public class_239 method_5745(double maxDistance, float tickProgress, boolean includeFluids) {
        class_243 eye = method_30950(tickProgress).method_1031(0.0, standingEyeHeight, 0.0);
        class_243 end = eye.method_1019(method_5828(tickProgress).method_1021(maxDistance));
        return new class_3965(end, new class_2338((int) Math.floor(end.field_1352), (int) Math.floor(end.field_1351),
                (int) Math.floor(end.field_1350)), true);
    }

    public float method_17681() {
        return width;
    }

    public float method_5751() {
        return standingEyeHeight;
    }

    public class_238 method_5829() {
        double half = width / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + height, z + half);
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean method_5732() {
        return true;
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public boolean method_18276() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5681() {
        return swimming;
    }

    public boolean method_5799() {
        return touchingWater;
    }

    /**
     * Always false in this stub; Minecraft checks the fluid the entity's eyes are submerged in.
     */
    public boolean method_5777(class_6862<class_3611> fluid) {
        return false;
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed;
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    /**
     * force is ignored and the only refusals are an existing vehicle or riding oneself; Minecraft
     * makes further checks before mounting.
     */
    public boolean method_5873(class_1297 vehicle, boolean force) {
        if (this.vehicle != null || vehicle == this) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public class_243 method_52538(class_1297 passenger) {
        return new class_243(x, y + height, z);
    }
}
