package com.brisarix.client.backend;

import static org.junit.jupiter.api.Assertions.fail;

import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.LiveCommerce;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import host.backend.Backend;
import net.minecraft.class_1041;
import net.minecraft.class_310;

/** What the tests share: a signed-in stand-in client, the mod's clients pointed at a server, and waiting. */
final class OnServer {
    private OnServer() {
    }

    /** The stand-in client for an offline account, owned by the calling thread; the session service the server asks. */
    static class_310 client(String name) {
        return new class_310(new class_1041(1L, 854, 480, 1), name);
    }

    static UUID account(class_310 client) {
        // The account is the UUID of the client's session profile, the same UUID the proof and the
        // server's records use.
        return client.method_1548().method_44717();
    }

    static String origin(Backend backend) {
        // The server is always reached on the loopback address, at the port it reported.
        return "http://127.0.0.1:" + backend.port();
    }

    /** The player's proof, as the mod makes it for every signed request. */
    static CapeSessions.Proof proof(class_310 client) {
        // The method reference makes the captured PlayerProof into a CapeSessions.Proof: each
        // server challenge is passed to forChallenge.
        return PlayerProof.capture(client, account(client))::forChallenge;
    }

    /**
     * The core API's origin is a bundled setting read once (the build's 127.0.0.1:8787); tests run their server on
     * a free port and set the value the mod read, so parallel builds never fight over one port. Returns the old value.
     */
    static Object pointCoreApiAt(Object origin) throws ReflectiveOperationException {
        return swap(BadgeManager.class, "apiBaseUrl", origin);
    }

    /** Sets a static field of the mod and returns what it held, so a test can put it back. */
    static Object swap(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared by the owner class itself. get(null) and
        // set(null, ...) work only on static fields; an instance field throws
        // NullPointerException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** The store's client as the store screen builds it (CommerceRuntime), against {@code origin}. */
    static LiveCommerce store(class_310 client, String origin) {
        // The same origin is given for both addresses the transport takes.
        CommerceSessionTransport transport = new CommerceSessionTransport(origin, origin, false);
        LiveCommerce.Host host = new LiveCommerce.Host() {
            public UUID account() {
                return OnServer.account(client);
            }

            public CapeSessions.Proof proof(UUID account) {
                // The proof is built for the account the store passes in, not always for the
                // client's own account.
                return PlayerProof.capture(client, account)::forChallenge;
            }

            public String username() {
                return client.method_1548().method_1676();
            }
        };
        // The Transport adapter only forwards calls to the one CommerceSessionTransport, so reset
        // clears the state that later requests use. Each store gets its own single-thread
        // executor.
        return new LiveCommerce(host, new LiveCommerce.Transport() {
            public CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof, String path, String body)
                    throws InterruptedException {
                return transport.request(account, proof, path, body);
            }

            public void reset() {
                transport.reset();
            }
        }, Executors.newSingleThreadExecutor(), System::currentTimeMillis);
    }

    /** Reads the store until it is READY, as the screen does on open. */
    static CommerceView.Snapshot ready(class_310 client, LiveCommerce store) {
        // refresh starts the load, and the store works on its own executor, so the tick does
        // nothing; until still runs the client's queued tasks each round.
        store.refresh();
        until(client, "the store to load", () -> store.snapshot().state() == CommerceView.State.READY, () -> { });
        return store.snapshot();
    }

    /** Ticks and runs the client's queued tasks until {@code done}, for at most 20 s. */
    static void until(class_310 client, String what, BooleanSupplier done, Runnable tick) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            // The check follows the tick and the queued tasks, so it sees what this round did. The
            // deadline is checked only after a failed check, so success in the last round still
            // passes; fail throws, which ends the loop.
            tick.run();
            client.runTasks();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                // The 20 ms pause keeps the loop from spinning while replies are on their way.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before fail, so callers can still see the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
