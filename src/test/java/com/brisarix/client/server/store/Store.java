/*
 * Helpers shared by the store tests, all driving one game started with its backend through text
 * commands sent to the launcher, then reading back the screen, its widgets and the texts drawn in
 * a frame. Polling helpers such as until alternate a 20 ms real-time wait with one game tick, so
 * checks on asynchronous loading keep the game advancing while they wait. Widget lookups draw a
 * frame first, so clicks aim at current positions. Player builds other accounts, or the game's own
 * account as a second device, that talk to the commerce service and core API directly, outside the
 * game's screens.
 */
package com.brisarix.client.server.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.brisarix.client.TestGame;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.LiveCommerce;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.OfflineSessionService;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.class_339;
import net.minecraft.class_437;

/** The client with the backend replacement, the store as a player reaches it, and other players on that server. */
final class Store {
    private Store() {
    }

    /**
     * Every helper reaches the game through this call, so they all act on whatever
     * TestGame.startWithBackend() returns.
     */
    static Launcher game() {
        return TestGame.startWithBackend();
    }

    static String run(String command) {
        // Any failure becomes an unchecked exception whose message is the command, so callers and
        // until's lambdas need no throws clause.
        try {
            return game().command(command);
        } catch (Exception e) {
            throw new IllegalStateException(command, e);
        }
    }

    /**
     * reachStore reads null here as no screen open.
     */
    static class_437 screen() {
        return game().client.field_1755;
    }

    /** Every text drawn in one frame. */
    static List<String> drawn() {
        return game().frame().drawnText();
    }

    /** Ticks and draws, as the game does, until {@code done}, for at most 20 s (or {@code seconds}) of real time. */
    static void until(String what, BooleanSupplier done) {
        until(what, 20, done);
    }

    static void until(String what, int seconds, BooleanSupplier done) {
        // seconds is widened to long before multiplying, so large values cannot overflow an int;
        // the deadline is only compared between polls, so one slow round can run past it.
        long deadline = System.currentTimeMillis() + seconds * 1_000L;
        while (!done.getAsBoolean()) {
            // fail throws, ending the loop; the message carries the texts of a fresh frame to show
            // what was on screen.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what + ": " + drawn());
            // Waiting in real time before each tick lets background work such as network replies
            // progress between ticks.
            run("wait 20");
            run("tick");
        }
    }

    /** Lets the screen's animations (the drawer sliding in) run their course. */
    static void settle() {
        run("wait 400");
        run("tick");
    }

    /** In a world, the HUD editor, then its Cosmetics banner; waits for the store to load. */
    static CosmeticsScreen openFromHudEditor() {
        reachStore();
        return loaded();
    }

    /** In a world, the HUD editor, then its Cosmetics banner, until the store is the screen. */
    static void reachStore() {
        run("join");
        // At most five Escapes, stopping as soon as no screen is open.
        for (int i = 0; i < 5 && screen() != null; i++) run("key ESCAPE");
        run("key RIGHT_SHIFT");
        // The Cosmetics banner sits under the centred Modules banner (72 high; 78 % of it, a 4 px gap, 37 high).
        int width = screen().field_22789;
        int height = screen().field_22790;
        // For a height of 270 this clicks y = (270 - 72) / 2 + 56 + 4 + 18 = 177, the middle of
        // the 37-high banner, at half the width.
        run("click " + width / 2 + " " + ((height - 72) / 2 + 56 + 4 + 18));
        until("the store", () -> screen() instanceof CosmeticsScreen);
    }

    /** The open store once it has ticked (its first tick takes the account) and shows the wallet and this week's lane. */
    static CosmeticsScreen loaded() {
        // One tick before polling, because until ticks only after a failed check and the store's
        // first tick is the one that takes the account.
        run("tick");
        until("the wallet and this week's lane", () -> {
            List<String> shown = drawn();
            // Product prices such as "450 Arkoins" also end with " Arkoins", so the loading text
            // must be absent too before the wallet counts as shown.
            return shown.stream().anyMatch(text -> text.endsWith(" Arkoins")) && !shown.contains("Loading Arkoins…")
                    && shown.stream().anyMatch(text -> text.startsWith("Resets "));
        });
        // Throws ClassCastException if another screen has replaced the store by now.
        return (CosmeticsScreen) screen();
    }

