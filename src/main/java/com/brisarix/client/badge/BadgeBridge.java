package com.brisarix.client.badge;

import com.brisarix.client.core.Brisarix;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/** Adds a badge glyph in front of player names. */
public final class BadgeBridge {
  /** The font holding the badge glyphs. */
  private static final class_11719.class_11721 BADGE_FONT =
      new class_11719.class_11721(class_2960.method_60655("brisarix-client", "badges"));

  /**
   * Private Use Area characters that only show as badges when drawn in BADGE_FONT.
   */
  private static final String CLIENT_GLYPH = "\uE000";
  private static final String CONTENT_CREATOR_GLYPH = "\uE001";
  private static final String DONATOR_GLYPH = "\uE002";
  private static final String KINGDOMSMP_PROTAGONIST_GLYPH = "\uE003";

  /**
   * Stays null until setManager is called, and decorate leaves every name unchanged until then.
   */
  private static BadgeManager manager;

  private BadgeBridge() {}

  public static void setManager(BadgeManager newManager) {
    manager = newManager;
  }

  /**
   * Puts the player's cached badge in front of their name. Returns the name unchanged when badges are off or the
   * player has none.
   */
  public static class_2561 decorate(UUID uuid, class_2561 name) {
    if (manager == null
        || !Brisarix.clientSettings().showClientBadges().getValue()
        || uuid == null
        || name == null) {
      return name;
    }
    BadgeRecord badge = manager.getCached(uuid);
    if (badge == null) return name;
    class_5250 prefix = class_2561.method_43470(glyphFor(badge.badgeId()))
        .method_27694(style -> style.method_27704(BADGE_FONT).method_36139(0xFFFFFF));
    // The result is an empty root, then the glyph, a space and a copy of the name. badgeOf finds
    // the badge only because the glyph is the first sibling.
    return class_2561.method_43473()
        .method_10852(prefix)
        .method_10852(class_2561.method_43470(" "))
        .method_10852(name.method_27661());
  }

  /** The badge glyph this text starts with, or null. */
  public static class_2561 badgeOf(class_2561 label) {
    List<class_2561> siblings = label.method_10855();
    if (siblings.isEmpty()) return null;
    // Matched by font rather than by character, so any first sibling drawn in the badge font
    // counts as the badge.
    return BADGE_FONT.equals(siblings.get(0).method_10866().method_27708()) ? siblings.get(0) : null;
  }

  /** Maps a badge id to its glyph; unknown ids get the client glyph. */
  static String glyphFor(String badgeId) {
    // Ids are trimmed and lowercased with Locale.ROOT, so " Creator " matches. A null id gives the
    // client glyph.
    String id = badgeId == null ? "" : badgeId.trim().toLowerCase(Locale.ROOT);
    return switch (id) {
      case "creator", "content_creator", "content-creator" -> CONTENT_CREATOR_GLYPH;
      case "donator", "donor", "supporter" -> DONATOR_GLYPH;
      case "kingdom", "kingdomsmp", "kingdomsmp_protagonist", "kingdomsmp-protagonist",
          "protagonist" ->
          KINGDOMSMP_PROTAGONIST_GLYPH;
      default -> CLIENT_GLYPH;
    };
  }
}
