/*
 * Downloads, checks, caches and uploads catalog preview artwork for a bounded set of asset ids,
 * then draws it with a short entrance animation. retain() is the entry point: it trims the
 * requested ids to at most 32, expands shield: descriptors into their frame ids, drops entries no
 * longer wanted or due for retry, and submits one download per new id to a two-thread worker.
 * Workers pass decoded images, parsed packages and composed card frames to the render thread
 * through PreviewLoadSlot hand-offs. texture(), drawCard() and shieldPackageTexture() take from
 * those slots and register textures. release() and close() tear entries down.
 */
package com.brisarix.client.store;

import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapePreviewSource;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;
import com.brisarix.client.cosmetics.cape.texture.CapeTextureLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Bounded artwork coordinator for the cosmetic-picker catalog. */
final class CommercePreviewTextures implements AutoCloseable {
    /**
     * LIMIT caps an image or asset download at 8,388,608 bytes (8 MiB); package responses get a
     * separate 32 MiB cap in the download task. MAX_ENTRIES caps how many distinct ids retain()
     * keeps.
     */
    private static final int LIMIT = 8 * 1024 * 1024, MAX_ENTRIES = 32;
    /**
     * Written to the disk cache under an asset URL in place of its bytes once the asset proves
     * oversized, and compared byte for byte on read, so later loads fail at once without touching
     * the network.
     */
    private static final byte[] TOO_LARGE = "brisarix-preview-too-large".getBytes(StandardCharsets.UTF_8);
    private static long sequence;
    /**
     * Each instance takes the next number, which goes into texture paths and package names, so
     * separate instances use distinct paths.
     */
    private final long instance = ++sequence;
    private final String origin;
    /**
     * Keyed by asset id in retain() order; worker tasks never touch this map, only the Entry they
     * captured.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Frame ids that came from shield: descriptors in the latest retain(); their new entries are
     * checked as shield images rather than cape sheets.
     */
    private final java.util.Set<String> shieldAssets = new java.util.HashSet<>();
    /**
     * Both downloads and card composition run on these two daemon threads, so background loading
     * does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "commerce-artwork"); t.setDaemon(true); return t;
    });
    /**
     * Set once by close(); after that retain() creates no entries and texture lookups return null.
     */
    private boolean closed;

    /** A validated asset identifier cannot smuggle path, URL, or credential material. */
    static boolean validAsset(String id) { return id != null && ASSET.matcher(id).matches(); }
    /**
     * An optional shieldpackage:, package: or brand: prefix, then a lowercase hyphenated
     * 8-4-4-4-12 hex id. Uppercase hex or any other prefix fails; shield: descriptors are parsed
     * separately by shieldFrames().
     */
    private static final Pattern ASSET = Pattern.compile(
            "(?:(?:shieldpackage|package|brand):)?[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");

    /**
     * READY means an uploaded image, an adopted package or a card texture exists. FAILED comes
     * only from the worker's failure path.
     */
    enum Load { NOT_REQUESTED, LOADING, READY, FAILED }

    /** A registered cape whose artwork failed to load draws nothing instead of its asset. */
    static String drawn(String asset, Load state, boolean registeredCape) {
        // For example drawn("x", FAILED, true) gives "", while drawn("x", FAILED, false) and
        // drawn("x", LOADING, true) both give "x".
        return state == Load.FAILED && registeredCape ? "" : asset;
    }

    /** A shield descriptor reports the state of its first frame. */
    Load state(String id) {
        var frames = shieldFrames(id);
        // Ids that are not shield: descriptors, including shieldpackage: ids, yield no frames and
        // are looked up as they are.
        if (!frames.isEmpty()) id = frames.getFirst().id();
        Entry e = entries.get(id);
        if (e == null) return Load.NOT_REQUESTED;
        // With nothing published yet the entry stays LOADING until the worker sets failed. A
        // package counts only once texture() or cape() has moved it from packageSlot into pack.
        if (!e.uploaded && e.pack == null && e.cardTexture == null) return e.failed ? Load.FAILED : Load.LOADING;
        return Load.READY;
    }

    CommercePreviewTextures() {
        // Reads the API base from a classpath resource, trims it and passes it through
        // CommerceSessionTransport.origin. A missing resource or any failure becomes
        // IllegalStateException, so no instance exists without an origin.
        try (var in = getClass().getResourceAsStream("/brisarix-commerce-api-url.txt")) {
            origin = CommerceSessionTransport.origin(new String(Objects.requireNonNull(in).readAllBytes(),
                    StandardCharsets.UTF_8).trim(), false);
        } catch (Exception e) { throw new IllegalStateException("Commerce artwork configuration unavailable"); }
    }