    /** The shown widgets whose label starts with {@code label}, in the order the screen added them. */
    static List<class_339> all(String label) {
        // A frame first: a tick may have rebuilt the screen, and its widgets take their places as it draws.
        game().frame();
        // Keeps class_339 entries with field_22764 set whose method_25369 text starts with label;
        // an empty label matches all of them, which wallet() relies on.
        return screen().method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().startsWith(label))
                .map(c -> (class_339) c).toList();
    }

    static class_339 widget(String label) {
        List<class_339> found = all(label);
        // fail throws, so an empty list never reaches getLast; with several matches the one added
        // last is returned.
        if (found.isEmpty()) fail("no widget '" + label + "' on " + run("screen") + ": " + drawn());
        return found.getLast();
    }

    static void click(String label) {
        click(widget(label));
    }

    static void click(class_339 widget) {
        // Clicks the centre: method_46426 plus half of method_25368, method_46427 plus half of
        // method_25364; a widget at (100, 40) sized 60 by 20 is clicked at (130, 50).
        run("click " + (widget.method_46426() + widget.method_25368() / 2) + " "
                + (widget.method_46427() + widget.method_25364() / 2));
        // A frame after the click so the caller reads the screen as redrawn.
        game().frame();
    }

    /** Every product card's "<name>, <kind>", shown or scrolled out of view. */
    static List<String> cards() {
        // No frame first and no field_22764 filter, so cards outside the view are listed too;
        // entries that are not widgets map to an empty label and drop out.
        return screen().method_25396().stream()
                .map(c -> c instanceof class_339 w ? w.method_25369().getString() : "")
                .filter(label -> label.endsWith(". Inspect"))
                .map(label -> label.substring(0, label.length() - ". Inspect".length())).toList();
    }

    /** Taps a product's card (its label is "<name>, <kind>. Inspect") and lets the drawer open. */
    static void inspect(String name) {
        // A frame first so the card's position is current before it is clicked.
        game().frame();
        class_339 card = (class_339) screen().method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.method_25369().getString().startsWith(name + ", "))
                .findFirst().orElseThrow(() -> new AssertionError("no card " + name + ": " + drawn()));
        // The top of the art, which every visible card shows inside the grid.
        run("click " + (card.method_46426() + 30) + " " + (card.method_46427() + 30));
        // The drawer slides in, so its contents are read only after settling.
        settle();
    }

    /** The player at the keyboard. */
    static UUID me() {
        // The game session's UUID, used to credit the backend and to build Player.me().
        return game().client.method_1548().method_44717();
    }

    /** The server the mod talks to: its bundled core API address, where the launcher started the backend. */
    static String origin() {
        return BadgeManager.apiBaseUrl();
    }

    /** The wallet pill: the header button without a label of its own (the balance is drawn over it). */
    static class_339 wallet() {
        // all("") returns every shown widget; orElseThrow fails the test when none has an empty
        // label.
        return all("").stream().filter(w -> w.method_25369().getString().isEmpty()).findFirst().orElseThrow();
    }

    /**
     * Someone else on the same server, signed in the way the mod signs in: a proof that their client joined the
     * server's challenge with the session service. {@code me()}'s name gives the player's own account on another device.
     */
    record Player(String name, UUID id) {
        static Player named(String name) {
            // nameUUIDFromBytes gives a name-based (type 3) UUID, so "Alex" maps to the same id on
            // every run.
            return new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }

        static Player me() {
            // Same id as the game, with method_1676 as the name: the player's own account seen as
            // another device.
            return new Player(game().client.method_1548().method_1676(), Store.me());
        }

        CapeSessions.Proof proof() {
            // The game's own account proves itself as the mod does, through PlayerProof.
            if (id.equals(Store.me())) return PlayerProof.capture(game().client, id)::forChallenge;
            OfflineSessionService sessions = (OfflineSessionService) game().client.method_73361().comp_837();
            // For others, each challenge's serverId first gets a joinServer call in the offline
            // session service, so the server's check finds a join for exactly that serverId before
            // the body naming the player is sent.
            return serverId -> {
                sessions.joinServer(id, "token-" + name, serverId);
                JsonObject body = new JsonObject();
                body.addProperty("uuid", id.toString());
                body.addProperty("username", name);
                return body.toString();
            };
        }

        /** Buys a product with the store's own client, as their store screen would. */
        CommerceView.Result buy(String product) throws Exception {
            // Each buy starts its own transport, store client and executor, so nothing from one
            // purchase carries into the next.
            CommerceSessionTransport transport = new CommerceSessionTransport(origin(), origin(), false);
            LiveCommerce store = new LiveCommerce(new LiveCommerce.Host() {
                public UUID account() {
                    return id;
                }

                // The account argument is not consulted: this host only ever serves this one
                // player.
                public CapeSessions.Proof proof(UUID account) {
                    return Player.this.proof();
                }

                public String username() {
                    return name;
                }
            }, new LiveCommerce.Transport() {
                public CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof, String path,
                        String body) throws InterruptedException {
                    return transport.request(account, proof, path, body);
                }

                public void reset() {
                    transport.reset();
                }
            }, Executors.newSingleThreadExecutor(), System::currentTimeMillis);
            try {
                // The purchase is sent only once the snapshot is READY, polled every 20 ms for at
                // most 20 s.
                store.refresh();
                long deadline = System.currentTimeMillis() + 20_000L;
                while (store.snapshot().state() != CommerceView.State.READY) {
                    if (System.currentTimeMillis() > deadline) fail(name + "'s store did not load");
                    Thread.sleep(20);
                }
                // A reply slower than 20 s throws TimeoutException through the throws clause.
                return store.purchase(product).toCompletableFuture().get(20, TimeUnit.SECONDS);
            } finally {
                // In finally, so the client closes after success, a refusal, a failure or a
                // timeout alike.
                store.close();
            }
        }

        /** A signed request of their client to the core API, e.g. PUT /v1/capes/equipped. */
        JsonObject send(String method, String path, String body) {
            CapeSessions sessions = new CapeSessions(origin(), CapeSessions.newHttpClient(), System::currentTimeMillis);
            try {
                var response = sessions.withSession(id, proof(), method, path, body);
                // Any status but 200 fails the test with the response body.
                assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
                return JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (java.io.IOException | InterruptedException e) {
                throw new IllegalStateException(method + " " + path, e);
            }
        }

        /** Their cosmetics as the core API reports them: "capes", "hats" or "shields". */
        JsonObject state(String kind) {
            // For "capes" this sends POST /v1/capes/state with {"uuid":"<id>"}.
            return send("POST", "/v1/" + kind + "/state", "{\"uuid\":\"" + id + "\"}");
        }
    }
}
