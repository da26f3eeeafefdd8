/*
 * Tests the news behind the notification bell. It covers the shared AnnouncementService that
 * fetches when the title screen opens, the bell's count and rows in the HUD editor, the link allow
 * list in AnnouncementFeed.parse, and a saved feed that outlives a dead server but not a 404. The
 * first test works through the running client and Social's helpers. The last test builds its own
 * AnnouncementService instances by reflection. It gives them a proxy Host, a hand-moved clock and
 * a queue in place of the client thread, so the test decides when answers run.
 */
package com.brisarix.client.server.social;

import static com.brisarix.client.server.social.Social.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.title.TitleTakeover;
import com.brisarix.client.notify.Announcement;
import com.brisarix.client.notify.AnnouncementFeed;
import com.brisarix.client.notify.AnnouncementService;
import com.brisarix.client.notify.NotificationBell;
import com.brisarix.client.notify.NotificationState;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import host.backend.Backend;
import net.minecraft.class_156;
import net.minecraft.class_407;
import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notification bell and the news behind it, against the backend replacement. */
class AnnouncementsTest {

    @BeforeAll
    static void startTheGame() {
        // First, so the client reads its own game folder before anything else reads one.
        game();
    }

    @Test
    void theBellCountsTheNewsShowsItsRowsAndActsOnThem() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        // Wraps onNewUpdateNotice to count its calls while still running the original. The finally
        // block puts the original back.
        Runnable updater = AnnouncementService.onNewUpdateNotice;
        AnnouncementService.onNewUpdateNotice = () -> {
            checks.incrementAndGet();
            updater.run();
        };
        try {
            // The title screen as TitleScreenSwapMixin swaps it in; opening it asks for the news.
            game().client.method_1507(TitleTakeover.swap(game().client, new class_442()));
            AnnouncementService news = AnnouncementService.shared();
            // Waits in turn for three visible items, then the update toast, then the unread count
            // 3 among the drawn text.
            until("the news", () -> news.visible().size() == 3);
            until("the new update's toast", () -> drawn().contains("Brisarix 1.2.1 is out"));
            // The bell shows once the title screen's opening card has played: it counts three unread.
            until("the title screen's bell", () -> drawn().contains("3"));
            // Only one update check has run, even though many frames passed while waiting.
            assertEquals(1, checks.get(), "and the updater is asked to check soon, once");

            hudEditor();
            assertTrue(drawn().contains("3"), "the HUD editor's bell counts them too");
            // NotificationBell.anchor places the bell from the screen width. The click lands 10 px
            // in from its top-left corner.
            Rect button = NotificationBell.anchor(screen().field_22789);
            run("click " + (button.x() + 10) + " " + (button.y() + 10));
            List<String> open = drawn();
            assertTrue(open.containsAll(List.of("Notifications", "Brisarix 1.2.1 is out", "New capes in the store",
                    "Brisarix on Modrinth")), open.toString());
            assertEquals(0, news.unreadCount(), "opening the bell reads them");

            // The x on the update's row dismisses it, for good.
            String update = news.visible().getFirst().id();
            clickRow("Brisarix 1.2.1 is out", false);
            assertEquals(List.of("New capes in the store", "Brisarix on Modrinth"),
                    news.visible().stream().map(Announcement::title).toList());
            Path saved = TestGame.gameDir().resolve("config/brisarix/notifications.json");
            // The state file under the game folder must list exactly that id as dismissed.
            assertTrue(Files.readString(saved).contains("\"dismissed\":[\"" + update + "\"]"));

            // The link asks first, then opens the allowed address.
            clickRow("Brisarix on Modrinth", true);
            assertInstanceOf(class_407.class, screen());
            // The link opens only after the chat.link.open button on the class_407 screen is
            // clicked.
            click("chat.link.open");
            // The exact address must appear in opened() on the object that method_668 returns.
            assertTrue(class_156.method_668().opened().contains(URI.create("https://modrinth.com/mod/brisarix")));
            assertInstanceOf(HudEditorScreen.class, screen(), "and comes back to the editor");
            assertFalse(drawn().contains("3"), "nothing is unread any more");

            // The store row opens the store once its press has played.
            run("click " + (button.x() + 10) + " " + (button.y() + 10));
            clickRow("New capes in the store", true);
            game().frame();
            // A frame, a 100 ms wait and a tick give the row's press time to play before the store
            // opens. The update check count stays at 1.
            sleep(100);
            run("tick");
            assertInstanceOf(CosmeticsScreen.class, screen());
            assertEquals(1, checks.get());
        } finally {
            AnnouncementService.onNewUpdateNotice = updater;
        }
    }

    /** Clicks a row of the open bell in the HUD editor: its action button, or its x. */
    private static void clickRow(String title, boolean action) throws ReflectiveOperationException {
        // Reaches the HUD editor's private bell by reflection. From it, rows gives the row objects
        // and viewportBounds gives the rectangle that their positions are relative to.
        Field field = HudEditorScreen.class.getDeclaredField("bell");
        field.setAccessible(true);
        NotificationBell bell = (NotificationBell) field.get(screen());
        Method rows = NotificationBell.class.getDeclaredMethod("rows");
        Method viewport = NotificationBell.class.getDeclaredMethod("viewportBounds");
        rows.setAccessible(true);
        viewport.setAccessible(true);
        Rect view = (Rect) viewport.invoke(bell);
        for (Object row : (List<?>) rows.invoke(bell)) {
            Method item = row.getClass().getDeclaredMethod("item");
            item.setAccessible(true);
            // Only the row whose Announcement has this title is clicked. Its top is an offset from
            // the viewport's y.
            if (!((Announcement) item.invoke(row)).title().equals(title)) continue;
            Method top = row.getClass().getDeclaredMethod("top");
            top.setAccessible(true);
            int y = view.y() + (int) top.invoke(row);
            // For the x, the click lands at view.x + PANEL_WIDTH - 16 and 12 px below the row's
            // top, where 6 is half of the x's 12 px square.
            if (action) {
                Method rect = row.getClass().getDeclaredMethod("action");
                rect.setAccessible(true);
                Rect button = (Rect) rect.invoke(row);
                // Clicks the centre of the action rectangle, which is relative to the viewport's x
                // and the row's top. For a button at (100, 20), 60 by 16, in a row at top 50, the
                // click lands 130 px right of and 78 px below the viewport's corner.
                run("click " + (view.x() + button.x() + button.width() / 2) + " " + (y + button.y() + button.height() / 2));
            } else {
                // The x sits in the row's top-right corner, 12 px square, 8 px in from the panel's edge.
                run("click " + (view.x() + NotificationBell.PANEL_WIDTH - 2 - 8 - 6) + " " + (y + 12));
            }
            return;
        }
        // Reached only when no row carries the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    void aLinkOutsideTheAllowListIsNeverOffered() {
        // Each %s takes the id and then the action URL; every other field is fixed.
        String item = "{\"id\":\"%s\",\"kind\":\"NEWS\",\"title\":\"t\",\"body\":\"\",\"action\":\"LINK\","
                + "\"action_url\":\"%s\",\"starts_at\":0,\"expires_at\":null,\"created_at\":0}";
        // Only the first link may stay. Plain http, a longer host ending, a user part, an explicit
        // port, an upper-case host, another host and a javascript scheme must each drop their
        // item.
        List<String> links = List.of("https://modrinth.com/mod/brisarix", "http://modrinth.com/mod/brisarix",
                "https://modrinth.com.evil.example/", "https://evil@modrinth.com/", "https://modrinth.com:443/",
                "https://MODRINTH.COM/", "https://evil.example/", "javascript:alert(1)");
        StringBuilder feed = new StringBuilder("{\"revision\":1,\"items\":[");
        for (int i = 0; i < links.size(); i++) {
            if (i > 0) feed.append(',');
            // The ids share a prefix and differ only by the index as the last digit, which holds
            // for up to ten links.
            feed.append(String.format(item, "00000000-0000-4000-8000-00000000000" + i, links.get(i)));
        }
        List<Announcement> kept = AnnouncementFeed.parse(feed.append("]}").toString()).items();
        assertEquals(List.of("https://modrinth.com/mod/brisarix"), kept.stream().map(Announcement::actionUrl).toList(),
                "only the allowed link is kept; the other items are dropped, not the feed");
    }

    @Test
    void theLastGoodFeedOutlivesADeadServerButNotAWithdrawnFeed(@TempDir Path config) throws Exception {
        Path file = config.resolve("notifications.json");
        // The origin is built from the port that server.port() reports.
        Backend server = Backend.start(0);
        String origin = "http://127.0.0.1:" + server.port();
        // The service's clock is this AtomicLong, moved forward by hand.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        Queue<Runnable> clientThread = new ConcurrentLinkedQueue<>();
        AnnouncementService feed = service(origin, file, clientThread, now::get);
        try {
            // Opening the title screen starts the first request, and settle runs its answer,
            // giving three items.
            feed.onTitleScreenOpened();
            settle(feed, clientThread);
            assertEquals(3, feed.visible().size());

            // The server goes away; the next poll fails and the feed stands.
            server.stop();
            // Moves the clock on by 600 000 ms, ten minutes, before the polling tick.
            now.addAndGet(600_000L);
            tick(feed);
            settle(feed, clientThread);
            assertEquals(3, feed.visible().size());
        } finally {
            feed.close();
        }
        // A client started while the server is away shows the saved feed before any request.
        AnnouncementService offline = service(origin, file, clientThread, now::get);
        // Built on NotificationState.open of the same file, this instance holds three items even
        // though no request was made.
        assertEquals(3, offline.visible().size());
        offline.close();

        // A feed the server no longer publishes (404) is cleared.
        Backend again = Backend.start(0);
        // A fresh server on a new port, with /gone appended to the origin. Both the visible list
        // and the feed saved in the file must end up empty.
        AnnouncementService withdrawn = service("http://127.0.0.1:" + again.port() + "/gone", file, clientThread,
                now::get);
        try {
            withdrawn.onTitleScreenOpened();
            settle(withdrawn, clientThread);
            assertEquals(List.of(), withdrawn.visible());
            assertEquals(List.of(), NotificationState.open(file).feed());
        } finally {
            withdrawn.close();
            again.stop();
        }
    }

    /** The service as {@code AnnouncementService.shared()} builds it, with this origin, file and clock. */
    private static AnnouncementService service(String origin, Path file, Queue<Runnable> clientThread,
            LongSupplier clock) throws ReflectiveOperationException {
        // Host is a nested interface, loaded by name. The proxy answers onClientThread by queueing
        // the task, clientVersion with 1.2.0, and every other method with null.
        Class<?> hostType = Class.forName("com.brisarix.client.notify.AnnouncementService$Host");
        Object host = Proxy.newProxyInstance(hostType.getClassLoader(), new Class<?>[] {hostType}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "onClientThread" -> clientThread.add((Runnable) args[0]);
                    case "clientVersion" -> "1.2.0";
                    default -> null;
                });
        // Uses the private seven-argument constructor, passing the origin, the host, state opened
        // from the file, a new HttpClient, a one-thread executor, the clock and a five-second
        // Duration.
        Constructor<AnnouncementService> constructor = AnnouncementService.class.getDeclaredConstructor(String.class,
                hostType, NotificationState.class, HttpClient.class, ExecutorService.class, LongSupplier.class,
                Duration.class);
        constructor.setAccessible(true);
        return constructor.newInstance(origin, host, NotificationState.open(file), HttpClient.newHttpClient(),
                Executors.newSingleThreadExecutor(), clock, Duration.ofSeconds(5));
    }

    /** One polling tick, as on the title screen. */
    private static void tick(AnnouncementService feed) throws ReflectiveOperationException {
        Method tick = AnnouncementService.class.getDeclaredMethod("tick", boolean.class);
        tick.setAccessible(true);
        // Calls the private tick(boolean) with true, as on the title screen.
        tick.invoke(feed, true);
    }

    /** Runs the answers handed back to the client thread until no request is under way. */
    private static void settle(AnnouncementService feed, Queue<Runnable> clientThread) throws Exception {
        Method idle = AnnouncementService.class.getDeclaredMethod("idle");
        idle.setAccessible(true);
        // Each pass runs one queued answer, or sleeps 20 ms when none is waiting. The loop ends
        // only once idle() is true and the queue is empty, and the test fails after 20 s.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!(boolean) idle.invoke(feed) || !clientThread.isEmpty()) {
            Runnable task = clientThread.poll();
            if (task != null) task.run();
            else Thread.sleep(20);
            assertTrue(System.currentTimeMillis() < deadline, "the answer never came");
        }
    }
}