    /** Per-asset load state: the pending download, decoded image, package and uploaded textures. */
    private final class Entry {
        /**
         * decoded carries the worker's image to texture(), which uploads it under this id.
         */
        final class_2960 texture; final PreviewLoadSlot<class_1011> decoded = new PreviewLoadSlot<>();
        /**
         * task is cancelled by release(). uploaded flips only on the render thread, and only after
         * registration succeeds.
         */
        Future<?> task; boolean uploaded;
        final boolean shieldImage;
        /**
         * These are shared with worker threads. released tells late workers to drop their results,
         * and failed is set in the download's finally block.
         */
        volatile CommerceThumbnail thumbnail; volatile boolean released; volatile boolean failed;
        /**
         * retain() recreates a failed entry once System.nanoTime() passes this; Long.MAX_VALUE,
         * used for oversized assets, keeps it failed.
         */
        volatile long retryAt;
        /**
         * Allows one card-composition job per entry at a time. The caller's compareAndSet sets it,
         * and the job's finally block clears it.
         */
        final AtomicBoolean composing = new AtomicBoolean();
        final PreviewLoadSlot<class_1011> frameSlot = new PreviewLoadSlot<>();
        /**
         * lastRequested and nextFrame throttle composition. A new frame is requested only when the
         * 20-per-second tick changes and 50 ms have passed. The MIN_VALUE start lets the first
         * frame through even while animation is frozen.
         */
        class_1043 cardTexture; long nextFrame; long lastRequested = Long.MIN_VALUE;
        /**
         * MIN_VALUE means never shown and a positive nanoTime means the reveal is running. -1
         * means the reveal is over; reveal() treats any value at or below zero as no animation.
         */
        long entranceStarted = Long.MIN_VALUE;
        /**
         * Size of the uploaded image, or 256 for a shield card. Both stay zero until set, and
         * drawCover() and drawShieldCard() skip drawing while they are zero.
         */
        int width, height;
        final PreviewLoadSlot<CommerceCapePackage> packageSlot = new PreviewLoadSlot<>();
        /**
         * started is the nanoTime at package parse and is the base of tick() and seconds().
         * lastTick starts at -1 so the first render always ticks the loader.
         */
        CommerceCapePackage pack; CapeTextureLoader loader; long started; int lastTick = -1;
        Entry(String id, boolean shieldImage) {
            this.shieldImage = shieldImage;
            // The colon becomes '_', so the path never contains one. For example, instance 3 and
            // "package:<uuid>" give dynamic/commerce/3/package_<uuid>.
            texture = class_2960.method_60655("brisarix-client",
                    "dynamic/commerce/" + instance + "/" + id.replace(':', '_'));
        }
    }

