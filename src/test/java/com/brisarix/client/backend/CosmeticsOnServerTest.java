package com.brisarix.client.backend;

import static com.brisarix.client.backend.OnServer.account;
import static com.brisarix.client.backend.OnServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.LiveUpdates;
import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.ServerCapeProvider;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.LiveCommerce;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import host.backend.Backend;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Badges and capes through the mod's badge and cape clients, against the backend replacement. */
class CosmeticsOnServerTest {
    // Offline-account uuids the server's badges.json lists.
    static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    static final UUID PLAYER = UUID.fromString("a01e3843-e521-3998-958a-f459800e4d11");

    /**
     * Static fields shared by both tests; they live from start to stop.
     */
    static Backend backend;
    static String origin;
    static Object coreApi;
    static Object capeListener;
    static CapeAccess capeAccess;

    @BeforeAll
    static void start() throws ReflectiveOperationException {
        // Port 0 lets the server pick a free port; origin is built from the port it actually
        // bound.
        backend = Backend.start(0);
        origin = OnServer.origin(backend);
        // The old API origin and cape listener are kept so stop can restore them for later tests
        // in this JVM.
        coreApi = OnServer.pointCoreApiAt(origin);
        // The listener is cleared for the badge test. The cape test later installs its own
        // listener, which stop replaces with the saved one.
        capeListener = OnServer.swap(BadgeManager.class, "capeListener", null);
        capeAccess = CapeManager.get().access();
    }

    @AfterAll
    static void stop() throws ReflectiveOperationException {
        backend.stop();
        OnServer.pointCoreApiAt(coreApi);
        OnServer.swap(BadgeManager.class, "capeListener", capeListener);
        CapeManager.get().setAccess(capeAccess);
        // Clears the remote capes the cape test leaves in the shared CapeManager.
        CapeManager.get().setRemoteCapes(List.of(), Map.of());
    }

    /** A multiplayer world whose tab list holds these players. */
    static void joinWith(class_310 client, UUID... players) {
        // A fresh network handler replaces any earlier one, so the tab list holds only the players
        // given here, each under the name "p".
        class_634 network = new class_634(new class_2535());
        for (UUID player : players) network.addPlayerListEntry(new class_640(new GameProfile(player, "p")));
        client.networkHandler = network;
    }

    @Test
    void badgesNextToNamesComeFromTheLookup() {
        class_310 client = OnServer.client("Tester");
        joinWith(client, STEVE, PLAYER, account(client));
        BadgeManager badges = new BadgeManager();
        try {
            // Each round ticks the BadgeManager until the lookup for STEVE has landed in its
            // cache.
            until(client, "a badge lookup", () -> badges.getCached(STEVE) != null, () -> badges.tick(client));
            assertEquals("creator", badges.getCached(STEVE).badgeId());
            assertEquals("kingdomsmp", badges.getCached(PLAYER).badgeId());
            // The test account is in the tab list, so it was looked up, but the server holds no
            // badge for it.
            assertNull(badges.getCached(account(client)), "an account that never announced itself has no badge");
        } finally {
            badges.close();
        }
    }

    @Test
    void aCapeEquippedIsSavedAndShownToTheOwnerAndToOthers() throws Exception {
        class_310 client = OnServer.client("Wearer");
        UUID me = account(client);
        // Ownership comes from a purchase: credited, then bought through the store's client.
        backend.credit(me, 1_000);
        LiveCommerce store = OnServer.store(client, origin);
        // The store has to reach READY before purchase is called.
        OnServer.ready(client, store);
        // The purchase future is waited on for up to 20 seconds; on timeout, get throws
        // TimeoutException and the test fails.
        assertEquals(CommerceView.Result.PURCHASED, store.purchase("ember_veil").toCompletableFuture().get(20, TimeUnit.SECONDS));
        store.close();

        // Another client listening on /v1/live.
        Map<UUID, String> heard = new ConcurrentHashMap<>();
        // The handler records only cape events; a later event for the same player overwrites the
        // earlier one.
        LiveUpdates live = new LiveUpdates(origin, CapeSessions.newHttpClient(), new LiveUpdates.Handler() {
            public void onCape(UUID player, String capeId) {
                heard.put(player, capeId);
            }

            public void onPlayer(UUID player) {
            }

            public void onCatalog(long version) {
            }
        });
        // The socket has to be open before the cape is equipped, or the broadcast could go out
        // before this listener is connected.
        until(client, "the live socket", live::isOpen, () -> live.tick(true));

        CapesModule module = new CapesModule(CapeManager.get().registry());
        CapeService capes = new CapeService(origin, false, module, new ServerCapeProvider(module::getSelectedCapeId));
        try {
            // Ticks CapeService until the purchased cape shows up as usable in CapeManager, and
            // only then selects it.
            until(client, "the owned capes", () -> CapeManager.get().canUse("ember_veil"), () -> capes.tick(client));
            module.setSelectedCapeId("ember_veil");
            // A selection takes effect only through ticks. Seeing it on /v1/live shows the server
            // saved and broadcast it.
            until(client, "the cape on /v1/live", () -> "ember_veil".equals(heard.get(me)), () -> capes.tick(client));
        } finally {
            capes.close();
            live.close();
        }

        CapeSessions own = new CapeSessions(origin, CapeSessions.newHttpClient(), System::currentTimeMillis);
        // A separate CapeSessions instance reads the owner's state from the server, so this checks
        // what the server stored, not state held on the client.
        assertEquals("ember_veil", own.ownerState(me, OnServer.proof(client)).state().equipped());

        // A player who looks this one up later sees the cape too.
        Map<UUID, String> resolved = new ConcurrentHashMap<>();
        // Because wantsResolve returns true, the badge lookup also asks for equipped capes, and
        // onResolved collects them.
        BadgeManager.setCapeListener(new BadgeManager.CapeListener() {
            public boolean wantsResolve() {
                return true;
            }

            public void onResolved(List<UUID> requested, Map<UUID, String> equipped, long catalog) {
                resolved.putAll(equipped);
            }

            public void onLiveCape(UUID uuid, String capeId) {
            }

            public void onLiveCatalog(long catalog) {
            }
        });
        // The tab list now holds only this account, so the lookup is for the wearer alone.
        joinWith(client, me);
        BadgeManager badges = new BadgeManager();
        try {
            until(client, "a lookup with the cape", () -> "ember_veil".equals(resolved.get(me)), () -> badges.tick(client));
        } finally {
            badges.close();
        }
    }
}
