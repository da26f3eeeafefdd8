/*
 * Keeps a small JSON file of sent-but-unconfirmed changes, keyed by kind and account, shared
 * between games through a file lock. Every mutator hands a State-to-State function to update.
 * Under the lock, update re-reads the file, applies the function to what is on disk rather than to
 * the cached state, writes the result if it differs, and then adopts it as the cached state. The
 * query methods only consult that cached state and the unavailable flag. They can lag behind
 * another game's writes until the next update or refresh. Failure at any step keeps the old cache
 * and marks storage unavailable, which blocks every change.
 */
package com.brisarix.client.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The durable record of changes sent to the backend whose outcome is not yet known.
 *
 * <p>A change is recorded before its request goes out and settled only once an answer or the service's own
 * state shows what became of it, so a crash or a lost answer leaves a record behind and the next start knows
 * an earlier change may still land. The record lives in {@code config/brisarix/pending-writes.json}. Every
 * change re-reads it under a lock on {@code pending-writes.json.lock}, so two games sharing a config folder
 * never overwrite each other's entries; if the lock or the file can't be had, storage is unavailable and every
 * change counts as blocked until {@link #refresh} succeeds. A record that exists but can't be understood makes
 * every account {@link #unknown} until it is old enough or the player resumes.
 *
 * <p>Used from the client thread and from workers; every method is synchronized.
 */
public final class PendingWrites {
  /**
   * parse rejects any other "format" value, so such a file is treated as unreadable.
   */
  private static final int FORMAT = 1;
  /** Longer values are never recorded, so a record can't grow without bound. */
  private static final int MAX_VALUE_CHARS = 256;

  /**
   * Created lazily under the class lock in shared(), so one instance serves the whole game.
   */
  private static PendingWrites shared;

  /** What a recorded change was about. */
  public enum Kind {
    /** The equipped cape. */
    CAPE,
    /** Whether the Kingdom badge is hidden from others. */
    PRIVACY
  }

  /** One unconfirmed change: the value sent, when, and the id it is settled by. */
  public record Entry(UUID operationId, String value, long sentAt) {}

  /**
   * At most one entry per kind per account; begin replaces rather than adds.
   */
  private record Key(Kind kind, UUID account) {}

  /**
   * One reading of the file. {@code unreadableSince} is -1 while the record was always understood; otherwise
   * it is when the unreadable record was last written, and {@code cleared} holds the accounts that have since
   * left that unknown state.
   */
  private record State(Map<Key, Entry> entries, long unreadableSince, Set<UUID> cleared) {
    static final State EMPTY = new State(Map.of(), -1L, Set.of());
  }

  private final Path file;
  private final Path lockFile;
  /**
   * Last state successfully read under the lock; kept unchanged when a later update fails.
   */
  private State state = State.EMPTY;
  /**
   * Set by any failed update and cleared only by a successful one.
   */
  private boolean unavailable;

  PendingWrites(Path file) {
    this.file = file;
    // For pending-writes.json the lock lives in pending-writes.json.lock, beside it.
    this.lockFile = file.resolveSibling(file.getFileName() + ".lock");
    // A failed first read leaves the state EMPTY but unavailable true, so everything is blocked
    // from the start.
    refresh();
  }

  /** The game's record, read on first use. */
  public static synchronized PendingWrites shared() {
    if (shared == null) {
      shared = new PendingWrites(FabricLoader.getInstance().getConfigDir()
          .resolve("brisarix").resolve("pending-writes.json"));
    }
    return shared;
  }

  /**
   * Records a change about to be sent. False when it could not be recorded, and then the change must not be
   * sent. A change of the same kind already recorded for the account is replaced.
   */
  public synchronized boolean begin(Kind kind, UUID account, String value, long sentAt, UUID operationId) {
    // Rejected before touching the file, so an over-long or null value is never sent.
    if (value == null || value.length() > MAX_VALUE_CHARS) return false;
    Entry entry = new Entry(operationId, value, sentAt);
    // Applied to the record as just read, so entries other games added meanwhile are kept.
    return update(current -> with(current, new Key(kind, account), entry));
  }

  /** Forgets the change once its answer was definitive. Another operation's entry is left alone. */
  public synchronized void settle(Kind kind, UUID account, UUID operationId) {
    Key key = new Key(kind, account);
    Entry entry = state.entries().get(key);
    // A cheap check against the cached state that skips taking the lock when this operation is
    // plainly not recorded.
    if (entry == null || !entry.operationId().equals(operationId)) return;
    update(current -> {
      Entry stored = current.entries().get(key);
      // Checked again on the fresh read, since another game may have replaced the entry with a
      // newer operation.
      return stored != null && stored.operationId().equals(operationId) ? with(current, key, null) : current;
    });
  }

  /** Whether a change of this kind must wait: one is unconfirmed, the record was unreadable, or storage is out. */
  public synchronized boolean blocked(Kind kind, UUID account) {
    return unavailable || unknown(account) || state.entries().containsKey(new Key(kind, account));
  }

  /** Like {@link #blocked}, for every kind at once. */
  public synchronized boolean anyBlocked(UUID account) {
    if (unavailable || unknown(account)) return true;
    for (Key key : state.entries().keySet()) {
      if (key.account().equals(account)) return true;
    }
    return false;
  }

  /** The record is locked by another game or can't be read or written. */
  public synchronized boolean storageUnavailable() {
    return unavailable;
  }

  /** The record was unreadable, so an earlier change by this account can't be ruled out. */
  public synchronized boolean unknown(UUID account) {
    // The unknown state covers every account except those listed in cleared.
    return state.unreadableSince() >= 0L && !state.cleared().contains(account);
  }

  /** The unconfirmed change of this kind, if any. */
  public synchronized Optional<Entry> get(Kind kind, UUID account) {
    return Optional.ofNullable(state.entries().get(new Key(kind, account)));
  }

  /**
   * Ends the unknown state for this account once the unreadable record is at least {@code safeMillis} old,
   * since nothing it held can still land. True when it was ended now.
   */
  public synchronized boolean settleUnknown(UUID account, long now, long safeMillis) {
    // Example: unreadable since 1000, now 5000, safeMillis 10000; the age is 4000 < 10000, so
    // nothing changes yet.
    if (!unknown(account) || now - state.unreadableSince() < safeMillis) return false;
    return update(current -> {
      Set<UUID> cleared = new HashSet<>(current.cleared());
      cleared.add(account);
      return new State(current.entries(), current.unreadableSince(), Set.copyOf(cleared));
    });
  }

  /**
   * Settles the change when the service reports the value it set, so it landed, or when it was sent at least
   * {@code safeMillis} ago, so it can no longer land. Returns the entry that was settled.
   */
  public synchronized Optional<Entry> settleObserved(Kind kind, UUID account, String reportedValue, long now,
      long safeMillis) {
    Key key = new Key(kind, account);
    Entry entry = state.entries().get(key);
    // The age is taken both ways, so a clock set back can't hold an entry forever.
    if (entry == null || !entry.value().equals(reportedValue) && Math.abs(now - entry.sentAt()) < safeMillis) {
      return Optional.empty();
    }
    // Compares the whole entry, so one replaced under the same key by a newer operation is not
    // removed.
    boolean settled = update(current -> entry.equals(current.entries().get(key)) ? with(current, key, null) : current);
    return settled ? Optional.of(entry) : Optional.empty();
  }

  /**
   * The player's explicit "Resume saving": forgets this account's unconfirmed changes of every kind and its
   * unknown state. True when that was recorded.
   */
  public synchronized boolean resume(UUID account) {
    return update(current -> {
      Map<Key, Entry> entries = new LinkedHashMap<>(current.entries());
      entries.keySet().removeIf(key -> key.account().equals(account));
      Set<UUID> cleared = new HashSet<>(current.cleared());
      // An account is added to cleared only while an unreadable state exists, so cleared stays
      // empty otherwise.
      if (current.unreadableSince() >= 0L) cleared.add(account);
      return new State(Map.copyOf(entries), current.unreadableSince(), Set.copyOf(cleared));
    });
  }

  /** "Check storage": takes the lock and reads the record again. It settles and resumes nothing. */
  public synchronized void refresh() {
    // The identity change never differs from what was read, so nothing is written. The cache is
    // reloaded from disk, and success clears unavailable.
    update(UnaryOperator.identity());
  }

  private static State with(State current, Key key, Entry entry) {
    Map<Key, Entry> entries = new LinkedHashMap<>(current.entries());
    // A null entry means removal; with() serves both recording and settling.
    if (entry == null) entries.remove(key);
    else entries.put(key, entry);
    // Immutable value maps keep State equality by content, which lets update skip writes that
    // change nothing.
    return new State(Map.copyOf(entries), current.unreadableSince(), current.cleared());
  }

  /**
   * Reads the record under the lock, applies the change and writes the result back when it differs. On any
   * failure the last known state is kept and storage becomes unavailable.
   */
  private boolean update(UnaryOperator<State> change) {
    try {
      // Creates the config folder on first use; a failure here also marks storage unavailable.
      Files.createDirectories(file.getParent());
      try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
          FileLock lock = channel.tryLock()) {
        if (lock == null) {
          unavailable = true;
          return false;
        }
        State read = read();
        State next = change.apply(read);
        // An unreadable file read with an unchanged result is left on disk as it was. Any real
        // change overwrites it with a parseable record that carries unreadableSince and cleared.
        if (!next.equals(read)) write(next);
        state = next;
        unavailable = false;
        return true;
      }
    } catch (IOException | OverlappingFileLockException | SecurityException e) {
      // Logged only on the change into the unavailable state, so repeated failures do not flood
      // the log. The lock==null path is not logged.
      if (!unavailable) {
        BrisarixClient.LOGGER.warn("The pending-change record {} is unavailable: {}", file, e.toString());
      }
      unavailable = true;
      return false;
    }
  }

  /** A missing file is an empty record; an existing one that can't be understood is unknown. */
  private State read() throws IOException {
    // A missing file means nothing was ever recorded, not an unknown state.
    if (!Files.exists(file)) return State.EMPTY;
    String text = Files.readString(file, StandardCharsets.UTF_8);
    try {
      // Any runtime failure while parsing, including a bad kind, UUID or shape, makes the whole
      // record unknown instead of partly trusted.
      return parse(text);
    } catch (RuntimeException e) {
      long since;
      try {
        // The age of the unknown state counts from the file's last write; when that time can't be
        // read, it counts from now.
        since = Files.getLastModifiedTime(file).toMillis();
      } catch (IOException unreadableTime) {
        since = System.currentTimeMillis();
      }
      BrisarixClient.LOGGER.warn("The pending-change record {} is unreadable ({}); an earlier change can't be "
          + "ruled out", file, e.getMessage());
      // No entries are kept; unknown() now blocks every account instead.
      return new State(Map.of(), since, Set.of());
    }
  }

  private static State parse(String text) {
    JsonObject root = StrictJson.object(text);
    // The format is checked before any entries are read.
    if (StrictJson.wholeNumber(root, "format") != FORMAT) throw new IllegalArgumentException("unknown format");
    Map<Key, Entry> entries = new LinkedHashMap<>();
    for (JsonElement element : array(root, "entries")) {
      if (!element.isJsonObject()) throw new IllegalArgumentException("entry is not an object");
      JsonObject row = element.getAsJsonObject();
      Key key = new Key(Kind.valueOf(StrictJson.string(row, "kind")),
          UUID.fromString(StrictJson.string(row, "account")));
      String value = StrictJson.string(row, "value");
      if (value.length() > MAX_VALUE_CHARS) throw new IllegalArgumentException("value too long");
      Entry entry = new Entry(UUID.fromString(StrictJson.string(row, "operationId")), value,
          StrictJson.wholeNumber(row, "sentAt"));
      // Two rows for the same kind and account make the record unreadable rather than letting one
      // silently win.
      if (entries.put(key, entry) != null) throw new IllegalArgumentException("repeated entry");
    }
    long since = StrictJson.wholeNumber(root, "unreadableSince");
    Set<UUID> cleared = new HashSet<>();
    for (JsonElement element : array(root, "cleared")) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
        throw new IllegalArgumentException("cleared account is not a string");
      }
      cleared.add(UUID.fromString(element.getAsString()));
    }
    // Any negative stored value is folded to -1, the "always understood" marker that unknown()
    // tests for.
    return new State(Map.copyOf(entries), since < 0L ? -1L : since, Set.copyOf(cleared));
  }

  private static JsonArray array(JsonObject root, String name) {
    JsonElement value = root.get(name);
    if (value == null || !value.isJsonArray()) throw new IllegalArgumentException("'" + name + "' must be an array");
    return value.getAsJsonArray();
  }

  /** Written beside the record and moved over it, so a crash leaves the old record or the new one, whole. */
  private void write(State next) throws IOException {
    JsonObject root = new JsonObject();
    root.addProperty("format", FORMAT);
    JsonArray entries = new JsonArray();
    next.entries().forEach((key, entry) -> {
      JsonObject row = new JsonObject();
      row.addProperty("kind", key.kind().name());
      row.addProperty("account", key.account().toString());
      row.addProperty("value", entry.value());
      row.addProperty("sentAt", entry.sentAt());
      row.addProperty("operationId", entry.operationId().toString());
      entries.add(row);
    });
    root.add("entries", entries);
    root.addProperty("unreadableSince", next.unreadableSince());
    JsonArray cleared = new JsonArray();
    next.cleared().forEach(account -> cleared.add(account.toString()));
    root.add("cleared", cleared);

    // The temporary file is pending-writes.json.tmp, next to the record, so the move stays on one
    // file system.
    Path staging = file.resolveSibling(file.getFileName() + ".tmp");
    try {
      Files.writeString(staging, root.toString(), StandardCharsets.UTF_8);
      // Where an atomic replace is not supported the move throws an IOException, and update then
      // reports storage as unavailable.
      Files.move(staging, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move the staging file is already gone; this only removes leftovers from
      // a failed write or move.
      Files.deleteIfExists(staging);
    }
  }
}
