package com.brisarix.client.store;

import com.brisarix.client.cosmetics.headwear.HatService;
import com.brisarix.client.cosmetics.headwear.HatState;
import com.brisarix.client.cosmetics.headwear.HatVariant;
import com.brisarix.client.cosmetics.headwear.Headwear;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Store-side hat ownership. A family product grants a hat style; a {@code hat:<id>}
 * product grants one colour or one delivered cosmetic. Broad and exact ownership
 * are each asked of their own source.
 */
public final class HatProducts {
  /** The owned truth and capability edge supplied once per presentation. */
  public interface Access {
    boolean owns(HatVariant variant);
    boolean available(HatVariant variant);
    HatVariant equipped();
    boolean canSave();
    boolean select(HatVariant variant);
    boolean remove();
    String status();
    /** Key identifying the current hat ownership. */
    Object ownershipKey();
    /**
     * This default only knows catalogue variants, so any other id reports unowned. LIVE overrides
     * it to ask the service about delivered ids.
     */
    default boolean owns(String hatId) {
      HatVariant variant = HatVariant.byId(hatId);
      return variant != null && owns(variant);
    }
    default String equippedId() {
      HatVariant variant = equipped();
      return variant == null ? null : variant.id();
    }
    default boolean select(String hatId) {
      HatVariant variant = HatVariant.byId(hatId);
      return variant != null && select(variant);
    }
    default Collection<String> delivered() { return List.of(); }
    default String name(String hatId) {
      HatVariant variant = HatVariant.byId(hatId);
      return variant == null ? "Hat" : variant.displayName();
    }
  }

  /** Backed by the live headwear service. */
  public static final Access LIVE = new Access() {
    // The service is looked up on every call and may be null, so each method checks it before use.
    private HatService service() { return Headwear.service(); }
    @Override public boolean owns(HatVariant variant) {
      // Ownership also needs local assets: an owned variant without assets counts as not owned.
      return service() != null && Headwear.assets().available(variant)
          && service().owns(variant);
    }
    @Override public boolean available(HatVariant variant) {
      return Headwear.assets().available(variant);
    }
    @Override public HatVariant equipped() {
      return service() == null ? null : service().equipped();
    }
    @Override public boolean canSave() { return service() != null && service().canSave(); }
    @Override public boolean select(HatVariant variant) {
      // Ownership is checked first, so an unowned or asset-less variant is never sent to the
      // service.
      return service() != null && owns(variant) && service().select(variant);
    }
    @Override public boolean remove() { return service() != null && service().remove(); }
    @Override public String status() {
      return service() == null ? "Hats unavailable." : service().status();
    }
    @Override public Object ownershipKey() {
      // With no service the key is an empty set. An empty owned list never equals it, so losing
      // the service still changes the key.
      if (service() == null) return Set.of();
      ArrayList<String> owned = new ArrayList<>();
      // Variant ids come first in HatVariant.ALL order, then delivered ids, so equal keys mean the
      // same ownership in the same order.
      for (HatVariant variant : HatVariant.ALL) if (owns(variant)) owned.add(variant.id());
      for (String product : delivered()) if (owns(product)) owned.add(product);
      return owned;
    }
    @Override public boolean owns(String hatId) {
      HatVariant variant = HatVariant.byId(hatId);
      // Ids that are not catalogue variants go to the service as delivered ids.
      return variant != null ? owns(variant) : service() != null && service().owns(hatId);
    }
    @Override public String equippedId() {
      return service() == null ? null : service().equippedId();
    }
    @Override public boolean select(String hatId) {
      return service() != null && owns(hatId) && service().select(hatId);
    }
    @Override public Collection<String> delivered() { return Headwear.delivered(); }
    @Override public String name(String hatId) {
      String name = Headwear.name(hatId);
      return name == null ? "Hat" : name;
    }
  };

  /** The style of a family product, or null for a colour and anything else. */
  public static HatVariant.Style style(StoreProduct product) {
    // Only HAT products can carry a style; any other kind yields null.
    return product != null && product.kind() == StoreProduct.Kind.HAT
        ? HatVariant.Style.ofProduct(product.id()) : null;
  }