    /** A shield is a caller-composed frame descriptor; each frame inherits repository asset validation. */
    private record ShieldFrame(String id, int millis) {}
    /**
     * Parsed descriptors shared by all instances; malformed descriptors are cached too, as empty
     * lists.
     */
    private static final Map<String, java.util.List<ShieldFrame>> SHIELD_FRAMES = new java.util.concurrent.ConcurrentHashMap<>();
    private static java.util.List<ShieldFrame> shieldFrames(String descriptor) {
        // Only "shield:" descriptors are parsed; null and every other id return an empty list
        // without touching the cache.
        if (descriptor == null || !descriptor.startsWith("shield:")) return java.util.List.of();
        var cached = SHIELD_FRAMES.get(descriptor); if (cached != null) return cached;
        // Once more than 256 descriptors are cached, the whole cache is dropped rather than
        // trimmed, which bounds its size.
        if (SHIELD_FRAMES.size() > 256) SHIELD_FRAMES.clear();
        var parsed = parseShieldFrames(descriptor); SHIELD_FRAMES.put(descriptor, parsed); return parsed;
    }
    private static java.util.List<ShieldFrame> parseShieldFrames(String descriptor) {
        var frames = new java.util.ArrayList<ShieldFrame>();
        // substring(7) drops "shield:". For example "shield:<uuidA>@100,<uuidB>@250" gives frames
        // of 100 ms and 250 ms.
        for (String part : descriptor.substring(7).split(",")) {
            // The -1 limit keeps trailing empty pieces, so "a@b@" splits into three pieces and
            // fails, where a default split would return two.
            String[] pieces = part.split("@", -1);
            // One bad part rejects the whole descriptor, so a descriptor is either fully valid or
            // empty.
            if (pieces.length != 2 || !validAsset(pieces[0])) return java.util.List.of();
            try {
                int ms = Integer.parseInt(pieces[1]);
                // Each frame must last 40 to 10,000 ms.
                if (ms < 40 || ms > 10_000) return java.util.List.of();
                frames.add(new ShieldFrame(pieces[0], ms));
            } catch (NumberFormatException ignored) { return java.util.List.of(); }
            // At most 8 frames; a ninth rejects the descriptor.
            if (frames.size() > 8) return java.util.List.of();
        }
        // An immutable copy, so the shared cache can hand out the same list to every caller.
        return java.util.List.copyOf(frames);
    }
    static void validateSheet(byte[] png) {
        // Checks the 8-byte signature and a fixed 4-byte value at offset 12, then reads width and
        // height as big-endian ints at offsets 16 and 20.
        if (png.length < 24 || png.length > LIMIT || java.nio.ByteBuffer.wrap(png).getLong() != PNG_HEADER
                || java.nio.ByteBuffer.wrap(png, 12, 4).getInt() != 0x49484452) throw new IllegalArgumentException("Invalid PNG");
        int w = java.nio.ByteBuffer.wrap(png, 16, 4).getInt(), h = java.nio.ByteBuffer.wrap(png, 20, 4).getInt();
        // Width must be a multiple of 64 from 64 to 4096, and height exactly half of it. 128x64
        // passes and 128x65 fails. The 4,194,304-pixel cap also rejects 4096x2048 (8,388,608
        // pixels); 2880x1440 is the largest sheet that passes.
        if (w < 64 || w > 4096 || w % 64 != 0 || h != w / 2 || (long) w * h > 4_194_304)
            throw new IllegalArgumentException("Unsupported cape sheet");
    }

