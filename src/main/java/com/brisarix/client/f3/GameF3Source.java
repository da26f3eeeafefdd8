/*
 * Turns the running client into the values an F3Source overlay reads. prepare stores the client,
 * its camera entity, the world, the two chunk references and the camera's block position, and
 * nearly every getter then reads those fields, so prepare must run each frame before them. Several
 * getters use camera, blockPos or client.field_1687 without a null check, so they depend on
 * hasCamera being true. Getters that need server-side data return null or -1 when world is not a
 * class_3218 or serverChunk is null. The clock, display, GPU and backend strings are cached in
 * fields, and allocationRate is resampled at most once every 500 ms.
 */
package com.brisarix.client.f3;

import com.mojang.blaze3d.platform.GLX;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1132;
import net.minecraft.class_11631;
import net.minecraft.class_1266;
import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_2688;
import net.minecraft.class_2769;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2919;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3965;
import net.minecraft.class_634;
import net.minecraft.class_7923;
import net.minecraft.class_8921;

/**
 * Reads live data from the running Minecraft client.
 *
 * <p>Prepared once per frame through {@link #prepare}. The cached display strings avoid rebuilding
 * the same device text every frame.
 */
public final class GameF3Source implements F3Source {
    /**
     * A call made less than this many milliseconds after the last sample returns the cached
     * allocationRate without resampling.
     */
    private static final long ALLOCATION_INTERVAL_MILLIS = 500L;

    /**
     * These lists are handed out without copying, so miscLeft and miscLeftLines (and the
     * right-hand pair) give callers the same mutable instance.
     */
    private final List<String> miscLeft = new ArrayList<>();
    private final List<String> miscRight = new ArrayList<>();

    /**
     * These per-frame references are set only by prepare, so they keep pointing at the previous
     * frame's objects until the next call.
     */
    private class_310 client;
    private class_1297 camera;
    private class_1937 world;
    private class_2818 clientChunk;
    private class_2818 serverChunk;
    /**
     * This is null when the camera was null at prepare time, and light, biome, the height getters
     * and slimeChunk dereference it directly.
     */
    private class_2338 blockPos;

    /**
     * -1 never equals a real second of the day (0 to 86399), so the first time() call always
     * formats a string.
     */
    private long shownSecond = -1L;
    private String shownTime;
    /**
     * These are the cache key for displayText; the null check on displayText forces the first
     * build even when the size matches the int defaults of 0.
     */
    private int displayWidth;
    private int displayHeight;
    private String displayText;
    private String gpuText;
    private String backendText;
    /**
     * A value of 0 here means no sample has been taken yet, so the first allocationRate call only
     * records a baseline, and it overwrites both -1 values.
     */
    private long allocationCheckedAt;
    private long allocatedBefore = -1L;
    private long collectionsBefore = -1L;
    private long allocationRate;

    /** Captures the world state that one render frame needs. */
    public void prepare(class_310 client, class_1937 world, class_2818 clientChunk, class_2818 serverChunk) {
        this.client = client;
        this.camera = client.method_1560();
        this.world = world;
        this.clientChunk = clientChunk;
        this.serverChunk = serverChunk;
        // The block position is captured once, so every getter in the same frame works from one
        // position.
        blockPos = this.camera == null ? null : this.camera.method_24515();
    }

    public List<String> miscLeftLines() {
        return miscLeft;
    }

    public List<String> miscRightLines() {
        return miscRight;
    }

    @Override
    public boolean hasCamera() {
        // Both a camera and the client world (field_1687) are required, because the position,
        // light, biome and dimensionId getters dereference them.
        return camera != null && client.field_1687 != null;
    }

    @Override
    public boolean reducedDebugInfo() {
        return client.method_1555();
    }

    @Override
    public double x() {
        return camera.method_23317();
    }

    @Override
    public double y() {
        return camera.method_23318();
    }

    @Override
    public double z() {
        return camera.method_23321();
    }

    @Override
    public double velocityX() {
        // Each velocity scales the gap between the current coordinate and the matching field by
        // 20, the game's tick rate, so a gap of 0.05 reads as 1.0.
        return (camera.method_23317() - camera.field_6014) * 20;
    }

