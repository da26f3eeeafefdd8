package com.brisarix.client.backend;

import static com.brisarix.client.backend.OnServer.account;
import static com.brisarix.client.backend.OnServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.remote.CapeBundle;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.ServerCapeProvider;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.preset.PresetCloud;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.OfflineSessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.backend.Backend;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The failures the mod's clients are built to survive, made by the backend replacement itself. */
class ServerErrorPathsTest {
    /**
     * Every field is set anew before each test, so no server or session carries over from one test
     * to the next.
     */
    Backend backend;
    String origin;
    class_310 client;
    UUID me;
    CapeSessions sessions;

    CapeAccess capeAccess;

    @BeforeEach
    void start() {
        // CapeManager's access is saved before anything runs, so stop can restore it even when the
        // test changes it.
        capeAccess = CapeManager.get().access();
        backend = Backend.start(0);
        origin = OnServer.origin(backend);
        client = OnServer.client("Unlucky");
        me = account(client);
        sessions = new CapeSessions(origin, CapeSessions.newHttpClient(), System::currentTimeMillis);
    }

    @AfterEach
    void stop() {
        backend.stop();
        CapeManager.get().setAccess(capeAccess);
        CapeManager.get().setRemoteCapes(List.of(), Map.of());
    }

    @Test
    void anUnreachableServerIsReportedNotGuessed(@TempDir Path config) throws Exception {
        // Stopping the server first leaves nothing listening at origin, so every request below
        // fails to connect.
        backend.stop();
        PresetCloud.Failure failure = assertThrows(PresetCloud.Failure.class,
                () -> PresetCloud.inConfigDir(origin, config).fetch("ABCDEFGHJ"));
        assertEquals(PresetCloud.UNREACHABLE, failure.getMessage());
        CapeSessions.StateResult state = sessions.ownerState(me, OnServer.proof(client));
        assertEquals(CapeSessions.StateResult.Kind.NO_SESSION, state.kind());
        // CapeSessions does not throw here: it reports that no session exists and that getting one
        // FAILED.
        assertEquals(CapeSessions.Failure.FAILED, state.sessionFailure());
    }

    @Test
    void aRejectedSessionIsReplacedByANewOne() throws Exception {
        OfflineSessionService sessionService = (OfflineSessionService) client.method_73361().comp_837();
        assertEquals(CapeSessions.StateResult.Kind.OWNER, sessions.ownerState(me, OnServer.proof(client)).kind());
        // The join count is taken after the first session exists, so only joins made after the
        // restart are counted.
        int joins = sessionService.joins().size();

        // The server restarts and forgets its sessions: the old token gets a 401, and the client signs in again.
        int port = backend.port();
        backend.stop();
        // The server restarts on the same port, so origin and the existing CapeSessions still
        // point at it.
        backend = Backend.start(port);
        assertEquals(CapeSessions.StateResult.Kind.OWNER, sessions.ownerState(me, OnServer.proof(client)).kind());
        // Exactly one more join: the token rejected with 401 led to a single new sign-in.
        assertEquals(joins + 1, sessionService.joins().size(), "one new proof was made");
    }

    @Test
    void aRateLimitSaysHowLongToWait() throws Exception {
        CapeSessions.EquipResult result;
        int writes = 0;
        // Writes are repeated until one is not SAVED. The limit of 50 ends the loop even if the
        // server never rate-limits.
        do {
            result = sessions.equip(me, OnServer.proof(client), null);
            writes++;
        } while (result.kind() == CapeSessions.EquipResult.Kind.SAVED && writes < 50);
        // writes includes the refused write, so ten SAVED writes followed by the refusal give 11.
        assertEquals(11, writes, "ten cape writes a minute are allowed");
        assertEquals(CapeSessions.EquipResult.Kind.NOT_APPLIED, result.kind());
        assertEquals(429, result.status());
        // orElse(0L) makes the check fail when the reply has no Retry-After value.
        assertTrue(result.retryAfter().orElse(0L) >= 1_000L, "the wait comes from Retry-After");
    }

    @Test
    void aBundleWhoseHashIsWrongIsNotUsedButFetchedAgain() throws Exception {
        // The catalogue is read with a plain HttpClient, not through the mod, to get the hash the
        // server publishes for frost_line.
        HttpResponse<String> catalog = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(origin + "/v1/capes/catalog")).build(), HttpResponse.BodyHandlers.ofString());
        String sha = null;
        for (JsonElement cape : JsonParser.parseString(catalog.body()).getAsJsonObject().getAsJsonArray("capes")) {
            if (cape.getAsJsonObject().get("id").getAsString().equals("frost_line")) {
                sha = cape.getAsJsonObject().get("sha256").getAsString();
            }
        }
        // A cached bundle that no longer matches the catalogue's SHA-256.
        Path cached = FabricLoader.getInstance().getGameDir().resolve("brisarix-cache/capes/frost_line-1-" + sha + ".bundle");
        Files.createDirectories(cached.getParent());
        Files.writeString(cached, "{\"format\":1,\"id\":\"frost_line\",\"version\":1,\"manifest\":\"{}\",\"files\":{}}");

        CapesModule module = new CapesModule(CapeManager.get().registry());
        CapeService capes = new CapeService(origin, false, module, new ServerCapeProvider(module::getSelectedCapeId));
        // want asks for frost_line, so ticking makes CapeService load it.
        capes.want("frost_line");
        // A final copy of sha, so the lambda below can use it.
        String expected = sha;
        try {
            // The wait ends only when the cape is registered and the cached file now has the
            // catalogue's hash, which means the bad file was replaced, not used.
            until(client, "a verified bundle", () -> CapeManager.get().registry().contains("frost_line")
                    && expected.equals(sha256(cached)), () -> capes.tick(client));
        } finally {
            capes.close();
        }
    }

    static String sha256(Path file) {
        try {
            // A missing or unreadable file gives "", which never equals the expected hash, so
            // until keeps waiting instead of throwing.
            return Files.isRegularFile(file) ? CapeBundle.sha256(Files.readAllBytes(file)) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
