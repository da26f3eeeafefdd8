/*
 * Runs the client against the backend replacement and checks two social features in the order the
 * @Order annotations set. First, a badge the server reports for a player is placed before that
 * player's name by BadgeBridge.decorate, and only while badges are turned on. Second, the Hide Me
 * From Leaderboards switch in the client settings reaches the server's leaderboard-privacy record.
 * The third test stops and restarts the backend, so it must stay last. All tests share the one
 * game started in startTheGame and the Social helpers for menus, clicks and polling.
 * leaderboardPublic reads the server's view, and toggle scrolls the settings panel until a named
 * switch is fully visible.
 */
package com.brisarix.client.server.social;

import static com.brisarix.client.server.social.Social.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.badge.BadgeBridge;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.LabelRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPanel;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.store.LeaderboardPrivacy;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import host.backend.Backend;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_640;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Badges next to names and the leaderboard opt-out, against the backend replacement. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BadgesAndPrivacyTest {
    @BeforeAll
    static void startTheGame() {
        // First, so the client reads its own game folder before anything else reads one.
        game();
    }

    /** Offline-account uuids the server's badges.json lists as a creator, and one it does not list. */
    static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    static final UUID NOBODY = UUID.fromString("00000000-0000-3000-8000-000000000001");

    @Test
    @Order(1)
    void aBadgeTheServerReportsComesBeforeTheNameInTheTabListAndOnTheNametag() {
        run("join");
        class_640 steve = new class_640(new GameProfile(STEVE, "Steve"));
        class_640 nobody = new class_640(new GameProfile(NOBODY, "Nobody"));
        // Both players go into the tab list, so the badge lookup runs on real entries built from
        // their profiles.
        game().client.method_1562().addPlayerListEntry(steve);
        game().client.method_1562().addPlayerListEntry(nobody);
        class_2561 name = class_2561.method_43470("Steve");
        // What PlayerListHudAltHiderMixin and PlayerEntityRendererMixin pass: the player's uuid and the name vanilla made.
        until("Steve's badge", () -> BadgeBridge.decorate(steve.method_2966().id(), name) != name);
        // decorate is called again because until only showed that a badge exists; this call's
        // result is the one inspected below.
        class_2561 shown = BadgeBridge.decorate(steve.method_2966().id(), name);
        // getString flattens the badge part and the name part into one string: glyph, one space,
        // then the unchanged name.
        assertEquals("\uE001 Steve", shown.getString(), "the creator glyph, a space, the name");
        // badgeOf takes the badge part back out of the decorated text. A renderer that redraws
        // only the badge depends on this.
        class_2561 badge = BadgeBridge.badgeOf(shown);
        assertNotNull(badge, "LabelCommandRendererMixin finds the badge to redraw");
        // The badge part's style must carry the value built from the brisarix-client:badges
        // identifier, not the name's style.
        assertEquals(new class_11719.class_11721(class_2960.method_60655("brisarix-client", "badges")),
                badge.method_10866().method_27708());

        class_2561 other = class_2561.method_43470("Nobody");
        // A uuid absent from the server's badge list gets its own text object back, not a copy.
        assertSame(other, BadgeBridge.decorate(nobody.method_2966().id(), other), "no badge, the name as it was");
        BooleanSetting badges = Brisarix.clientSettings().showClientBadges();
        // With showClientBadges off, even a listed creator's name must come back untouched. The
        // finally block turns badges back on so the setting doesn't leak into later tests.
        badges.setValue(false);
        try {
            // STEVE is passed directly instead of through the entry, so this check covers decorate
            // called with a bare uuid.
            assertSame(name, BadgeBridge.decorate(STEVE, name), "badges turned off");
        } finally {
            badges.setValue(true);
        }
    }

    @Test
    @Order(2)
    void hidingFromTheLeaderboardsInClientSettingsReachesTheServer() throws Exception {
        BooleanSetting hide = Brisarix.clientSettings().hideFromLeaderboards();
        // Preconditions: a fresh account starts visible both in the local setting and on the
        // server.
        assertFalse(hide.getValue());
        assertTrue(leaderboardPublic());
        menu("CLIENT SETTINGS");
        // The click flips the local setting at once. The server only catches up later, hence until
        // below.
        click(toggle("Hide Me From Leaderboards"));
        assertTrue(hide.getValue());
        until("the server to hide the player", () -> !leaderboardPublic());
        click(toggle("Hide Me From Leaderboards"));
        assertFalse(hide.getValue());
        // Turning the switch back on must make the server list the player again, which also leaves
        // the account public for the next test.
        until("the server to show the player again", BadgesAndPrivacyTest::leaderboardPublic);
    }

    /** Last: it stops the server the client talks to (and starts a new one). */
    @Test
    @Order(3)
    void aSyncTheServerMissedIsTriedAgainAfterAMinuteNotEveryTick() throws Exception {
        // The same sync the client runs, over a setting of its own; the server is away at first.
        BooleanSetting hide = new BooleanSetting("Hide Me From Leaderboards", false);
        // A LeaderboardPrivacy of its own, over its own setting, keeps the client's real sync out
        // of this test. That way only this instance's retry timing is measured.
        LeaderboardPrivacy sync = new LeaderboardPrivacy(hide);
        hide.setValue(true);
        // The port is kept so the restarted backend comes back where the client already points.
        int port = game().backend.port();
        game().backend.stop();
        long failed;
        try {
            // A tick at the current time makes this sync send while the server is down, so the
            // attempt fails.
            sync.tick(System.currentTimeMillis());
            // The refusal comes back on the client thread.
            for (int i = 0; i < 50; i++) {
                sleep(20);
                run("tick");
            }
            // This marks roughly when the failure was seen; the later tick times are offsets from
            // it.
            failed = System.currentTimeMillis();
        } finally {
            // Back on the same port, with nothing remembered.
            Backend.start(port);
        }
        // Fifty ticks at failed + 30 s, half a minute after the failure. A sync that retried on
        // every tick would reach the restarted server here and hide the account.
        for (int i = 0; i < 50; i++) {
            sync.tick(failed + 30_000L);
            sleep(20);
            run("tick");
        }
        // Still public means the restarted server, which remembers nothing, received no retry
        // during the first 30 s.
        assertTrue(leaderboardPublic(), "nothing was sent within the minute");
        // A time a minute past now is beyond the retry wait, so this tick sends again and the
        // server finally hides the player.
        sync.tick(System.currentTimeMillis() + 60_000L);
        until("the retry", () -> !leaderboardPublic());
    }

    /** The account's leaderboard setting as the server holds it, read through the mod's commerce client. */
    static boolean leaderboardPublic() {
        // Each read first waits 100 ms, which also paces the until loops that call this method.
        sleep(100);
        // The signed-in account's uuid; the request is proved with a PlayerProof captured for that
        // same uuid.
        UUID me = game().client.method_1548().method_44717();
        String origin = BadgeManager.apiBaseUrl();
        try {
            CommerceSessionTransport.Reply reply = new CommerceSessionTransport(origin, origin, false)
                    .request(me, PlayerProof.capture(game().client, me)::forChallenge, "/api/me/leaderboard-privacy", null);
            // Any status other than 200 fails the test, with the response body as the message.
            assertEquals(200, reply.status(), reply.body());
            // The body is a JSON object whose boolean "public" is the value returned.
            return JsonParser.parseString(reply.body()).getAsJsonObject().get("public").getAsBoolean();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The switch on the row labelled {@code name}, scrolled into view with the wheel. */
    static ToggleSwitch toggle(String name) throws ReflectiveOperationException {
        // The settings panel and its label rows are private fields, so they are read reflectively.
        // Renaming either field makes this helper throw NoSuchFieldException.
        Field settings = ClientScreen.class.getDeclaredField("settings");
        settings.setAccessible(true);
        SettingsPanel panel = (SettingsPanel) settings.get(screen());
        Field labels = SettingsPanel.class.getDeclaredField("labels");
        labels.setAccessible(true);
        // Up to 60 rounds. Each round draws a frame so the layout is current, then looks for the
        // row and its switch again.
        for (int attempt = 0; attempt < 60; attempt++) {
            game().frame();
            // A snapshot of the rows, so the search doesn't walk a list the next frame may
            // rebuild.
            @SuppressWarnings("unchecked") List<LabelRow> rows = List.copyOf((List<LabelRow>) labels.get(panel));
            LabelRow label = rows.stream().filter(row -> row.name().equals(name)).findFirst()
                    .orElseThrow(() -> new AssertionError("no row " + name));
            // The switch is the ToggleSwitch whose y is within 8 of the label's y, the nearest one
            // if there are several. For example, with the label at 120 and switches at 118 and
            // 150, the one at 118 is picked.
            ToggleSwitch control = screen().method_25396().stream()
                    .filter(ToggleSwitch.class::isInstance).map(ToggleSwitch.class::cast)
                    .filter(w -> Math.abs(w.method_46427() - label.y()) <= 8)
                    .min(Comparator.comparingInt(w -> Math.abs(w.method_46427() - label.y()))).orElse(null);
            Rect view = panel.viewport();
            int y = control == null ? label.y() : control.method_46427();
            // A switch counts only when its whole height lies inside the viewport. When no switch
            // is near the row yet, the row's own y decides the scroll direction.
            if (control != null && y >= view.y() && y + control.method_25364() <= view.y() + view.height()) return control;
            double scale = scale();
            // The wheel turns at the viewport centre, converted to window pixels by the menu
            // scale. It moves by +1 when the target is above the view and by -1 when it is below.
            run("scroll " + (view.x() + view.width() / 2.0) * scale + " " + (view.y() + view.height() / 2.0) * scale
                    + " " + (y < view.y() ? 1 : -1));
        }
        // Sixty rounds without the switch fully in view end the test here.
        throw new AssertionError(name + " never scrolled into view");
    }
}
