/*
 * Tests StrictJson, the parser every backend reply goes through, and BoundedBody, the capped body
 * handler. Every malformed or mistyped input must fail with IllegalArgumentException, so callers
 * need to catch only that. BoundedBody is driven by hand through feed, which plays the part of a
 * response stream chunk by chunk.
 */
package com.brisarix.client.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import org.junit.jupiter.api.Test;

/** The strict parser and the bounded body handler that every backend reply goes through. */
class StrictJsonTest {
  @Test
  void everyFailureIsAnIllegalArgumentException() {
    // Covers null, empty, non-object top levels, truncation, trailing content, single quotes,
    // unquoted names, NaN, comments, duplicate keys (nested ones too) and nesting 102 levels deep.
    for (String bad : new String[] {
        null, "", "[]", "\"text\"", "{", "{\"a\":1} {}", "{\"a\":1}x", "{'a':1}", "{a:1}",
        "{\"a\":NaN}", "{\"a\":1 /* note */}", "{\"a\":1,\"a\":2}", "{\"o\":{\"b\":1,\"b\":1}}",
        "{\"a\":[" + "[".repeat(100) + "]".repeat(100) + "]}"}) {
      assertThrows(IllegalArgumentException.class, () -> StrictJson.object(bad), String.valueOf(bad));
    }
    // A valid object holding one value of each shape that the typed getters below are checked
    // against.
    JsonObject o = StrictJson.object(
        "{\"s\":\"x\",\"n\":12,\"f\":1.5,\"e\":1e3,\"z\":1.0,\"big\":9223372036854775808,\"b\":true,\"nil\":null}");
    assertEquals("x", StrictJson.string(o, "s"));
    assertEquals(12L, StrictJson.wholeNumber(o, "n"));
    assertEquals(true, StrictJson.bool(o, "b"));
    // wholeNumber accepts only integral text within long range. It rejects 1.5, 1e3, 1.0, and
    // 9223372036854775808, which is one past Long.MAX_VALUE, as well as strings, null and absent
    // keys.
    for (String name : new String[] {"f", "e", "z", "big", "s", "nil", "missing"}) {
      assertThrows(IllegalArgumentException.class, () -> StrictJson.wholeNumber(o, name), name);
    }
    for (String name : new String[] {"n", "b", "nil", "missing"}) {
      assertThrows(IllegalArgumentException.class, () -> StrictJson.string(o, name), name);
    }
    for (String name : new String[] {"s", "n", "nil", "missing"}) {
      assertThrows(IllegalArgumentException.class, () -> StrictJson.bool(o, name), name);
    }
    // Numbers keep the text that was sent.
    assertEquals("1.0", o.get("z").getAsString());
  }

  @Test
  void boundedBodyStopsPastItsCap() throws Exception {
    // 4 + 4 bytes reaches the cap of 8 exactly. It completes without cancelling, so the cap is
    // inclusive.
    Fed exact = feed(8, "1234", "5678");
    assertEquals("12345678", exact.body.get());
    assertEquals(false, exact.cancelled[0]);

    // 4 + 5 = 9 bytes passes the cap on the second chunk. The body fails with an IOException
    // cause, and the third chunk, sent after the cancel, must not change that.
    Fed over = feed(8, "1234", "56789", "more");
    ExecutionException failure = assertThrows(ExecutionException.class, over.body::get);
    assertEquals(IOException.class, failure.getCause().getClass());
    // The stream is cancelled at the chunk that passes the cap.
    assertEquals(true, over.cancelled[0]);

    assertEquals("h\u00e9", feed(8, "h\u00e9").body.get());
  }

  /**
   * The body future together with a flag that the subscription's cancel sets.
   */
  private record Fed(CompletableFuture<String> body, boolean[] cancelled) {}

  /**
   * apply(null) passes no response info, so this path of BoundedBody must not read it. request is
   * a no-op because chunks are pushed directly, and onComplete is skipped once cancelled, as a
   * real stream stops after a cancel.
   */
  private static Fed feed(int cap, String... chunks) {
    HttpResponse.BodySubscriber<String> subscriber = BoundedBody.ofString(cap).apply(null);
    boolean[] cancelled = {false};
    subscriber.onSubscribe(new Flow.Subscription() {
      @Override public void request(long n) {}
      @Override public void cancel() { cancelled[0] = true; }
    });
    for (String chunk : chunks) {
      subscriber.onNext(List.of(ByteBuffer.wrap(chunk.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }
    if (!cancelled[0]) subscriber.onComplete();
    return new Fed(subscriber.getBody().toCompletableFuture(), cancelled);
  }
}
