/*
 * Connects the store to the cape system: the cape manager's registry and permissions, the capes
 * module's selected cape, and the cape service's save state and session or ownership refreshes.
 * When the module or service is absent, reads fall back to defaults such as "none" or IDLE, and
 * actions do nothing. The catalog merges store offers with registered capes the player can use and
 * with live hat products, keeping the first entry per id. Save-state helpers turn the service's
 * state into status text, a paused flag and a resume action.
 */
package com.brisarix.client.store;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Cape registry, selection and save-state access for the store.
 */
public final class LiveCosmetics implements HubOwnership.Access {
    @Override public boolean registered(String id) {
        return CapeManager.get().registry().contains(id);
    }

    @Override public boolean authorized(String id) {
        return CapeManager.get().canUse(id);
    }

    @Override public String selected() {
        CapesModule m = BrisarixCosmetics.capesModule();
        // Without the capes module, the selection reads as "none".
        return m == null ? "none" : m.getSelectedCapeId();
    }

    public CapeService.SaveState saveState() {
        CapeService s = BrisarixCosmetics.capeService();
        return s == null ? CapeService.SaveState.IDLE : s.capeSaveState();
    }

    @Override public boolean savingAllowed() {
        // Saving requires the capes module and an IDLE save state; a missing service counts as
        // IDLE.
        return BrisarixCosmetics.capesModule() != null && saveState() == CapeService.SaveState.IDLE;
    }

    @Override public void selectAndSave(String id) {
        CapesModule m = BrisarixCosmetics.capesModule();
        if (m != null) {
            m.setSelectedCapeId(id);
            // Persists the selection right away through the shared config save.
            saveConfig();
        }
    }

    /**
     * Called when the store opens; retries a failed cape session setup.
     */
    public void opened() {
        CapeService s = BrisarixCosmetics.capeService();
        if (s != null) s.retryFailedSession();
    }

    /**
     * When the commerce ledger shows a cape as owned but the cape service does
     * not authorize it yet, asks the service to refresh ownership, once per
     * product id in {@code asked}.
     */
    public void catchUp(StoreProduct p, boolean commerceOwned, Set<String> asked) {
        // Only capes go through the cape-authorization refresh.
        if (p.kind() != StoreProduct.Kind.CAPE || !commerceOwned || authorized(p.id())) return;
        // The caller's set deduplicates requests: the second call for the same id returns here
        // without asking the service again.
        if (!asked.add(p.id())) return;
        CapeService s = BrisarixCosmetics.capeService();
        if (s != null) s.refreshOwnership();
    }

    public static void saveConfig() {
        Brisarix.config().save(
            Brisarix.modules(),
            Brisarix.keybinds(),
            Brisarix.hud());
    }

    public List<StoreProduct> catalog() {
        return catalog(List.of());
    }

    public List<StoreProduct> catalog(List<StoreProduct> offers) {
        // Insertion order sets the listing order, and the first entry kept for an id wins.
        LinkedHashMap<String, StoreProduct> out = new LinkedHashMap<>();
        // Offers that are not hat variants come first.
        for (StoreProduct offer : offers) {
            if (HatProducts.variant(offer) == null) out.put(offer.id(), offer);
        }
        CapeManager m = CapeManager.get();
        for (CapeDefinition c : m.registry().all()) {
            // Skips the none cape, capes the player may not use, and ids already supplied by an
            // offer.
            if (c.isNone() || !m.canUse(c.id()) || out.containsKey(c.id())) continue;
            String collection = m.inCollection(c, "kingdomsmp") ? "KingdomSMP"
                : m.inCollection(c, "creators") ? "Creators" : "Owned";
            String catalogName = c.displayName();
            // A blank name, or one that equals the id, is shown as "Unnamed Cosmetic".
            if (catalogName == null || catalogName.isBlank() || catalogName.equals(c.id())) {
                catalogName = "Unnamed Cosmetic";
            }
            // Registry capes become free common capes, available from the epoch to a fixed
            // far-future end.
            out.put(c.id(), new StoreProduct(c.id(), catalogName, StoreProduct.Kind.CAPE,
                collection, "Brisarix", 0L, Instant.EPOCH,
                Instant.parse("2100-01-01T00:00:00Z"), StoreRarity.COMMON));
        }
        // Live hat products fill in any ids not already listed.
        for (StoreProduct hat : HatProducts.products(HatProducts.LIVE)) {
            out.putIfAbsent(hat.id(), hat);
        }
        // Returns a copy, so callers cannot change the merged list.
        return List.copyOf(out.values());
    }

    public String status() {
        return switch (saveState()) {
            case IDLE -> "";
            case SAVING -> "Saving cape selection…";
            // UNRESOLVED and STORAGE_UNAVAILABLE are also the two states that paused() reports and
            // resume() acts on.
            case UNRESOLVED -> "Saving paused: an earlier cape change wasn't confirmed.";
            case STORAGE_UNAVAILABLE -> "Saving paused: cape storage is unavailable.";
        };
    }

    public boolean paused() {
        CapeService.SaveState s = saveState();
        return s == CapeService.SaveState.UNRESOLVED || s == CapeService.SaveState.STORAGE_UNAVAILABLE;
    }

    public String resumeLabel() {
        return saveState() == CapeService.SaveState.STORAGE_UNAVAILABLE ? "Check storage" : "Resume saving";
    }

    public void resume() {
        CapeService s = BrisarixCosmetics.capeService();
        if (s == null) return;
        // Acts on the service's state at call time; IDLE and SAVING do nothing.
        switch (s.capeSaveState()) {
            case STORAGE_UNAVAILABLE -> s.checkStorage();
            case UNRESOLVED -> s.resumeSaving();
            default -> {
            }
        }
    }

}