    /**
     * The last requested list, so callers can run retain() every frame and it returns early while
     * the set is unchanged.
     */
    private java.util.List<String> retained = java.util.List.of();
    void retain(Collection<String> assets) {
        boolean retry = false; long now = System.nanoTime();
        // Any failed entry whose wait has passed forces a full pass even if the requested set is
        // the same.
        for (Entry e : entries.values()) if (e.failed && now >= e.retryAt) { retry = true; break; }
        // The set is compared by size plus containsAll, so a change of order alone does no work.
        if (!retry && assets.size() == retained.size() && retained.containsAll(assets)) return;
        retained = java.util.List.copyOf(assets);
        var keep = new LinkedHashSet<String>(); shieldAssets.clear();
        for (String id : assets) {
            // Plain ids are kept as they are; anything else is tried as a shield descriptor and
            // contributes its frame ids. All ids share the 32 cap, and duplicates collapse in the
            // set.
            if (validAsset(id) && keep.size() < MAX_ENTRIES) keep.add(id); else {
                for (ShieldFrame frame : shieldFrames(id)) if (keep.size() < MAX_ENTRIES) {
                    keep.add(frame.id()); shieldAssets.add(frame.id());
                }
            }
        }
        entries.entrySet().removeIf(e -> {
            // An entry stays only if it is still wanted and is either healthy or still inside its
            // retry wait. Failed entries past their wait are released here and recreated below as
            // a fresh download.
            if (keep.contains(e.getKey()) && (!e.getValue().failed || System.nanoTime() < e.getValue().retryAt)) return false;
            release(e.getValue()); return true;
        });
        for (final String id : keep) {
            // Existing ids keep their entry and any running task.
            if (entries.containsKey(id) || closed) continue;
            final Entry entry = new Entry(id, shieldAssets.contains(id));
            entries.put(id, entry);
            // The task writes only to its own entry's slots and shared fields, never to the
            // entries map.
            entry.task = worker.submit(() -> {
                HttpURLConnection connection = null; class_1011 image = null;
                boolean loaded = false, tooLarge = false;
                try {
                    boolean packaged = id.startsWith("package:") || id.startsWith("shieldpackage:");
                    boolean brand = id.startsWith("brand:");
                    // The prefix picks the route: package ids fetch the cape-preview aggregate and
                    // the rest fetch assets. Only the part after the first colon goes into the
                    // URL.
                    String packageId = packaged || brand ? id.substring(id.indexOf(':') + 1) : id;
                    // A package is one aggregate response; a brand asset is a PNG or JPEG image that
                    // decodeBranding() routes on magic bytes.
                    String url = origin + (packaged ? "/api/catalog/cape-preview/" + packageId : "/api/catalog/assets/" + packageId);
                    StoreAssetCache cache = StoreAssetCache.shared();
                    byte[] bytes = cache.read(url); boolean fromDisk = bytes != null;
                    // A cached marker means the asset was found oversized before, so the attempt
                    // ends as a failure that is never retried.
                    if (fromDisk && java.util.Arrays.equals(bytes, TOO_LARGE)) { tooLarge = true; return; }
                    if (!fromDisk) {
                        connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
                        // Redirects are not followed, and connect and read time out after 8
                        // seconds. Any non-200 response fails this attempt, which retain() retries
                        // after 30 seconds.
                        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                        // Reads one byte past the cap so an oversized body can be detected. A body
                        // of exactly the cap passes, and cap+1 bytes throws TooLarge below.
                        // 33,554,432 bytes is 32 MiB.
                        try (InputStream in = connection.getInputStream()) { bytes = in.readNBytes((packaged ? 33_554_432 : LIMIT) + 1); }
                    }
                    try {
                        if (bytes.length > (packaged ? 33_554_432 : LIMIT)) throw new CommerceCapePackage.TooLarge("Too large");
                        if (brand) {
                            image = decodeBranding(bytes);
                            // image is nulled after the hand-off so the finally block does not
                            // close an image the slot now holds.
                            entry.decoded.offer(image); image = null;
                        } else if (packaged) {
                            // The name includes this instance's number as well as the package id.
                            var pack = CommerceCapePackage.parse("preview_" + instance + "_" + packageId, new String(bytes, StandardCharsets.UTF_8));
                            // Cape rows preview cape packages only; shield rows shield packages only.
                            if (pack.shield() != id.startsWith("shieldpackage:")) throw new IllegalArgumentException("Wrong package type");
                            // started is set before publishing so animation time counts from the
                            // parse. Thumbnail is cleared again if release() ran meanwhile.
                            entry.started = System.nanoTime();
                            entry.thumbnail = new CommerceThumbnail(pack);
                            entry.packageSlot.offer(pack);
                            if (entry.released) entry.thumbnail = null;
                        } else {
                            // Frames of shield descriptors are checked as shield images and other
                            // plain assets as cape sheets, both before decoding.
                            if (entry.shieldImage) validateShieldImage(bytes); else validateSheet(bytes);
                            image = class_1011.method_49277(bytes);
                            entry.decoded.offer(image);
                            image = null;
                        }
                    } catch (CommerceCapePackage.TooLarge tl) { tooLarge = true; cache.write(url, TOO_LARGE); throw tl; }
                    catch (RuntimeException | java.io.IOException invalid) { if (fromDisk) cache.delete(url); throw invalid; }
                    // Only network bytes that parsed or decoded successfully reach the cache.
                    if (!fromDisk) cache.write(url, bytes);
                    loaded = true;
                } catch (Exception ignored) {
                } finally {
                    // Oversized assets get retryAt Long.MAX_VALUE and other failures 30 seconds. A
                    // released entry is left unmarked.
                    if (!loaded && !entry.released) { entry.retryAt = tooLarge ? Long.MAX_VALUE : System.nanoTime() + 30_000_000_000L; entry.failed = true; }
                    // Non-null only when decoding succeeded but the hand-off did not happen.
                    if (image != null) image.close();
                    if (connection != null) connection.disconnect();
                }
            });
        }
    }

    private static void validateShieldImage(byte[] png) {
        if (png.length < 24 || png.length > LIMIT || java.nio.ByteBuffer.wrap(png).getLong() != PNG_HEADER
                || java.nio.ByteBuffer.wrap(png, 12, 4).getInt() != 0x49484452) throw new IllegalArgumentException("Invalid shield PNG");
        int w = java.nio.ByteBuffer.wrap(png, 16, 4).getInt(), h = java.nio.ByteBuffer.wrap(png, 20, 4).getInt();
        // Any PNG with each side from 16 to 2048 and at most 1,048,576 pixels passes. 1024x1024
        // passes, while 2048x1024 (2,097,152) fails.
        if (w < 16 || w > 2048 || h < 16 || h > 2048 || (long) w * h > 1_048_576) throw new IllegalArgumentException("Unsupported shield image");
    }

