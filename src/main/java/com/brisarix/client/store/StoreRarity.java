package com.brisarix.client.store;

/**
 * StoreStyle.rarityEnd switches over every constant, so a new rarity needs a case there.
 */
public enum StoreRarity {
    /** Colors are opaque ARGB values stored as signed ints. */
    COMMON("Common", -0x5f5c56),
    UNCOMMON("Uncommon", -0xa9448a),
    RARE("Rare", -0xa97517),
    EPIC("Epic", -0x5f981c),
    LEGENDARY("Legendary", -0x126fc2),
    MYTHIC("Mythic", -0x37efe2);

    public final String label;
    public final int color;

    StoreRarity(String label, int color) {
        this.label = label;
        this.color = color;
    }
}
