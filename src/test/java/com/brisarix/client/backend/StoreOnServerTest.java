/*
 * Drives the mod's store, announcement and shared-preset clients end to end against one Backend
 * that starts before the first test and stops after the last. Every test points its clients at the
 * same origin string. Each test makes its own class_310 through OnServer under its own name and
 * takes that client's account UUID from it. Asynchronous results go through await, so a stalled
 * request fails the test within a fixed time instead of hanging the run.
 */
package com.brisarix.client.backend;

import static com.brisarix.client.backend.OnServer.account;
import static com.brisarix.client.backend.OnServer.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.notify.Announcement;
import com.brisarix.client.notify.AnnouncementService;
import com.brisarix.client.notify.NotificationState;
import com.brisarix.client.preset.PresetCloud;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.LiveCommerce;
import com.brisarix.client.store.TopUpResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import host.backend.Backend;
import net.minecraft.class_156;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The store, announcements and shared presets through the mod's clients, against the backend replacement. */
class StoreOnServerTest {
    /**
     * Shared by every test in the class and also reached directly, as by credit, to change server
     * state that the clients only read.
     */
    static Backend backend;
    /**
     * Taken from the running backend. It is handed to LiveCommerce, CapeSessions, PresetCloud and
     * the reflectively built AnnouncementService, so they all talk to this one instance.
     */
    static String origin;

