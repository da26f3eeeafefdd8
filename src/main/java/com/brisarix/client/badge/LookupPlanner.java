package com.brisarix.client.badge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

/**
 * Decides when the next lookup is sent, and whether it asks after everybody present or only the players that
 * are due.
 */
final class LookupPlanner {
  /** Spacing between two lookups, unless one is urgent. */
  static final long MIN_SPACING_MILLIS = 30_000L;

  /** How often the whole roster is re-asked while the live connection is open. */
  static final long FULL_LIVE_MILLIS = 5 * 60_000L;

  /** How often the whole roster is re-asked when the live connection is down. */
  static final long FULL_OFFLINE_MILLIS = 60_000L;

  /** Someone who just joined is asked this much later, so joins close together share a lookup. */
  static final long JOIN_BATCH_MILLIS = 1_000L;

  /** A newly joined player is asked again once after this. */
  static final long RECHECK_MILLIS = 20_000L;

  /** An entry is renewed this long before it expires. */
  static final long RENEW_AHEAD_MILLIS = 45_000L;

  /** The expiry reported for a durable answer, which never needs renewing. */
  static final long NO_EXPIRY = Long.MAX_VALUE;

  /** The most uuids one request carries. */
  private static final int MAX_UUIDS = 100;

  private Set<UUID> present = Set.of();
  private final Map<UUID, Long> due = new HashMap<>();
  private final Map<UUID, Long> recheck = new HashMap<>();
  private final Set<UUID> rechecked = new HashSet<>();
  private long nextFull;
  /**
   * Starts at half of Long.MIN_VALUE, so adding MIN_SPACING_MILLIS cannot overflow and the first
   * lookup is never held back by spacing.
   */
  private long lastSent = Long.MIN_VALUE / 2;
  private boolean urgent;

  /** Forgets everything and asks from scratch with the next lookup. */
  void reset(long now) {
    present = Set.of();
    due.clear();
    recheck.clear();
    rechecked.clear();
    nextFull = now;
    urgent = true;
  }

  /**
   * Records who is online, queues anyone new after {@link #JOIN_BATCH_MILLIS}, and forgets players who left.
   */
  void players(Collection<UUID> players, long now) {
    Set<UUID> current = Set.copyOf(players);
    // With no roster yet, such as on the first call or after a reset, nobody counts as a joiner;
    // the pending full lookup covers them.
    if (!present.isEmpty()) {
      for (UUID uuid : current) {
        // putIfAbsent keeps an earlier due time, for example one set by changed().
        if (!present.contains(uuid)) due.putIfAbsent(uuid, now + JOIN_BATCH_MILLIS);
      }
    }
    for (UUID gone : present) {
      if (!current.contains(gone)) {
        due.remove(gone);
        recheck.remove(gone);
        rechecked.remove(gone);
      }
    }
    present = current;
  }

  /** Queues one player for the next lookup and lets it skip the spacing. */
  void changed(UUID player, long now) {
    // put overwrites a later join time with now.
    due.put(player, now);
    urgent = true;
  }

  /**
   * The uuids for the next request, or empty when nothing should go out yet.
   *
   * <p>{@code expiryOf} reports when a cached answer goes stale, {@link #NO_EXPIRY} for a durable one. A full
   * lookup asks after everyone present; otherwise due players, rechecks whose answer is durable, and entries
   * close to expiry are asked after.
   */
  List<UUID> next(
      long now, boolean liveOpen, UUID self, java.util.function.ToLongFunction<UUID> expiryOf) {
    // nextFull starts at 0, so the first call is full. A full lookup skips the due scan but still
    // respects spacing unless urgent.
    boolean full = now >= nextFull;
    Set<UUID> pick = new LinkedHashSet<>();
    Set<UUID> joiners = new HashSet<>();
    if (!full) {
      due.forEach(
          (uuid, at) -> {
            if (now >= at) {
              pick.add(uuid);
              // Only a player not yet rechecked is in line for a follow-up.
              if (!rechecked.contains(uuid)) joiners.add(uuid);
            }
          });
      recheck.forEach(
          (uuid, at) -> {
            // A recheck is asked only while the answer is durable; a non-durable entry is renewed
            // by the expiry scan below instead.
            if (now >= at && expiryOf.applyAsLong(uuid) == NO_EXPIRY) pick.add(uuid);
          });
      for (UUID uuid : present) {
        if (uuid.equals(self)) continue;
        long expiry = expiryOf.applyAsLong(uuid);
        // For example, an expiry at 100000 is renewed from now 55000 onward.
        if (expiry != NO_EXPIRY && expiry - RENEW_AHEAD_MILLIS <= now) pick.add(uuid);
      }
      if (pick.isEmpty()) return List.of();
    }
    // Entries held back by spacing stay queued in due and recheck.
    if (!urgent && now < lastSent + MIN_SPACING_MILLIS) return List.of();

    urgent = false;
    lastSent = now;
    if (full) {
      nextFull = now + (liveOpen ? FULL_LIVE_MILLIS : FULL_OFFLINE_MILLIS);
      // rechecked is kept, so a player never gets a second follow-up within one stay.
      due.clear();
      recheck.clear();
      // The roster when it is known, the local player otherwise.
      List<UUID> everyone = new ArrayList<>(present);
      // With no roster and a null self this returns an empty list, even though nextFull and
      // lastSent have already advanced.
      if (everyone.isEmpty() && self != null) everyone.add(self);
      // Capped at the size one request carries.
      return everyone.size() > MAX_UUIDS ? List.copyOf(everyone.subList(0, MAX_UUIDS)) : everyone;
    }

    List<UUID> chosen = new ArrayList<>(pick);
    // Players past the first MAX_UUIDS in pick order stay in due or recheck for a later lookup.
    if (chosen.size() > MAX_UUIDS) chosen = chosen.subList(0, MAX_UUIDS);
    for (UUID uuid : chosen) {
      due.remove(uuid);
      // A recheck happens only once; only a first-time joiner is scheduled for one.
      if (recheck.remove(uuid) != null) continue;
      // rechecked.add returns false for a repeat, so there is one follow-up per stay; it is
      // cleared when the player leaves or on reset.
      if (joiners.contains(uuid) && rechecked.add(uuid)) {
        recheck.put(uuid, now + RECHECK_MILLIS);
      }
    }
    return List.copyOf(chosen);
  }
}
