package com.brisarix.client.gui;

import com.brisarix.client.store.ArkStoreScreen;

import net.minecraft.class_437;

/** Direct entry into the cosmetics store screen. */
public final class CosmeticsScreen extends ArkStoreScreen {
    /**
     * Adds no behavior. parent is passed straight to ArkStoreScreen.
     */
    public CosmeticsScreen(class_437 parent) {
        super(parent);
    }
}