    /** Renders retained assets on the render thread (required by dynamic textures and cape uploads). */
    class_2960 texture(String id) {
        // Shield packages render through the composed card texture instead of an uploaded image.
        if (id.startsWith("shieldpackage:")) return shieldPackageTexture(id);
        java.util.List<ShieldFrame> shieldFrames = shieldFrames(id);
        if (!shieldFrames.isEmpty()) {
            // Picks the frame from the wall clock modulo the total duration. With frames of 100
            // and 250 ms (total 350) and clock 1,000,420 ms, offset 120 passes the first frame and
            // lands 20 ms into the second. With animation frozen, the clock is 0 and the first
            // frame shows.
            long total = shieldFrames.stream().mapToLong(ShieldFrame::millis).sum(), clock = animate ? Math.max(0, System.nanoTime() / 1_000_000) : 0, offset = total == 0 ? 0 : clock % total;
            for (ShieldFrame frame : shieldFrames) { if (offset < frame.millis()) return texture(frame.id()); offset -= frame.millis(); }
            return texture(shieldFrames.get(0).id());
        }
        Entry e = entries.get(id); if (e == null || closed) return null;
        // A parsed package arrives once. Its loader is created and its cape loaded here, on the
        // render thread.
        CommerceCapePackage pack = e.packageSlot.take();
        if (pack != null) {
            e.pack = pack; e.loader = new CapeTextureLoader(); e.loader.setRemoteFiles(pack.files());
            e.loader.loadCapes(class_310.method_1551().method_1478(), java.util.List.of(pack.cape()));
        }
        // The loader advances only when the 50 ms tick changes, so repeated draws within one tick
        // do not tick it again.
        if (e.pack != null) { int tick = tick(e); if (tick != e.lastTick) { e.loader.tick(tick); e.lastTick = tick; }
            return e.loader.renderTexture(e.pack.cape(), tick); }
        class_1011 image = e.decoded.take();
        if (image != null) try (image) {
            // The image closes either way; the texture is closed if the upload or registration fails.
            class_1043 texture = new class_1043(e.texture::toString, image.method_4307(), image.method_4323(), false);
            try {
                texture.method_4525().method_4317(image); texture.method_4524();
                class_310.method_1551().method_1531().method_4616(e.texture, texture);
                // Size and uploaded are set only after registration succeeds, and the entrance
                // animation starts from this moment.
                e.width = image.method_4307(); e.height = image.method_4323(); e.uploaded = true;
                e.entranceStarted = System.nanoTime();
            } catch (RuntimeException publish) { texture.close(); }
        }
        // null until the upload succeeds; draw callers skip drawing on null.
        return e.uploaded ? e.texture : null;
    }