    @Override
    public double velocityY() {
        return (camera.method_23318() - camera.field_6036) * 20;
    }

    @Override
    public double velocityZ() {
        return (camera.method_23321() - camera.field_5969) * 20;
    }

    @Override
    public FakeCoords.Dimension dimension() {
        // With no client world this falls back to OVERWORLD, so offset lookups still get a
        // dimension; unknown keys become OTHER in FakeCoords.Dimension.of.
        return client.field_1687 == null
                ? FakeCoords.Dimension.OVERWORLD
                : FakeCoords.Dimension.of(client.field_1687.method_27983());
    }

    @Override
    public String dimensionId() {
        // Unlike dimension(), this assumes field_1687 is non-null.
        return client.field_1687.method_27983().method_29177().toString();
    }

    @Override
    public String facing() {
        String direction = camera.method_5735().method_15434();
        // Only the first character is upper-cased and the rest is kept as returned, which assumes
        // a non-empty name.
        return Character.toUpperCase(direction.charAt(0)) + direction.substring(1);
    }

    @Override
    public String towards() {
        // Four constants map to axis labels; any other constant yields "Invalid".
        return switch (camera.method_5735()) {
            case field_11043 -> "Towards negative Z";
            case field_11035 -> "Towards positive Z";
            case field_11039 -> "Towards negative X";
            case field_11034 -> "Towards positive X";
            default -> "Invalid";
        };
    }

    @Override
    public float yaw() {
        return class_3532.method_15393(camera.method_36454());
    }

    @Override
    public float pitch() {
        return class_3532.method_15393(camera.method_36455());
    }

    @Override
    public String light() {
        // All three values come from the client world at blockPos, while serverLight reads the sky
        // and block layers from serverChunk's world instead.
        int combined = client.field_1687.method_2935().method_12130().method_22363(blockPos, 0);
        int sky = client.field_1687.method_8314(class_1944.field_9284, blockPos);
        int block = client.field_1687.method_8314(class_1944.field_9282, blockPos);
        return combined + " (" + sky + " sky, " + block + " block)";
    }

    @Override
    public String serverLight() {
        // Null means prepare received no server chunk.
        if (serverChunk == null) {
            return null;
        }
        class_3568 engine = serverChunk.method_12200().method_22336();
        return engine.method_15562(class_1944.field_9284).method_15543(blockPos) + " sky, "
                + engine.method_15562(class_1944.field_9282).method_15543(blockPos) + " block";
    }

    @Override
    public String highestBlock() {
        // Both height getters query the same heightmap type at blockPos's X and Z; this one uses
        // clientChunk, the next uses serverChunk, and each returns null when its chunk is absent.
        return clientChunk == null ? null : Integer.toString(clientChunk.method_12005(
                class_2902.class_2903.field_13202, blockPos.method_10263(), blockPos.method_10260()));
    }

    @Override
    public String highestBlockServer() {
        return serverChunk == null ? null : Integer.toString(serverChunk.method_12005(
                class_2902.class_2903.field_13202, blockPos.method_10263(), blockPos.method_10260()));
    }

    @Override
    public String biome() {
        // When method_62871 rejects blockPos's Y, null is returned instead of looking up a biome.
        if (!client.field_1687.method_62871(blockPos.method_10264())) {
            return null;
        }
        // method_40229 yields either a key, printed as its id, or a raw value, printed as
        // "[unregistered ...]".
        return client.field_1687.method_23753(blockPos).method_40229().map(
                key -> key.method_29177().toString(),
                value -> "[unregistered " + value + "]");
    }

    @Override
    public String localDifficulty() {
        // This needs a server chunk, a class_3218 world and the same Y check as biome; if any one
        // fails the result is null.
        if (serverChunk == null || !(world instanceof class_3218 server)
                || !server.method_62871(blockPos.method_10264())) {
            return null;
        }
        class_1266 difficulty = new class_1266(server.method_8407(), server.method_8532(),
                serverChunk.method_12033(), server.method_76332(blockPos));
        // Locale.ROOT keeps the dot as the decimal mark, giving text such as "1.50 // 0.25 (Day
        // 3)".
        return String.format(Locale.ROOT, "%.2f // %.2f (Day %d)", difficulty.method_5457(),
                difficulty.method_5458(), server.method_75003());
    }