  /** The concrete colour product, or null for a family and anything else. */
  public static HatVariant variant(StoreProduct product) {
    return product != null && product.kind() == StoreProduct.Kind.HAT ? variant(product.id()) : null;
  }

  private static HatVariant variant(String productId) {
    // The "hat:" prefix is required and stripped, so "hat:x" looks up variant "x". Null or
    // unprefixed ids yield null.
    return productId == null || !productId.startsWith("hat:") ? null
        : HatVariant.byId(productId.substring("hat:".length()));
  }

  /** The service-issued id from a delivered {@code hat:<dynamic-id>} product. */
  public static String delivered(StoreProduct product) {
    if (product == null || product.kind() != StoreProduct.Kind.HAT
        || !product.id().startsWith("hat:")) return null;
    String id = product.id().substring("hat:".length());
    // Ids that fail the HatState.ID pattern or are reserved by HatVariant yield null.
    return deliveredId(id) ? id : null;
  }

  /** Syntactic delivered-id check; the service decides ownership. */
  public static boolean deliveredId(String id) {
    return id != null && HatState.ID.matcher(id).matches() && !HatVariant.reserved(id);
  }

  /** The in-game hat id for either ownership kind. */
  public static String hatId(StoreProduct product) {
    HatVariant variant = variant(product);
    // The variant lookup runs first, so an id naming a catalogue variant resolves as a colour.
    return variant != null ? variant.id() : delivered(product);
  }

  public static boolean isHat(StoreProduct product) {
    return style(product) != null || variant(product) != null || delivered(product) != null;
  }

  /** True for a family product, or for an owned colour or delivered hat. */
  public static boolean equipsHere(StoreProduct product, Access access) {
    HatVariant variant = variant(product);
    String delivered = delivered(product);
    // && binds tighter than ||. A family product always counts, while a colour or delivered hat
    // must be owned.
    return style(product) != null || variant != null && access.owns(variant)
        || delivered != null && access.owns(delivered);
  }

  /** Owned executable colours in canonical order. No implicit fallback is manufactured. */
  public static List<HatVariant> owned(HatVariant.Style style, Access access) {
    ArrayList<HatVariant> owned = new ArrayList<>();
    // Results follow the order of style.colours.
    for (HatVariant.Colour colour : style.colours) {
      HatVariant variant = HatVariant.of(style, colour);
      if (access.owns(variant)) owned.add(variant);
    }
    return owned;
  }

  /** Locally executable colours even when they require first purchase. */
  public static List<HatVariant> colours(HatVariant.Style style, Access access) {
    ArrayList<HatVariant> available = new ArrayList<>();
    for (HatVariant.Colour colour : style.colours) {
      HatVariant variant = HatVariant.of(style, colour);
      if (access.available(variant)) available.add(variant);
    }
    return available;
  }

  /** One owned card per broad-hat family. Concrete colours never become separate products. */
  public static List<StoreProduct> products(Access access) {
    ArrayList<StoreProduct> products = new ArrayList<>();
    for (HatVariant.Style style : HatVariant.Style.values()) {
      // Cards are built only for families with at least one owned colour. They are free and run
      // from EPOCH to a far-future end, so they never expire.
      if (!owned(style, access).isEmpty()) products.add(new StoreProduct(style.productId(),
          style.displayName, StoreProduct.Kind.HAT, "Owned", "Brisarix", 0,
          Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"),
          StoreRarity.EPIC));
    }
    return products;
  }

  /** Hub ownership of a hat product. A family counts as equipped when any of its colours is worn. */
  public static HubOwnership.State state(StoreProduct product, Access access) {
    HatVariant variant = variant(product);
    // Null means not owned; the colour check returns before any delivered or family check.
    if (variant != null) return !access.owns(variant) ? null
        : variant.equals(access.equipped()) ? HubOwnership.State.EQUIPPED
        : HubOwnership.State.OWNED;
    String delivered = delivered(product);
    // A delivered hat is equipped only when its id equals the equipped id reported by access.
    if (delivered != null) return !access.owns(delivered) ? null
        : delivered.equals(access.equippedId()) ? HubOwnership.State.EQUIPPED
        : HubOwnership.State.OWNED;
    HatVariant.Style style = style(product);
    if (style == null || owned(style, access).isEmpty()) return null;
    HatVariant equipped = access.equipped();
    return equipped != null && equipped.style() == style ? HubOwnership.State.EQUIPPED
        : HubOwnership.State.OWNED;
  }