    /**
     * A shield package previews as a 256x256 card texture, re-composed on the worker at most every 50 ms
     * while animating.
     */
    private class_2960 shieldPackageTexture(String id) {
        Entry e = entries.get(id); if (e == null || closed) return null;
        // The card texture is created and registered on the first composed frame, then reused and
        // refreshed with each later frame.
        class_1011 rendered = e.frameSlot.take();
        if (rendered != null) try (rendered) {
            if (e.cardTexture == null) {
                e.cardTexture = new class_1043(e.texture::toString, 256, 256, false);
                class_310.method_1551().method_1531().method_4616(e.texture, e.cardTexture);
                e.height = e.width = 256;
            }
            e.cardTexture.method_4525().method_4317(rendered); e.cardTexture.method_4524();
        }
        // tickFrame counts 20 per second; for example 1.27 s gives 25. A job is queued only when
        // that count changed, 50 ms have passed and no job is running.
        long now = System.nanoTime(), tickFrame = animate ? (long) (seconds(id) * 20) : 0;
        if (e.thumbnail != null && e.lastRequested != tickFrame && now >= e.nextFrame && e.composing.compareAndSet(false, true)) {
            // The time is taken on the render thread and passed to the renderer, so the frame
            // shows the moment it was requested.
            double pad = seconds(id);
            e.nextFrame = now + 50_000_000; e.lastRequested = tickFrame;
            worker.submit(() -> { class_1011 output = null; try {
                CommerceThumbnail renderer = e.thumbnail; if (renderer == null || e.released) return;
                // Copies the row-major 256x256 pixel array into the image.
                int[] pixels = renderer.renderShieldAtlas(pad); output = new class_1011(256, 256, false);
                for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) output.method_61941(x, y, pixels[y * 256 + x]);
                e.frameSlot.offer(output); output = null;
            } finally {
                if (output != null) output.close();
                // Cleared even if composition throws; otherwise compareAndSet would never succeed
                // again and the card would stop updating.
                e.composing.set(false);
            } });
        }
        return e.cardTexture == null ? null : e.texture;
    }

    /** Freezes animation in every caller without draining or cancelling commerce media work. */
    private boolean animate = true;
    /**
     * While false, tick(), seconds() and frame selection all use time zero.
     */
    void animate(boolean animate) { this.animate = animate; }

    /** Package animation ticks (50 ms each) since the package was parsed. */
    private int tick(Entry e) { return animate ? (int) ((System.nanoTime() - e.started) / 50_000_000L) : 0; }
    /** Seconds since the package was parsed, or zero when animation is frozen or the asset is unknown. */
    double seconds(String id) { Entry e = entries.get(id); return e == null || !animate ? 0.0 : (System.nanoTime() - e.started) / 1_000_000_000.0; }
    /**
     * Calls texture() first so a package waiting in packageSlot is adopted before pack is read.
     */
    CapeDefinition cape(String id) { texture(id); Entry e = entries.get(id); return e == null || e.pack == null ? null : e.pack.cape(); }
    /**
     * The entry is captured at call time, and every method goes through its loader. Callers
     * therefore expect cape(id) to have returned non-null first.
     */
    CapePreviewSource source(String id) { final Entry e = entries.get(id); return new CapePreviewSource() {
        @Override public int[] textureSize(class_2960 texture) { return e.loader.textureSize(texture); }
        @Override public class_2960 guiTexture(class_2960 texture) { return e.loader.renderTexture(texture, CommercePreviewTextures.this.tick(e)); }
        @Override public com.brisarix.client.cosmetics.cape.texture.CapeRevealMask revealMask(class_2960 texture) {
            return e.loader.revealMask(texture);
        } }; }

    /**
     * Draws the front of a cape sheet scaled to the given bounds; shield and package previews go to their
     * card renderers.
     */
    void draw(class_332 context, String id, int x, int y, int w, int h) {
        // Shield descriptors and shield packages use the 12:22 card, and cape packages use the
        // 80x128 thumbnail.
        if (id.startsWith("shield:") || id.startsWith("shieldpackage:")) { drawShieldCard(context, id, x, y, w, h); return; }
        if (id.startsWith("package:")) { drawCard(context, id, x, y, w, h); return; }
        class_2960 texture = texture(id); if (texture== null) return;
        // unit is pixels per sheet unit, for example 1 for a 64-wide sheet and 8 for a 512-wide
        // one. The draw samples the 10x16-unit region starting at (unit, unit).
        Entry e = entries.get(id); int unit = e.width / 64;
        reveal(context, e, x, y, w, h, (dy, color) -> context.method_25293(class_10799.field_56883, texture,
                x, y + dy, unit, unit, w, h, 10 * unit, 16 * unit, e.width, e.height, color));
    }

    /** Fills the rectangle with the centered image region instead of letterboxing it. */
    void drawCover(class_332 context, String id, int x, int y, int w, int h) {
        class_2960 texture = texture(id); Entry e = entries.get(id);
        if (texture == null || e == null || e.width <= 0 || e.height <= 0 || w <= 0 || h <= 0) return;
        // Scales to cover and crops the excess evenly. A 200x100 image in a 50x50 box gives scale
        // 0.5, region 100x100, u 50 and v 0.
        double scale = Math.max((double) w / e.width, (double) h / e.height);
        int regionW = (int) Math.min(e.width, Math.round(w / scale)), regionH = (int) Math.min(e.height, Math.round(h / scale));
        int u = (e.width - regionW) / 2, v = (e.height - regionH) / 2;
        reveal(context, e, x, y, w, h, (dy, color) -> context.method_25293(class_10799.field_56883, texture,
                x, y + dy, u, v, w, h, regionW, regionH, e.width, e.height, color));
    }

    /** Draws with a vertical offset and an ARGB color multiplier. */
    private interface Blit { void draw(int fromPx, int argbMask); }
    /** The PNG file signature. */
    private static final long PNG_HEADER = 0x89504E470D0A1A0AL;
    /** Decodes a branding image by its magic bytes, PNG or JPEG, into an owned native image. */
    static class_1011 decodeBranding(byte[] data) throws java.io.IOException {
        // The length bounds come before any header reads.
        if (data.length < 16 || data.length > LIMIT) throw new IllegalArgumentException("Invalid image");
        boolean png = java.nio.ByteBuffer.wrap(data).getLong() == PNG_HEADER;
        // A JPEG stream starts with the bytes FF D8.
        boolean jpeg = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
        if (png) {
            int w = java.nio.ByteBuffer.wrap(data, 16, 4).getInt(), h = java.nio.ByteBuffer.wrap(data, 20, 4).getInt();
            // PNG dimensions are read from the header and limited to 1 to 4096 per side before
            // decoding.
            if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new IllegalArgumentException("Unsupported image");
            return class_1011.method_49277(data);
        }
        if (!jpeg) throw new IllegalArgumentException("Unsupported image");
        java.awt.image.BufferedImage image;
        try (var input = javax.imageio.ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(data))) {
            var readers = javax.imageio.ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IllegalArgumentException("Unsupported image");
            var reader = readers.next();
            try {
                // Reading forward only and ignoring metadata, the reader reports dimensions before
                // any pixels are decoded. Oversized images are therefore rejected before
                // allocation.
                reader.setInput(input, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The 16,777,216-pixel cap equals 4096x4096, so in practice the side limits
                // decide.
                if (w < 1 || h < 1 || w > 4096 || h > 4096 || (long) w * h > 16_777_216L) throw new IllegalArgumentException("Unsupported image");
                image = reader.read(0);
            } finally { reader.dispose(); }
        }
        if (image == null) throw new IllegalArgumentException("Unsupported image");
        var n = new class_1011(image.getWidth(), image.getHeight(), false);
        try {
            // Alpha is forced opaque on each copied pixel, and the image is closed if copying
            // fails.
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) n.method_61941(x, y, 0xff000000 | image.getRGB(x, y));
            return n;
        } catch (RuntimeException failure) { n.close(); throw failure; }
    }

    private static void reveal(class_332 context, Entry e, int x, int y, int w, int h, Blit paint) {
        // No entrance running: the image is drawn in place with color -1, meaning no tint and full
        // opacity.
        if (e.entranceStarted <= 0) { paint.draw(0, -1); return; }
        // The entrance lasts 220 ms with an ease-out cubic; progress 0.5 gives eased 0.875.
        double progress = Math.clamp((System.nanoTime() - e.entranceStarted) / 220_000_000d, 0.0d, 1.0d);
        double eased = 1.0d - Math.pow(1.0d - progress, 3.0d);
        if (progress >= 1.0d) {
            // The entrance is over; later draws skip the clip.
            e.entranceStarted = -1L;
            paint.draw(0, -1);
            return;
        }
        // At eased 0.875 and h 40, revealHeight is 35, alpha round(223.125) = 223 and drop
        // round(0.625) = 1.
        int revealHeight = Math.max(1, (int) Math.ceil(h * eased));
        int alpha = (int) Math.round(255.0d * eased), drop = (int) Math.round((1.0d - eased) * 5.0d);
        // Clips to the revealed top part of the bounds, and the clip is removed again after the
        // draw.
        context.method_44379(x, y, x + w, y + revealHeight);
        paint.draw(drop, alpha << 24 | 0x00FFFFFF);
        context.method_44380();
    }

    /** Draws the current shield frame or shield package centered in the bounds at a 12:22 aspect. */
    private void drawShieldCard(class_332 context, String descriptor, int x, int y, int w, int h) {
        java.util.List<ShieldFrame> frames = shieldFrames(descriptor);
        // Bare asset ids and malformed shield descriptors draw nothing.
        if (frames.isEmpty() && !descriptor.startsWith("shieldpackage:")) return;
        String id = descriptor.startsWith("shieldpackage:") ? descriptor
                : selectedShieldFrame(frames);
        class_2960 texture = texture(id); Entry e = entries.get(id);
        if (texture == null || e == null || e.width <= 0 || e.height <= 0) return;
        // Fit a 12:22 box within 88% of the height and 68% of the width.
        int drawHeight = Math.min(h * 88 / 100, w * 68 / 100 * 22 / 12), drawWidth = drawHeight * 12 / 22;
        drawShieldImage(context, texture, e, x + (w - drawWidth) / 2, y + (h - drawHeight) / 2, drawWidth, drawHeight);
    }
    private String selectedShieldFrame(java.util.List<ShieldFrame> frames) {
        long total = frames.stream().mapToLong(ShieldFrame::millis).sum();
        // Uses the same clock-modulo-total selection as texture().
        long offset = animate && total > 0 ? (System.nanoTime() / 1_000_000) % total : 0;
        for (ShieldFrame frame : frames) { if (offset < frame.millis()) return frame.id(); offset -= frame.millis(); }
        return frames.get(0).id();
    }
    private static void drawShieldImage(class_332 context, class_2960 texture, Entry entry, int x, int y, int w, int h) {
        // An atlas sheet samples its 12x22-unit front one unit in; any other image is drawn whole.
        boolean atlas = entry.width >= 64 && entry.width % 64 == 0 && entry.height >= 64 && entry.height % 64 == 0;
        // A 128x128 atlas gives unit 2 and samples 24x44 pixels from (2, 2). v uses the width
        // because a unit is the same in both directions.
        int u = atlas ? entry.width / 64 : 0, v = atlas ? entry.width / 64 : 0;
        int sampledWidth = atlas ? 12 * u : entry.width, sampledHeight = atlas ? 22 * v : entry.height;
        context.method_25302(class_10799.field_56883, texture, x, y, u, v, w, h, sampledWidth, sampledHeight, entry.width, entry.height);
    }

    /** Draws a cape package as its animated 80x128 thumbnail card. */
    private void drawCard(class_332 context, String id, int x, int y, int w, int h) {
        Entry e = entries.get(id); if (e == null || closed) return;
        class_1011 rendered = e.frameSlot.take();
        if (rendered != null) try (rendered) {
            if (e.cardTexture == null) {
                e.cardTexture = new class_1043(e.texture::toString, 80, 128, false);
                class_310.method_1551().method_1531().method_4616(e.texture, e.cardTexture);
            }
            e.cardTexture.method_4525().method_4317(rendered); e.cardTexture.method_4524();
            // The entrance starts with the first composed frame.
            if (e.entranceStarted == Long.MIN_VALUE) e.entranceStarted = System.nanoTime();
        }
        long now = System.nanoTime(), tickFrame = animate ? (long) (seconds(id) * 20) : 0;
        // The same 20-per-second tick, 50 ms and single-job throttle as shield cards.
        if (e.thumbnail != null && e.lastRequested != tickFrame && now >= e.nextFrame && e.composing.compareAndSet(false, true)) {
            double pad = seconds(id);
            e.nextFrame = now + 50_000_000; e.lastRequested = tickFrame;
            worker.submit(() -> { class_1011 image = null; try {
                CommerceThumbnail renderer = e.thumbnail; if (renderer == null || e.released) return;
                int[] pixels = renderer.render(pad); image = new class_1011(80, 128, false);
                // Copies the row-major 80x128 pixel array.
                for (int py = 0; py < 128; py++) for (int px = 0; px < 80; px++) image.method_61941(px, py, pixels[py * 80 + px]);
                e.frameSlot.offer(image); image = null;
            } finally {
                if (image != null) image.close();
                e.composing.set(false);
            } });
        }
        if (e.cardTexture == null) return;
        long nowEntrance = System.nanoTime();
        if (e.entranceStarted == Long.MIN_VALUE) e.entranceStarted = nowEntrance;
        // The card reveals top-down while fading in and settling into place.
        double progress = Math.clamp((nowEntrance - e.entranceStarted) / 220_000_000d, 0.0d, 1.0d);
        double eased = 1.0d - Math.pow(1.0d - progress, 3.0d);
        // Once done, later draws use progress 1: full height, full alpha and no drop.
        if (progress >= 1.0d) e.entranceStarted = -1L;
        int revealHeight = Math.max(1, (int) Math.ceil(h * eased));
        int alpha = (int) Math.round(255.0d * eased), drop = (int) Math.round((1.0d - eased) * 5.0d);
        context.method_44379(x, y, x + w, y + revealHeight);
        // Draws drop pixels high, so the card settles downward into place as drop shrinks to zero.
        context.method_25293(class_10799.field_56883, e.texture, x, y - drop, 0, 0, w, h, 80, 128, 80, 128, alpha << 24 | 0x00FFFFFF);
        context.method_44380();
    }

    private void release(Entry e) {
        // released is set first so running worker jobs stop publishing; the slots are then closed.
        e.released = true; e.thumbnail = null; e.frameSlot.close();
        if (e.cardTexture != null) class_310.method_1551().method_1531().method_4615(e.texture);
        // Unloads the adopted cape and clears the loader's remote files.
        e.decoded.close(); e.packageSlot.close(); if (e.loader != null) { e.loader.unloadCape(e.pack.cape());
            e.loader.setRemoteFiles(java.util.Map.of()); }
        // Interrupts a download that is still running.
        if (e.task != null) e.task.cancel(true);
        if (e.uploaded) class_310.method_1551().method_1531().method_4615(e.texture);
    }

    @Override public void close() {
        // A second call does nothing. The first releases every entry, then interrupts and stops
        // the worker threads.
        if (closed) return; closed = true; entries.values().forEach(this::release); entries.clear(); worker.shutdownNow();
    }
}