    @Override
    public long timeOfDay() {
        return client.field_1687.method_8532();
    }

    @Override
    public Boolean slimeChunk() {
        // A Boolean null, rather than false, is returned outside a class_3218 world, so unknown
        // stays distinct from no.
        if (!(world instanceof class_3218 server)) {
            return null;
        }
        class_1923 chunk = new class_1923(blockPos);
        // The random source is seeded from the chunk coordinates, server.method_8412() and a fixed
        // constant, and the chunk counts only when method_43048(10) gives 0, one outcome in ten.
        return class_2919.method_12662(chunk.field_9181, chunk.field_9180, server.method_8412(), 987234911L)
                .method_43048(10) == 0;
    }

    @Override
    public F3Source.Target targetBlock(boolean details) {
        // When class_155.field_29726 is set and prepare received a world, block states are read
        // from that world instead of the client's.
        class_1937 level = class_155.field_29726 && world != null ? world : client.field_1687;
        if (camera == null || level == null) {
            return null;
        }
        // The ray reaches 20 blocks; the false flag here versus true in targetFluid is the only
        // difference between the two casts.
        class_239 hit = camera.method_5745(20.0D, 0.0F, false);
        // Any hit type other than field_1332 returns null, which is what keeps the class_3965 cast
        // below valid.
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        class_2338 position = ((class_3965) hit).method_17777();
        class_2680 state = level.method_8320(position);
        // String.valueOf turns a null id into the text "null" instead of throwing.
        String id = String.valueOf(class_7923.field_41175.method_10221(state.method_26204()));
        // Without details, empty immutable lists are used and the property and tag work is
        // skipped.
        if (!details) {
            return new F3Source.Target(position.method_10263(), position.method_10264(), position.method_10260(),
                    id, List.of(), List.of());
        }
        return new F3Source.Target(position.method_10263(), position.method_10264(), position.method_10260(), id,
                states(state), state.method_40144().map(tag -> "#" + tag.comp_327()).toList());
    }

    @Override
    public F3Source.Target targetFluid(boolean details) {
        class_1937 level = class_155.field_29726 && world != null ? world : client.field_1687;
        if (camera == null || level == null) {
            return null;
        }
        class_239 hit = camera.method_5745(20.0D, 0.0F, true);
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        class_2338 position = ((class_3965) hit).method_17777();
        class_3610 state = level.method_8316(position);
        // An empty fluid state returns null even though the ray hit something.
        if (state.method_15769()) {
            return null;
        }
        String id = String.valueOf(class_7923.field_41173.method_10221(state.method_15772()));
        if (!details) {
            return new F3Source.Target(position.method_10263(), position.method_10264(), position.method_10260(),
                    id, List.of(), List.of());
        }
        return new F3Source.Target(position.method_10263(), position.method_10264(), position.method_10260(), id,
                states(state), state.method_40181().map(tag -> "#" + tag.comp_327()).toList());
    }

