package com.brisarix.client.store;

/** One catalog card may grant visuals but never render as executable wear without entitlement. */
public final class HubOwnership {
  public enum State { PLANNED, SHOP, SAMPLE_OWNED, PURCHASED, OWNED, EQUIPPED }
  public enum Action { NONE, EQUIP, REMOVE, BUY, TOP_UP }
  public interface Access {
    boolean registered(String assetRef);
    /** Registered remains cape wear, not proof of this account's entitlement. */
    boolean authorized(String assetRef);
    String selected();
    boolean savingAllowed();
    void selectAndSave(String assetRef);
  }

  /**
   * The mutation a card offers: real ownership equips or removes when saving is
   * available; a sold shop row buys, or tops up when the balance is missing.
   */
  public static Action action(State state, boolean savingAvailable, boolean soldRow,
      boolean walletReady, boolean balanceMissing) {
    // Only OWNED and EQUIPPED count as real; they offer nothing while saving is unavailable.
    if (real(state)) return !savingAvailable ? Action.NONE
        : state == State.EQUIPPED ? Action.REMOVE : Action.EQUIP;
    // PLANNED, SAMPLE_OWNED and PURCHASED offer no action. A SHOP row offers one only when it is
    // sold and the wallet is ready.
    return state == State.SHOP && soldRow && walletReady
        ? (balanceMissing ? Action.TOP_UP : Action.BUY) : Action.NONE;
  }

  public static State state(StoreProduct product, Access access, boolean sample) {
    // Concept products are checked first, so they are never owned or equipped.
    if (product.concept()) return State.PLANNED;
    // A cape is owned only when it is both registered and authorized.
    if (product.kind() == StoreProduct.Kind.CAPE && access.registered(product.id())
        && access.authorized(product.id()))
      return product.id().equals(access.selected()) ? State.EQUIPPED : State.OWNED;
    return sample ? State.SAMPLE_OWNED : State.SHOP;
  }

  public static boolean owns(State state) {
    return state == State.OWNED || state == State.EQUIPPED
        || state == State.SAMPLE_OWNED || state == State.PURCHASED;
  }

  /** A purchased receipt alone is not a registered/authorized executable cape. */
  public static boolean real(State state) {
    return state == State.OWNED || state == State.EQUIPPED;
  }

  public static boolean select(StoreProduct product, boolean remove, Access access) {
    if (product.concept() || product.kind() != StoreProduct.Kind.CAPE
        || !access.registered(product.id()) || !access.authorized(product.id())
        || !access.savingAllowed()) return false;
    // Removal applies only to the currently selected cape, so it never clears another cape's
    // selection.
    if (remove && !product.id().equals(access.selected())) return false;
    // Removing saves "none" as the selection.
    access.selectAndSave(remove ? "none" : product.id());
    return true;
  }

  private HubOwnership() {}
}
