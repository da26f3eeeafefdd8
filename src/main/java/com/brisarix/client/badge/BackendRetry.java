package com.brisarix.client.badge;

import java.net.http.HttpResponse;
import java.util.OptionalLong;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/** Retry timing shared by the backend's clients. */
public final class BackendRetry {
  /** Never accept a server instruction to wait longer than this. */
  public static final long MAX_RETRY_AFTER_MILLIS = 10 * 60_000L;

  private static final long MIN_RETRY_AFTER_MILLIS = 1_000L;
  /**
   * At most nine digits, so multiplying by 1000 cannot overflow a long. Negative numbers and the
   * HTTP-date form do not match.
   */
  private static final Pattern SECONDS = Pattern.compile("\\d{1,9}");

  private BackendRetry() {}

  public static OptionalLong retryAfterMillis(HttpResponse<?> response) {
    return response == null
        ? OptionalLong.empty()
        : retryAfterMillis(response.headers().firstValue("Retry-After").orElse(null));
  }

  /** Accepts only the delta-seconds form, clamped between the minimum and maximum wait. */
  public static OptionalLong retryAfterMillis(String header) {
    if (header == null || !SECONDS.matcher(header.trim()).matches()) {
      return OptionalLong.empty();
    }
    long millis = Long.parseLong(header.trim()) * 1_000L;
    // For example, "0" becomes 1000 ms and "900" becomes 600000 ms.
    return OptionalLong.of(Math.max(MIN_RETRY_AFTER_MILLIS, Math.min(MAX_RETRY_AFTER_MILLIS, millis)));
  }

  /** Exponential backoff plus up to a tenth of jitter, never shorter than the server's Retry-After. */
  public static long backoffMillis(int failures, long base, long max, OptionalLong retryAfter) {
    // The first failure uses base unchanged. With failures 3 and base 1000, the wait is 4000 ms
    // before the cap is applied.
    int doublings = Math.max(0, Math.min(failures - 1, 20));
    long delay = Math.min(max, base << Math.min(doublings, 30));
    // nextLong needs a positive bound, hence at least 1. Jitter is added after the cap, so the
    // result can exceed max by a tenth.
    delay += ThreadLocalRandom.current().nextLong(Math.max(1, delay / 10));
    return Math.max(delay, retryAfter.orElse(0));
  }
}