    /**
     * Each property is formatted as "name: value" in the map's iteration order; the raw cast lets
     * class_156.method_650 take the wildcard-typed property and value together.
     */
    private static List<String> states(class_2688<?, ?> state) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<class_2769<?>, Comparable<?>> e : state.method_11656().entrySet()) {
            out.add(e.getKey().method_11899() + ": " + class_156.method_650((class_2769) e.getKey(), e.getValue()));
        }
        return out;
    }

    @Override
    public String targetEntity() {
        class_1297 entity = client.field_1692;
        return entity == null ? null : String.valueOf(class_7923.field_41177.method_10221(entity.method_5864()));
    }

    @Override
    public String particles() {
        return client.field_1713.method_3052();
    }

    @Override
    public String entities() {
        return client.field_1769.method_3272();
    }

    @Override
    public String chunkSections() {
        return client.field_1769.method_3289();
    }

    @Override
    public String clientChunks() {
        return client.field_1687 == null ? null : client.field_1687.method_31419();
    }

    @Override
    public String serverChunks() {
        // This is shown only when prepare received a world that is a different object from the
        // client world; if they are the same object, the result is null.
        return world != null && world != client.field_1687 ? world.method_31419() : null;
    }

    @Override
    public int forcedChunks() {
        // -1 marks the absence of a class_3218 world.
        return world instanceof class_3218 server ? server.method_17984().size() : -1;
    }

    @Override
    public List<String> miscLeft() {
        return miscLeft;
    }

    @Override
    public List<String> miscRight() {
        return miscRight;
    }

    @Override
    public boolean profilerChart() {
        return client.method_53526().method_53537();
    }

    @Override
    public boolean fpsChart() {
        return client.method_53526().method_56829();
    }

    @Override
    public boolean pingChart() {
        return client.method_53526().method_53538();
    }

    @Override
    public boolean integratedServer() {
        return client.method_1576() != null;
    }

    @Override
    public String profilerKey() {
        return keyText(client.field_1690.field_63490);
    }

    @Override
    public String fpsChartKey() {
        return keyText(client.field_1690.field_63491);
    }

    @Override
    public String pingChartKey() {
        return keyText(client.field_1690.field_63492);
    }

    @Override
    public String optionsKey() {
        return keyText(client.field_1690.field_63483);
    }

    private String keyText(class_304 key) {
        class_304 modifier = client.field_1690.field_63471;
        // When modifier.method_1415() is true the prefix is empty, giving "[K]"; otherwise the
        // result is "[M+K]", built from both keys' display names.
        String prefix = modifier.method_1415() ? "" : modifier.method_16007().getString() + "+";
        return "[" + prefix + key.method_16007().getString() + "]";
    }

    @Override
    public int fps() {
        return client.method_47599();
    }

    @Override
    public String fpsLimit() {
        int max = client.method_61964().method_61937();
        // A limit of exactly 260 prints "inf", and every other value prints as its number.
        return max == 260 ? "inf" : Integer.toString(max);
    }

    @Override
    public boolean vsync() {
        return client.field_1690.method_42433().method_41753();
    }

    @Override
    public String time() {
        LocalTime now = LocalTime.now();
        long second = now.toSecondOfDay();
        // The string is rebuilt only when the second changes: many frames at 10:15:07 share one
        // string, and the first frame at 10:15:08 rebuilds it.
        if (second != shownSecond) {
            shownSecond = second;
            shownTime = String.format(Locale.ROOT, "%02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond());
        }
        return shownTime;
    }

    @Override
    public String javaVersion() {
        return System.getProperty("java.version");
    }

    @Override
    public long memoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free; memoryAllocated reports the total itself and memoryMax
        // reports the ceiling.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    @Override
    public long memoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long memoryAllocated() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public long allocationRate() {
        // The rate is bytes per second, taken from the growth in used heap between samples; for
        // example, 40 MB more over 500 ms gives 80 MB per second.
        long now = System.currentTimeMillis();
        if (now - allocationCheckedAt < ALLOCATION_INTERVAL_MILLIS) {
            return allocationRate;
        }
        long allocated = memoryUsed();
        long collections = 0L;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            collections += collector.getCollectionCount();
        }
        // The rate is kept unchanged on the first sample and whenever the summed collection count
        // moved, because a collection shrinks used heap and would make the delta meaningless.
        if (allocationCheckedAt != 0L && collections == collectionsBefore) {
            // The delta is scaled by 1000 over the elapsed milliseconds to give a per-second
            // figure.
            allocationRate = Math.round((allocated - allocatedBefore) * (1000.0D / (now - allocationCheckedAt)));
        }
        allocationCheckedAt = now;
        allocatedBefore = allocated;
        collectionsBefore = collections;
        return allocationRate;
    }

    @Override
    public String cpu() {
        return GLX._getCpuInfo();
    }

    @Override
    public String display() {
        int width = client.method_22683().method_4489();
        int height = client.method_22683().method_4506();
        // The text is rebuilt only on the first call or after a size change, so the vendor is
        // fetched again only then.
        if (displayText == null || width != displayWidth || height != displayHeight) {
            displayWidth = width;
            displayHeight = height;
            displayText = width + "x" + height + " (" + RenderSystem.getDevice().getVendor() + ")";
        }
        return displayText;
    }

    @Override
    public String gpu() {
        // The renderer name is fetched once and reused for the lifetime of this object, and the
        // backend text below works the same way.
        if (gpuText == null) {
            gpuText = RenderSystem.getDevice().getRenderer();
        }
        return gpuText;
    }

    @Override
    public double gpuUtilization() {
        // -1.0 is returned when field_61504 does not report class_11631.field_61553.
        return client.field_61504.method_72772(class_11631.field_61553) ? client.method_41734() : -1.0D;
    }

    @Override
    public String backend() {
        if (backendText == null) {
            GpuDevice device = RenderSystem.getDevice();
            backendText = device.getBackendName() + " " + device.getVersion();
        }
        return backendText;
    }

    @Override
    public int renderDistance() {
        return client.field_1690.method_38521();
    }

    @Override
    public String graphicsPreset() {
        // capitalized lower-cases the name and then upper-cases its first letter, so "FAST"
        // becomes "Fast".
        return capitalized(client.field_1690.method_75329().method_41753().method_15434());
    }

    @Override
    public String clouds() {
        return capitalized(client.field_1690.method_42528().method_41753().name());
    }

    @Override
    public int biomeBlend() {
        return client.field_1690.method_41805().method_41753();
    }

    @Override
    public String postEffect() {
        class_2960 id = client.field_1773.method_62906();
        return id == null ? null : id.toString();
    }

    @Override
    public String serverTick() {
        class_634 connection = client.method_1562();
        // Either a missing connection or a missing world gives null.
        if (connection == null || world == null) {
            return null;
        }
        class_1132 server = client.method_1576();
        // Without an integrated server from method_1576, the line shows the quoted method_52790
        // text followed by " server".
        if (server == null) {
            return "\"" + connection.method_52790() + "\" server";
        }
        // While method_54670 is true the target is shown as "-", giving text such as "Integrated @
        // 12.3/- ms" instead of "Integrated @ 12.3/50.0 ms".
        String target = server.method_54833().method_54670()
                ? "-"
                : String.format(Locale.ROOT, "%.1f", world.method_54719().method_54749());
        return String.format(Locale.ROOT, "Integrated @ %.1f/%s ms", server.method_54832(), target);
    }

    @Override
    public float packetsSent() {
        class_634 connection = client.method_1562();
        // These counters give 0 when there is no connection.
        return connection == null ? 0.0F : connection.method_48296().method_10745();
    }

    @Override
    public float packetsReceived() {
        class_634 connection = client.method_1562();
        return connection == null ? 0.0F : connection.method_48296().method_10762();
    }

    @Override
    public String tickStatus() {
        if (world == null) {
            return null;
        }
        class_1132 server = client.method_1576();
        // The sprinting check runs first, so a sprinting integrated server reports "sprinting"
        // even when its ticker is frozen.
        if (server != null && server.method_54833().method_54670()) {
            return "sprinting";
        }
        class_8921 ticker = world.method_54719();
        // Stepping is tested before frozen, so a ticker that is both reports "frozen - stepping".
        return ticker.method_54752() ? "frozen - stepping" : ticker.method_54754() ? "frozen" : "running";
    }

    @Override
    public String sounds() {
        return client.method_1483().method_20305();
    }

    @Override
    public int mood() {
        // The value is scaled by 100 and rounded, so 0.456 becomes 46; with no player (field_1724)
        // the result is 0.
        return client.field_1724 == null ? 0 : Math.round(client.field_1724.method_26269() * 100.0F);
    }

    @Override
    public String version() {
        return class_155.method_16673().comp_4025() + " (" + client.method_1515() + ")";
    }

    private static String capitalized(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // An empty string is returned unchanged, which avoids calling charAt(0) on it.
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
