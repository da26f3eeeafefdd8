/*
 * Holds one player's badge and when it lapses.
 */
package com.brisarix.client.badge;

import java.util.UUID;

/** A single badge. */
public record BadgeRecord(
    UUID uuid,
    String badgeId,
    String label,
    int argb,
    boolean persistent,
    long expiresAtMillis) {
  /**
   * Persistent badges never expire, and others count as expired from expiresAtMillis itself
   * onward.
   */
  public boolean isExpired(long now) {
    return !persistent && now >= expiresAtMillis;
  }
}