    @BeforeAll
    static void start() {
        backend = Backend.start(0);
        origin = OnServer.origin(backend);
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    /**
     * toCompletableFuture lets any CompletionStage be waited on. get throws TimeoutException after
     * 20 seconds, and throws ExecutionException when the stage completed exceptionally, so either
     * case fails the calling test.
     */
    static <T> T await(java.util.concurrent.CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    @Test
    void aPurchaseNeedsArkoinsWhichOnlyACreditBrings() throws Exception {
        class_310 client = OnServer.client("Buyer");
        UUID me = account(client);
        LiveCommerce store = OnServer.store(client, origin);
        try {
            // A new account starts at 0, so the first purchase must come back INSUFFICIENT and
            // must not grant ownership.
            assertEquals(0, OnServer.ready(client, store).balance());
            assertEquals(CommerceView.Result.INSUFFICIENT, await(store.purchase("ember_veil")));
            assertFalse(store.snapshot().owned().contains("ember_veil"));

            // Top Up opens the website with a ticket; the ticket never completes, so nothing arrives.
            TopUpResult topUp = await(store.topUp());
            // A started top-up only hands out a link. The balance check after it stays at 0
            // because no credit follows the ticket.
            assertTrue(topUp.started());
            assertTrue(topUp.link().toString().startsWith("https://store.example/#topup?ticket="));
            // The link must be in class_156.method_668().opened(), so topUp passed it on rather
            // than only returning it.
            assertTrue(class_156.method_668().opened().contains(topUp.link()));
            assertEquals(0, OnServer.ready(client, store).balance());

            // Credits the account on the server side. The next OnServer.ready call must then
            // report the new balance, which shows the store reads it again from the backend.
            backend.credit(me, 1_000);
            assertEquals(1_000, OnServer.ready(client, store).balance());
            assertEquals(CommerceView.Result.PURCHASED, await(store.purchase("ember_veil")));
            assertTrue(store.snapshot().owned().contains("ember_veil"));
            // 1,000 before and 550 after gives ember_veil a price of 450 on this backend. A second
            // purchase of the same item returns OWNED rather than charging again.
            assertEquals(550, store.snapshot().balance());
            assertEquals(CommerceView.Result.OWNED, await(store.purchase("ember_veil")));
        } finally {
            // Closed in finally so the store is released even when an assertion above fails.
            store.close();
        }
        // Owned, so it can be worn.
        CapeSessions capes = new CapeSessions(origin, CapeSessions.newHttpClient(), System::currentTimeMillis);
        // CapeSessions is a separate client from the store, so this checks that the purchase is
        // visible to cape equipping. frost_line was never bought, so it stays LOCKED.
        assertEquals(CapeSessions.EquipResult.Kind.SAVED, capes.equip(me, OnServer.proof(client), "ember_veil").kind());
        assertEquals(CapeSessions.EquipResult.Kind.LOCKED, capes.equip(me, OnServer.proof(client), "frost_line").kind());
    }

    @Test
    void announcementsAreFetchedCountedAndDismissed(@TempDir Path config) throws Exception {
        class_310 client = OnServer.client("Reader");
        AtomicInteger updateNotices = new AtomicInteger();
        // onNewUpdateNotice is a static hook. The previous value is kept here and put back in
        // finally so the counter does not leak into other tests.
        Runnable updater = AnnouncementService.onNewUpdateNotice;
        AnnouncementService.onNewUpdateNotice = updateNotices::incrementAndGet;
        AnnouncementService feed = announcements(client, config);
        try {
            // Opening the title screen starts the fetch. until then waits on the client until
            // three announcements are visible, and passes a no-op as its last argument.
            feed.onTitleScreenOpened();
            until(client, "the announcements", () -> feed.visible().size() == 3, () -> { });
            assertEquals(3, feed.unreadCount());
            assertEquals(Announcement.Kind.UPDATE, feed.visible().getFirst().kind());
            // Exactly one update notice after the fetch, even though the hook is static and
            // shared.
            assertEquals(1, updateNotices.get(), "a new update asks the updater to check soon, once");
            // Dismissing the first (the UPDATE entry) removes it from visible, which takes the
            // list from 3 to 2. markAllRead then brings the unread count to 0.
            feed.dismiss(feed.visible().getFirst().id());
            assertEquals(2, feed.visible().size());
            feed.markAllRead();
            assertEquals(0, feed.unreadCount());
            // The saved state file under the temp config directory must contain "ann-3" after the
            // fetch.
            assertTrue(Files.readString(config.resolve("notifications.json")).contains("ann-3"), "the ETag is kept");
        } finally {
            feed.close();
            AnnouncementService.onNewUpdateNotice = updater;
        }
    }

    /**
     * The service as {@code AnnouncementService.shared()} builds it, but against this server: the commerce origin is
     * a bundled setting (127.0.0.1:8787), so the test uses the constructor with the origin instead.
     */
    static AnnouncementService announcements(class_310 client, Path config) throws ReflectiveOperationException {
        // Host is a nested type loaded by name, so the test implements it with a dynamic Proxy
        // rather than a class of its own.
        Class<?> hostType = Class.forName("com.brisarix.client.notify.AnnouncementService$Host");
        // The handler answers by method name. onClientThread runs the task through client.execute
        // and yields null as a void method, clientVersion is fixed at "1.2.0", and every other
        // Host method returns null. A null return for a primitive return type would throw
        // NullPointerException from the proxy.
        Object host = Proxy.newProxyInstance(hostType.getClassLoader(), new Class<?>[] {hostType}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "onClientThread" -> {
                        client.execute((Runnable) args[0]);
                        yield null;
                    }
                    case "clientVersion" -> "1.2.0";
                    default -> null;
                });
        // The constructor taking an origin is not public, so it is looked up by its exact
        // parameter list and made accessible. A change to that signature makes
        // getDeclaredConstructor throw NoSuchMethodException.
        Constructor<AnnouncementService> constructor = AnnouncementService.class.getDeclaredConstructor(String.class,
                hostType, NotificationState.class, HttpClient.class, ExecutorService.class, LongSupplier.class,
                Duration.class);
        constructor.setAccessible(true);
        // NotificationState is opened on the test's temp file, so the saved state checked above
        // stays inside the TempDir. The executor is single-threaded and the clock is the wall
        // clock.
        return constructor.newInstance(origin, host, NotificationState.open(config.resolve("notifications.json")),
                HttpClient.newHttpClient(), Executors.newSingleThreadExecutor(),
                (LongSupplier) System::currentTimeMillis, Duration.ofSeconds(5));
    }

    @Test
    void aSharedPresetCanBeLookedUpAndDeletedByItsOwner(@TempDir Path config) throws Exception {
        class_310 client = OnServer.client("Sharer");
        UUID me = account(client);
        CapeSessions sessions = new CapeSessions(origin, CapeSessions.newHttpClient(), System::currentTimeMillis);
        // Adapts CapeSessions.withSession to PresetCloud.Session by fixing the account and its
        // proof, so every signed call from the cloud goes out as this player.
        PresetCloud.Session signed = (method, path, json) -> sessions.withSession(me, OnServer.proof(client), method, path, json);
        PresetCloud cloud = PresetCloud.inConfigDir(origin, config);
        byte[] preset = "a deflated preset".getBytes(StandardCharsets.UTF_8);

        // The backend hands out a 9-character code, and created(code) must be true for a preset
        // this cloud just uploaded.
        String code = cloud.upload(signed, preset);
        assertEquals(9, code.length());
        assertTrue(cloud.created(code));
        // fetch needs no session and must return the uploaded bytes unchanged.
        assertArrayEquals(preset, cloud.fetch(code));

        // After the owner deletes the preset, created turns false and fetch fails with
        // PresetCloud.Failure carrying the exact message checked below.
        cloud.delete(signed, code);
        assertFalse(cloud.created(code));
        PresetCloud.Failure gone = assertThrows(PresetCloud.Failure.class, () -> cloud.fetch(code));
        assertEquals("no preset has this code", gone.getMessage());
    }
}