  /** Whether {@code productId} is owned, as a colour, a delivered hat, or a family. */
  public static boolean ownsProduct(String productId, Access access) {
    HatVariant variant = variant(productId);
    if (variant != null) return access.owns(variant);
    // A delivered id is tried after colours and before families. The "hat:" prefix is stripped
    // before asking access.
    if (productId != null && productId.startsWith("hat:")
        && deliveredId(productId.substring("hat:".length())))
      return access.owns(productId.substring("hat:".length()));
    HatVariant.Style style = HatVariant.Style.ofProduct(productId);
    return style != null && !owned(style, access).isEmpty();
  }

  /** Opens on the worn colour, then first owned, then the first executable fallback. */
  public static HatVariant initialColour(HatVariant.Style style, Access access) {
    // Returns null when the style has no locally executable colour.
    HatVariant equipped = access.equipped();
    if (equipped != null && equipped.style() == style) return equipped;
    List<HatVariant> owned = owned(style, access);
    if (!owned.isEmpty()) return owned.getFirst();
    List<HatVariant> colours = colours(style, access);
    return colours.isEmpty() ? null : colours.getFirst();
  }

  /** The only mutation an owned hat card may display for the selected hat. */
  public static HubOwnership.Action action(String selectedId, Access access) {
    // With no selection or no saving, nothing is offered, even for an owned hat.
    if (selectedId == null || !access.canSave()) return HubOwnership.Action.NONE;
    // The worn hat offers REMOVE without an ownership check; only other hats must be owned to
    // equip.
    if (selectedId.equals(access.equippedId())) return HubOwnership.Action.REMOVE;
    return access.owns(selectedId) ? HubOwnership.Action.EQUIP : HubOwnership.Action.NONE;
  }

  /** Convenience for fixed-colour callers and broad-family entitlement. */
  public static HubOwnership.Action action(HatVariant selected, Access access) {
    return action(selected == null ? null : selected.id(), access);
  }

  /** Runs only the currently displayed mutation; stale or duplicate input emits nothing. */
  public static boolean perform(HubOwnership.Action displayed, String selectedId,
      Access access) {
    // The action is recomputed now. A second EQUIP click after the first succeeded now computes
    // REMOVE, does not match, and runs nothing.
    if (displayed != action(selectedId, access)) return false;
    return switch (displayed) {
      case EQUIP -> access.select(selectedId);
      case REMOVE -> access.remove();
      default -> false;
    };
  }

  /** Convenience for fixed-colour callers and broad-family entitlement. */
  public static boolean perform(HubOwnership.Action displayed, HatVariant selected, Access access) {
    return perform(displayed, selected == null ? null : selected.id(), access);
  }

  /** The muted disabled reason; availability never implies executable ownership. */
  public static String unavailableLabel(HatVariant selected, Access access) {
    // A null or owned selection is blocked by saving or availability, not by ownership.
    return selected == null || access.owns(selected) ? "Saving / unavailable" : "Colour not owned";
  }

  /** Only available and currently owned hats, as owned wardrobe cards. */
  public static List<StoreProduct> wardrobe(Access access) {
    ArrayList<StoreProduct> owned = new ArrayList<>();
    // Catalogue variants come first, as EPIC cards in HatVariant.ALL order, then delivered hats as
    // COMMON cards.
    for (HatVariant variant : HatVariant.ALL) if (access.available(variant) && access.owns(variant))
      owned.add(ownedCard(variant.id(), variant.displayName(), StoreRarity.EPIC));
    for (String hatId : access.delivered())
      if (access.owns(hatId)) owned.add(ownedCard(hatId, access.name(hatId), StoreRarity.COMMON));
    return owned;
  }

  private static StoreProduct ownedCard(String id, String name, StoreRarity rarity) {
    // The "hat:" prefix lets variant and delivered parse the card back to its hat id.
    return new StoreProduct("hat:" + id, name, StoreProduct.Kind.HAT, "Owned",
        "Brisarix", 0, Instant.EPOCH,
        Instant.parse("2100-01-01T00:00:00Z"), rarity);
  }

  private HatProducts() {}
}
