package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.PlayerCapeState;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Carries cape preparation from render-state extraction to the draw passes: the prepared
 * cape is stored on the player's render state.
 */
public final class CapeRenderStateBridge {

	/** Per-{@link class_10055} cape slot. {@code null} means no cape was prepared for this
	 *  player. */
	public static final RenderStateDataKey<PlayerCapeState> CAPE =
			RenderStateDataKey.create(() -> "brisarix-client:cape");

	/**
	 * Static and never reset, so only the first failure across all players is logged.
	 */
	private static boolean failureLogged;

	private CapeRenderStateBridge() { }

	/** Fail closed: a throwing cape preparation leaves no cape on the render state, logged
	 *  once. */
	public static void extract(class_11890 entity, class_10055 state, float frameTime) {
		// Stays null unless preparation succeeds, so a hidden, failed or skipped cape always
		// writes null to the slot.
		PlayerCapeState cape = null;
		try {
			// field_1724 is compared by identity against entity.
			if (Brisarix.clientSettings().showsCosmeticsOn(entity == class_310.method_1551().field_1724)) {
				cape = CapeManager.get().prepareForRender(entity, state, frameTime);
			}
		} catch (RuntimeException e) {
			if (!failureLogged) {
				failureLogged = true;
				BrisarixClient.LOGGER.error(
						"Cape render preparation failed; capes will be skipped where it fails", e);
			}
		}
		state.setData(CAPE, cape);
	}

	/** The vanilla cape is drawn only where no cape was prepared. */
	public static boolean allowVanillaCape(class_10055 state) {
		return state.getData(CAPE) == null;
	}

	/** The prepared cape's texture for the elytra, or null where none is prepared. */
	public static class_2960 elytraTexture(class_10034 state) {
		// A non-player state, or a player state whose slot is empty, yields null.
		return state instanceof class_10055 player
				? player.getData(CAPE) instanceof PlayerCapeState cape ? cape.texture() : null
				: null;
	}
}
