/*
 * Wraps an HttpResponse body handler so the body is collected into memory and decoded as UTF-8,
 * with the body failing with an IOException as soon as the received bytes would exceed a fixed
 * cap. Each response gets a fresh Capped subscriber. It requests everything at once, appends each
 * buffer to its own byte stream and completes the body future once, either with the decoded text
 * or with the first error.
 */
package com.brisarix.client.badge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/** Response bodies read as UTF-8 text, up to a byte cap. */
public final class BoundedBody {
  private BoundedBody() {}

  /**
   * A handler whose body fails with an IOException once more than {@code maxBytes} have arrived. The cap is
   * enforced on the bytes as they are read; a Content-Length header is never trusted.
   */
  public static HttpResponse.BodyHandler<String> ofString(int maxBytes) {
    // A cap of zero is allowed: an empty body then yields "", and any non-empty buffer fails.
    if (maxBytes < 0) throw new IllegalArgumentException("negative cap");
    // A new subscriber per response, since each one holds its own buffer and future.
    return info -> new Capped(maxBytes);
  }

  private static final class Capped implements HttpResponse.BodySubscriber<String> {
    private final int maxBytes;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CompletableFuture<String> body = new CompletableFuture<>();
    private Flow.Subscription subscription;

    Capped(int maxBytes) {
      this.maxBytes = maxBytes;
    }

    @Override
    public CompletionStage<String> getBody() {
      return body;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
      this.subscription = subscription;
      // Unbounded demand; the cap, not back-pressure, is what limits memory.
      subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> buffers) {
      // Anything still arriving after the cap was passed is dropped.
      if (body.isDone()) return;
      for (ByteBuffer buffer : buffers) {
        // Compared before copying, so at most maxBytes are ever held.
        if (buffer.remaining() > maxBytes - bytes.size()) {
          // Cancelling stops further delivery, and body is completed so later onNext and
          // onComplete calls change nothing.
          subscription.cancel();
          body.completeExceptionally(new IOException("response body is larger than " + maxBytes + " bytes"));
          return;
        }
        byte[] chunk = new byte[buffer.remaining()];
        buffer.get(chunk);
        bytes.write(chunk, 0, chunk.length);
      }
    }

    @Override
    public void onError(Throwable error) {
      body.completeExceptionally(error);
    }

    @Override
    public void onComplete() {
      // Malformed sequences become U+FFFD, as with the JDK's own string handler.
      body.complete(bytes.toString(StandardCharsets.UTF_8));
    }
  }
}
