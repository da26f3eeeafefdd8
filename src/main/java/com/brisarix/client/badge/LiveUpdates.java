package com.brisarix.client.badge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_310;

/**
 * The backend's WebSocket of live events. Events are handed to the {@link Handler} on the client thread.
 */
public final class LiveUpdates implements AutoCloseable {
  /** How often a ping is sent on an open connection. */
  private static final long PING_INTERVAL_MILLIS = 40_000L;

  private static final long MIN_RETRY_MILLIS = 2_000L;
  private static final long MAX_RETRY_MILLIS = 60_000L;
  private static final long HEALTHY_MILLIS = 60_000L;

  /** A message longer than this aborts the connection. */
  private static final int MAX_MESSAGE_CHARS = 2_048;

  /** What the connection hands its events to. */
  public interface Handler {
    void onCape(UUID player, String capeId);

    void onPlayer(UUID player);

    /** The cape list changed to the given version. */
    void onCatalog(long version);

    /** Another player changed hat. A null {@code hatId} means they took it off. */
    default void onHat(UUID player, String hatId) {}

    /** The hat list changed. */
    default void onHatCatalog() {}
  }

  private final URI uri;
  private final HttpClient http;
  private final Handler handler;

  private volatile WebSocket socket;
  private volatile boolean connecting;
  private volatile long connectedAt;
  private volatile long nextAttempt;
  private volatile long nextPing;
  private volatile int failures;

  public LiveUpdates(String baseUrl, HttpClient http, Handler handler) {
    this.uri = baseUrl.isEmpty()
        ? null
        : URI.create(baseUrl.replaceFirst("^http", "ws") + "/v1/live");
    this.http = http;
    this.handler = handler;
  }

  /**
   * Called once a tick. Connects when wanted, keeps an open connection alive with pings, reconnects after a
   * backoff, and closes the connection when not wanted.
   */
  public void tick(boolean wanted) {
    if (uri == null) return;

    if (!wanted) {
      close();
      return;
    }

    long now = System.currentTimeMillis();
    WebSocket open = socket;
    if (open != null) {
      // Pings go out only while a socket is stored. The first one is sent PING_INTERVAL_MILLIS
      // after the connection opens.
      if (now >= nextPing) {
        nextPing = now + PING_INTERVAL_MILLIS;
        open.sendText("ping", true);
      }
      return;
    }
    // connecting keeps to a single handshake in flight, and nextAttempt holds off until the
    // backoff ends.
    if (connecting || now < nextAttempt) return;
    connect(now);
  }

  private void connect(long now) {
    // This is set before buildAsync so the next tick cannot start a second handshake.
    connecting = true;
    http.newWebSocketBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .buildAsync(uri, new Listener())
        .whenComplete(
            (opened, error) -> {
              // This callback may run off the client thread, which is why these fields are
              // volatile.
              connecting = false;
              if (error != null) {
                scheduleRetry();
              } else if (opened.isInputClosed()) {
                // Aborted before it could be stored; the retry is already scheduled.
              } else {
                socket = opened;
                connectedAt = System.currentTimeMillis();
                nextPing = connectedAt + PING_INTERVAL_MILLIS;
              }
            });
  }

  private void scheduleRetry() {
    socket = null;
    // A connection that held for a minute was healthy; only an instant death counts as flapping.
    if (connectedAt > 0 && System.currentTimeMillis() - connectedAt >= HEALTHY_MILLIS) {
      failures = 0;
    }
    connectedAt = 0;
    // The delays are 2, 4, 8, 16 and 32 s, then capped at 60 s, since 2000 << 5 = 64000. Up to 1 s
    // of jitter is added on top.
    long delay = Math.min(MAX_RETRY_MILLIS, MIN_RETRY_MILLIS << Math.min(failures, 5));
    failures++;
    nextAttempt = System.currentTimeMillis() + delay + ThreadLocalRandom.current().nextLong(1_000);
  }

  /** The live connection is up (false when absent or still reconnecting). */
  public boolean isOpen() {
    return socket != null;
  }

  @Override
  public void close() {
    // The socket is cleared before sendClose, so the resulting onClose no longer matches it and
    // schedules no retry.
    WebSocket open = socket;
    socket = null;
    if (open != null) open.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
  }

  private void dispatch(String text) {
    // The server's reply to a ping.
    if ("pong".equals(text)) return;
    try {
      JsonObject event = JsonParser.parseString(text).getAsJsonObject();
      String type = event.get("t").getAsString();
      switch (type) {
        case "cape" -> {
          // Fields are parsed before anything is queued, so a malformed event throws here and
          // posts nothing.
          UUID player = UUID.fromString(event.get("uuid").getAsString());
          JsonElement cape = event.get("capeId");
          String capeId = cape == null || cape.isJsonNull() ? null : cape.getAsString();
          // Handlers run on the client thread through execute, never on the socket thread.
          class_310.method_1551().execute(() -> handler.onCape(player, capeId));
        }
        case "player" -> {
          UUID player = UUID.fromString(event.get("uuid").getAsString());
          class_310.method_1551().execute(() -> handler.onPlayer(player));
        }
        case "hat" -> {
          UUID player = UUID.fromString(event.get("uuid").getAsString());
          JsonElement hat = event.get("hatId");
          String hatId = hat == null || hat.isJsonNull() ? null : hat.getAsString();
          class_310.method_1551().execute(() -> handler.onHat(player, hatId));
        }
        case "catalog" -> {
          long version = event.get("v").getAsLong();
          class_310.method_1551().execute(() -> handler.onCatalog(version));
        }
        case "hats" -> class_310.method_1551().execute(handler::onHatCatalog);
        default -> {
          // Unknown event types are ignored.
        }
      }
    } catch (RuntimeException e) {
      // Malformed events are logged and dropped.
      BrisarixClient.LOGGER.debug("Ignored a live update: {}", e.toString());
    }
  }

  private final class Listener implements WebSocket.Listener {
    private final StringBuilder partial = new StringBuilder();

    @Override
    public void onOpen(WebSocket webSocket) {
      // Messages are requested one at a time, so every onText must request the next one or
      // delivery stops.
      webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // The limit counts all fragments of one message together. Going past it discards the
      // fragments and aborts the socket.
      if (partial.length() + data.length() > MAX_MESSAGE_CHARS) {
        partial.setLength(0);
        // abort() delivers no onClose, so the retry is scheduled here.
        if (socket == webSocket || socket == null) scheduleRetry();
        webSocket.abort();
        return null;
      }
      partial.append(data);
      if (last) {
        String text = partial.toString();
        partial.setLength(0);
        dispatch(text);
      }
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Only the current socket schedules a retry; a replaced or closed-by-us socket does not.
      if (socket == webSocket) scheduleRetry();
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      // Also retries when no socket is stored, for example after close().
      if (socket == webSocket || socket == null) scheduleRetry();
    }
  }
}
