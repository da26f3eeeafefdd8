package com.brisarix.client.updater;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/**
 * The update decision rules. Absolutely no IO: given a manifest and a snapshot
 * of this instance, say what to do. Keeping it pure means every rule is testable
 * without a server, a filesystem, or a loader.
 */
public final class Policy {

  private Policy() {}

  /** Tolerated forward clock skew. A manifest claiming to be issued further ahead than this is on a broken clock or a lie. */
  static final Duration CLOCK_SKEW = Duration.ofDays(1);

  /** The jar's filename, and with it the only path a download can point at. */
  static final String JAR_NAME = "client.jar";

  /** What this particular install looks like right now. */
  public record Context(
      String modId,
      String channel,
      Version current, // the version currently on disk
      String minecraftVersion,
      Version loaderVersion,
      int javaVersion,
      String baseUrl, // where releases may be fetched from
      /** anti-replay high-water mark */
      long lastSequence,
      /** exact versions that failed on this install before, so they are skipped */
      Set<String> badVersions,
      Instant now,
      String installId) {}

  public enum Action { NONE, PAUSE, INSTALL, REJECT }

  public record Decision(Action action, String reason) {
    static Decision of(Action a, String reason) {
      return new Decision(a, reason);
    }
  }

  public static Decision decide(Manifest m, Context c) {
    if (!m.modId().equals(c.modId())) {
      return Decision.of(Action.REJECT, "manifest is for mod " + m.modId());
    }
    if (!m.channel().equals(c.channel())) {
      return Decision.of(Action.REJECT, "manifest is for channel " + m.channel());
    }
    // An equal sequence is accepted, so fetching the same manifest again is not treated as a
    // replay.
    if (m.sequence() < c.lastSequence()) {
      return Decision.of(Action.REJECT,
          "replayed manifest (sequence " + m.sequence() + " < " + c.lastSequence() + ")");
    }
    if (c.now().isAfter(m.expiresAt())) {
      return Decision.of(Action.REJECT, "manifest expired at " + m.expiresAt());
    }
    if (m.issuedAt().isAfter(c.now().plus(CLOCK_SKEW))) {
      return Decision.of(Action.REJECT, "manifest issued in the future");
    }
    if (!m.updatesEnabled()) {
      return Decision.of(Action.PAUSE, "updates paused by the owner");
    }

    Version v = Version.parse(m.version());
    int cmp = v.compareTo(c.current());
    if (cmp == 0) {
      return Decision.of(Action.NONE, "up to date (" + v + ")");
    }
    // A downgrade that the manifest allows continues through the same compatibility, URL and
    // rollout checks as an upgrade.
    if (cmp < 0 && !m.allowDowngrade()) {
      return Decision.of(Action.REJECT, "unauthorised downgrade to " + v);
    }

    // The entries are compared to v.toString(), so they must be stored in that exact form.
    if (c.badVersions().contains(v.toString())) {
      return Decision.of(Action.NONE, v + " failed here before; skipping");
    }
    if (!sameLine(m.minecraftVersion(), c.minecraftVersion())) {
      return Decision.of(Action.NONE, v + " needs Minecraft " + m.minecraftVersion());
    }
    if (Version.parse(m.fabricLoaderMinimum()).compareTo(c.loaderVersion()) > 0) {
      return Decision.of(Action.NONE, v + " needs Fabric Loader " + m.fabricLoaderMinimum());
    }
    if (m.javaMinimum() > c.javaVersion()) {
      return Decision.of(Action.NONE, v + " needs Java " + m.javaMinimum());
    }
    if (!downloadAllowed(m.downloadUrl(), c.baseUrl(), m.channel(), v)) {
      return Decision.of(Action.REJECT, "download URL not allowed: " + m.downloadUrl());
    }

    int bucket = bucket(c.installId(), m.channel(), v.toString());
    // Buckets run 0..99, so a rollout of 0 reaches no install and a rollout of 100 reaches every
    // install.
    if (bucket >= m.rolloutPercent()) {
      return Decision.of(Action.NONE,
          v + " is rolling out to " + m.rolloutPercent() + "%; this install is in bucket " + bucket);
    }
    return Decision.of(Action.INSTALL, (cmp < 0 ? "authorised rollback to " : "update to ") + v);
  }

  /**
   * Rollout bucket, 0..99, from a hash of install, channel and version. For one
   * version an install always lands in the same bucket, so raising a rollout
   * percentage only adds installs.
   */
  static int bucket(String installId, String channel, String version) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256")
          .digest((installId + "/" + channel + "/" + version).getBytes(StandardCharsets.UTF_8));
      // The four leading digest bytes are widened into a long, so n is unsigned, 0..2^32-1, and n
      // % 100 is never negative. For example, bytes 00 00 01 2C give 300, which lands in bucket 0.
      long n = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16)
          | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
      return (int) (n % 100);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // every Java has SHA-256
    }
  }

  /** A manifest may only point downloads at this server's one fixed path. */
  static boolean downloadAllowed(String url, String baseUrl, String channel, Version v) {
    if (!secureBase(baseUrl)) {
      return false;
    }
    if (!url.equals(baseUrl + "/" + channel + "/releases/" + v + "/" + JAR_NAME)) {
      return false;
    }
    try {
      URI u = new URI(url);
      // A version or channel carrying '?', '#' or '@' could still satisfy the string match, so the
      // joined URL is parsed again here.
      return u.getRawQuery() == null && u.getRawFragment() == null && u.getRawUserInfo() == null;
    } catch (Exception e) {
      return false;
    }
  }

  /** https, or loopback http for local release testing. Nothing else, ever. */
  public static boolean secureBase(String baseUrl) {
    if (baseUrl == null || baseUrl.isEmpty() || baseUrl.endsWith("/")) {
      return false;
    }
    try {
      URI u = new URI(baseUrl);
      if (u.getRawQuery() != null || u.getRawFragment() != null || u.getRawUserInfo() != null || u.getHost() == null) {
        return false;
      }
      if ("https".equals(u.getScheme())) {
        return true;
      }
      return "http".equals(u.getScheme())
          && (u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost"));
    } catch (Exception e) {
      return false;
    }
  }

  /** Whether two dotted versions share the same major.minor line. */
  static boolean sameLine(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    // The strings are compared component by component, so "1.20" and "1.20.4" share a line. A
    // version with only one component never matches.
    return x.length >= 2 && y.length >= 2 && x[0].equals(y[0]) && x[1].equals(y[1]);
  }
}
