package com.brisarix.client.store;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

/** The UI's commerce dependency; {@link Development} serves local fixtures instead. */
public interface CommerceView extends AutoCloseable {
  enum State { LOADING, READY, REFRESHING, UNAVAILABLE }
  enum Result { PURCHASED, OWNED, INSUFFICIENT, UNAVAILABLE, EXPIRED, UNCERTAIN, PRICE_CHANGED }
  /**
   * Immutable view state; lists and sets are copied on construction and the balance is never
   * negative.
   */
  record Snapshot(State state, List<StoreProduct> products, Set<String> owned,
      long balance, long revision, boolean balanceKnown) {
    public Snapshot {
      // List.copyOf and Set.copyOf reject null elements, so a source must not pass nulls. The
      // copies also keep later changes to the caller's collections out of the snapshot.
      products = List.copyOf(products);
      owned = Set.copyOf(owned);
      // Building a snapshot from a negative balance throws, so a source must clamp or reject it
      // first.
      if (balance < 0) throw new IllegalArgumentException("Negative balance");
    }

    /** Infers {@code balanceKnown} from the state. */
    public Snapshot(State state, List<StoreProduct> products, Set<String> owned,
        long balance, long revision) {
      // Only READY and REFRESHING count as a known balance. LOADING and UNAVAILABLE report the
      // balance as unknown even when it is non-zero.
      this(state, products, owned, balance, revision,
          state == State.READY || state == State.REFRESHING);
    }
  }
  Snapshot snapshot();
  void refresh();
  CompletionStage<Result> purchase(String productId);
  CompletionStage<TopUpResult> topUp();

  /** Frame clock. */
  default void tick(long nanos) {}

  /** Key of the account this view's state belongs to; empty for sources with no account of their own. */
  default String accountKey() { return ""; }

  /** True only for views that draw local fixture products rather than the account. */
  default boolean development() { return false; }

  /** Whether the view publishes {@code productId}; the default lists everything. */
  default boolean listed(String productId) { return true; }

  /** Buyer-facing description of a listed product; empty when the view carries none. */
  default String description(String productId) { return ""; }

  /** Weekly rotation window this view recognises; {@link CommerceContract.Rotation#NONE} = none. */
  default CommerceContract.Rotation weekly() { return CommerceContract.Rotation.NONE; }

  /** Status text shown while the service is unavailable. */
  default String statusMessage() { return "Arkoins service unavailable."; }

  /** Local preview image for {@code productId}; empty when there is none. */
  default String previewAsset(String productId) { return ""; }

  /** Creator credit for {@code productId}; {@link CommerceContract.Creator#NONE} when none is shown. */
  default CommerceContract.Creator creator(String productId) { return CommerceContract.Creator.NONE; }

  /**
   * Sets the leaderboard-privacy opt-out. Completes {@code true} only once the
   * change is confirmed; views with no wallet refuse without effect.
   */
  default CompletionStage<Boolean> leaderboardHidden(boolean hidden) {
    // The default refuses at once: it completes false and changes nothing.
    return CompletableFuture.completedFuture(false);
  }

  @Override default void close() {}

  /** Development fixtures need both a development runtime and the explicit opt-in flag. */
  static boolean allowFixtures(boolean development, boolean optIn) { return development && optIn; }

  static CommerceView create() {
    // Both conditions are required. In a non-development runtime, setting the property alone still
    // yields the live runtime.
    return allowFixtures(FabricLoader.getInstance().isDevelopmentEnvironment(),
        Boolean.getBoolean("brisarix.store.development")) ? new Development() : CommerceRuntime.create();
  }

  /** A view with nothing to show that refuses every purchase. */
  final class Unavailable implements CommerceView {
    /**
     * One shared constant with balance 0 and revision 0. It reports balanceKnown false because its
     * state is UNAVAILABLE.
     */
    private static final Snapshot EMPTY = new Snapshot(State.UNAVAILABLE, List.of(), Set.of(), 0, 0);
    @Override public Snapshot snapshot() { return EMPTY; }
    @Override public void refresh() {}
    @Override public CompletionStage<Result> purchase(String id) {
      return CompletableFuture.completedFuture(Result.UNAVAILABLE);
    }
    @Override public CompletionStage<TopUpResult> topUp() {
      return CompletableFuture.completedFuture(
          TopUpResult.notStarted("Top Up is unavailable right now. Try again later."));
    }
  }

  final class Development implements CommerceView {
    @Override public boolean development() { return true; }
    private final PreviewStore fixture = new PreviewStore(Instant.now(), System.nanoTime(), StoreEvents.NONE);
    private Snapshot snapshot;
    private long revision;
    /**
     * The scenario is applied before the first update, so the first snapshot already reflects it.
     */
    Development() { applyScenario(System.nanoTime()); update(); }
    private void update() {
      // This relies on the fixture's state names matching State; State.valueOf throws on any name
      // that differs.
      snapshot = new Snapshot(State.valueOf(fixture.state().name()), StoreCatalog.PRODUCTS,
          StoreCatalog.PRODUCTS.stream().filter(p -> fixture.owned(p.id())).map(StoreProduct::id)
              .collect(Collectors.toSet()), fixture.balance(), revision + 1);
      // Every rebuild takes the next revision, so snapshots carry 1, 2, 3 and so on, starting from
      // 1.
      revision++;
    }
    @Override public Snapshot snapshot() { return snapshot; }
    @Override public void tick(long n) {
      // The snapshot is rebuilt only on a state change, so per-frame ticks do not advance the
      // revision.
      var before = fixture.state(); fixture.tick(n); if (before != fixture.state()) update();
    }
    @Override public void refresh() { fixture.refresh(System.nanoTime()); update(); }
    @Override public CompletionStage<Result> purchase(String id) {
      // Any fixture outcome not listed below maps to UNAVAILABLE.
      Result r = switch (fixture.purchase(id, Instant.now())) {
        case SUCCESS -> Result.PURCHASED;
        case ALREADY_OWNED -> Result.OWNED;
        case INSUFFICIENT -> Result.INSUFFICIENT;
        case EXPIRED -> Result.EXPIRED;
        default -> Result.UNAVAILABLE;
      };
      // The snapshot is updated before completing, so a caller reading it after completion sees
      // the post-purchase balance and ownership.
      update(); return CompletableFuture.completedFuture(r);
    }
    private void applyScenario(long nanos) {
      String name = System.getProperty("brisarix.store.scenario", "STANDARD");
      // An unknown scenario name is ignored and the fixture keeps its own starting scenario.
      try { fixture.scenario(PreviewStore.Scenario.valueOf(name), nanos); }
      catch (IllegalArgumentException ignored) {}
    }
    @Override public CompletionStage<TopUpResult> topUp() {
      return CompletableFuture.completedFuture(TopUpResult.notStarted("Top Up is unavailable right now. Try again later."));
    }
  }
}
