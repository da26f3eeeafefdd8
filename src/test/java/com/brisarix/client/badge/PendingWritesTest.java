/*
 * Exercises PendingWrites, a file-backed record of writes that were begun but not yet confirmed,
 * keyed by Kind and account UUID. Building a new PendingWrites on the same file stands in for a
 * restart, so each such check shows what was persisted. Entries are cleared by a matching
 * operation id, by observing the written value, or once they are older than a given age. An
 * unreadable file blocks every account, and a held sibling ".lock" file makes storage unavailable.
 * Each test has its own TempDir.
 */
package com.brisarix.client.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The durable record of unconfirmed writes. */
class PendingWritesTest {
  /**
   * Ten minutes in milliseconds (600,000), passed as the age after which an unconfirmed write can
   * be settled without the value being seen.
   */
  private static final long SAFE = 10 * 60_000L;
  /**
   * Two fixed, distinct accounts, so the tests can check that blocking is per account.
   */
  private static final UUID ME = UUID.fromString("00000000-0000-0000-0000-00000000000a");
  private static final UUID OTHER = UUID.fromString("00000000-0000-0000-0000-00000000000b");

  @TempDir Path dir;

  @Test
  void aPendingWriteSurvivesARestartAndIsSettled() {
    // The brisarix folder does not exist yet, so begin returning true shows it creates the missing
    // parent directories.
    Path file = dir.resolve("brisarix").resolve("pending-writes.json");
    UUID op = UUID.randomUUID();
    assertTrue(new PendingWrites(file).begin(PendingWrites.Kind.CAPE, ME, "ember", 1_000L, op));

    PendingWrites restarted = new PendingWrites(file);
    assertTrue(restarted.blocked(PendingWrites.Kind.CAPE, ME));
    assertTrue(restarted.anyBlocked(ME));
    assertFalse(restarted.blocked(PendingWrites.Kind.PRIVACY, ME));
    assertFalse(restarted.anyBlocked(OTHER));
    assertEquals("ember", restarted.get(PendingWrites.Kind.CAPE, ME).orElseThrow().value());

    // Another operation's id settles nothing; the service showing another value, recently, neither.
    restarted.settle(PendingWrites.Kind.CAPE, ME, UUID.randomUUID());
    // At 2,000 ms the entry is only 1,000 ms old, far below SAFE, so seeing a different value
    // settles nothing and returns empty.
    assertTrue(restarted.settleObserved(PendingWrites.Kind.CAPE, ME, "none", 2_000L, SAFE).isEmpty());
    assertTrue(restarted.blocked(PendingWrites.Kind.CAPE, ME));
    // The service has the value: it landed.
    assertEquals(op, restarted.settleObserved(PendingWrites.Kind.CAPE, ME, "ember", 2_000L, SAFE)
        .orElseThrow().operationId());
    // A fresh instance on the same file confirms the settlement was written, not just dropped in
    // memory.
    assertFalse(new PendingWrites(file).blocked(PendingWrites.Kind.CAPE, ME));

    // Old enough, it can no longer land; a definitive answer settles by operation id.
    restarted.begin(PendingWrites.Kind.CAPE, ME, "ember", 1_000L, op);
    // 1,000 + SAFE makes the age exactly SAFE, which already counts as old enough, so the cutoff
    // is inclusive.
    assertTrue(restarted.settleObserved(PendingWrites.Kind.CAPE, ME, "none", 1_000L + SAFE, SAFE).isPresent());
    restarted.begin(PendingWrites.Kind.PRIVACY, ME, "true", 1_000L, op);
    restarted.settle(PendingWrites.Kind.PRIVACY, ME, op);
    assertFalse(new PendingWrites(file).anyBlocked(ME));
  }

  @Test
  void anUnreadableRecordBlocksEveryAccountUntilOldOrResumed() throws Exception {
    Path file = dir.resolve("pending-writes.json");
    // Truncated JSON with a known modified time of 50,000 ms, which settleUnknown measures age
    // from.
    Files.writeString(file, "{\"format\":1,\"entries\":[");
    Files.setLastModifiedTime(file, FileTime.fromMillis(50_000L));
    PendingWrites writes = new PendingWrites(file);
    assertTrue(writes.unknown(ME) && writes.unknown(OTHER));
    assertTrue(writes.blocked(PendingWrites.Kind.CAPE, ME));
    // An unreadable record blocks every account but does not count as unavailable storage, which
    // is kept for the lock case below.
    assertFalse(writes.storageUnavailable());

    // 50,000 + SAFE − 1 = 649,999 ms is one millisecond short, so the check fails. At 650,000 it
    // passes. resume clears OTHER without any wait.
    assertFalse(writes.settleUnknown(ME, 50_000L + SAFE - 1, SAFE));
    assertTrue(writes.settleUnknown(ME, 50_000L + SAFE, SAFE));
    assertTrue(writes.resume(OTHER));
    // Both are remembered across a restart, while the record stays marked as once unreadable.
    PendingWrites restarted = new PendingWrites(file);
    assertFalse(restarted.unknown(ME) || restarted.unknown(OTHER));
    // Only the two accounts that were settled or resumed are remembered. Any other account is
    // still unknown after the restart.
    assertTrue(restarted.unknown(UUID.randomUUID()));
  }

  @Test
  void aLockedRecordMakesStorageUnavailableUntilChecked() throws Exception {
    Path file = dir.resolve("pending-writes.json");
    PendingWrites writes = new PendingWrites(file);
    // Holds the sibling lock file for the whole try block, so PendingWrites cannot take it.
    try (FileChannel channel = FileChannel.open(dir.resolve("pending-writes.json.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock held = channel.lock()) {
      // begin fails under the lock. Then every account is blocked, even OTHER, which has no entry.
      assertFalse(writes.begin(PendingWrites.Kind.CAPE, ME, "ember", 1L, UUID.randomUUID()));
      assertTrue(writes.storageUnavailable());
      assertTrue(writes.blocked(PendingWrites.Kind.CAPE, ME) && writes.anyBlocked(OTHER));
      // refresh while the lock is still held keeps storage unavailable. The refresh after the try
      // block clears it, and nothing is blocked because the failed begin recorded nothing.
      writes.refresh();
      assertTrue(writes.storageUnavailable());
    }
    writes.refresh();
    assertFalse(writes.storageUnavailable());
    assertFalse(writes.anyBlocked(ME));
  }
}
