/*
 * Builds toggle rows for showing capes, cape physics and cosmetic shaders. Each toggle flips its
 * setting, saves the config and rebuilds the page so the labels show the new value. When a cape
 * service exists, a message and a recovery button follow that match its save state. tick rebuilds
 * the page whenever that state differs from the one seen at the last layout, using the context
 * that layout stored.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;

/** Central cosmetic controls and the non-optimistic cape save recovery panel. */
public final class CosmeticSettingsPage implements SettingsPage {
	private SettingsPageContext ctx;
	/**
	 * State shown by the last layout; tick compares against it to tell when the page is stale.
	 */
	private CapeService.SaveState saveState;

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int y) {
		this.ctx = ctx;
		CapesModule cosmetics = BrisarixCosmetics.capesModule();
		// With no module, the page adds no rows and returns y unchanged.
		if (cosmetics == null) {
			return y;
		}
		y = ClientSettingsPage.addClientSection(ctx, area, y,
				cosmetics.isEnabled() ? "Show capes: on" : "Show capes: off", () -> {
			cosmetics.setEnabled(!cosmetics.isEnabled());
			ctx.saveConfig(); ctx.rebuild();
		});
		y = ClientSettingsPage.addClientSection(ctx, area, y,
				cosmetics.getPhysicsMode().isSimulated() ? "Cape physics: on" : "Cape physics: off", () -> {
			cosmetics.setPhysicsEnabled(!cosmetics.getPhysicsMode().isSimulated());
			ctx.saveConfig(); ctx.rebuild();
		});
		y = ClientSettingsPage.addClientSection(ctx, area, y,
				cosmetics.isCosmeticShaders() ? "Cosmetic shaders: on" : "Cosmetic shaders: off", () -> {
			cosmetics.setCosmeticShaders(!cosmetics.isCosmeticShaders());
			ctx.saveConfig(); ctx.rebuild();
		});
		CapeService capes = BrisarixCosmetics.capeService();
		if (capes == null) {
			return y;
		}
		CapeService.SaveState state = capes.saveState();
		// Recorded before any row is added, so tick can detect a change made after this layout.
		saveState = state;
		String message = switch (state) {
			case SAVING -> "Saving cape selection\u2026";
			case STORAGE_UNAVAILABLE -> "Local storage is unavailable. Saving is paused. Check storage only rechecks access; it does not resume an unconfirmed change.";
			case UNRESOLVED -> "An earlier cape or privacy change is unconfirmed and may still apply later. Resume saving explicitly acknowledges that risk.";
			// Any other state shows no message.
			default -> "";
		};
		// The label row takes 18 of height before the optional button below.
		if (!message.isEmpty()) { ctx.addLabel("Saving", message, area.x() + 10, y, area.width() - 20); y += 18; }
		if (state == CapeService.SaveState.UNRESOLVED || state == CapeService.SaveState.STORAGE_UNAVAILABLE) {
			y = ClientSettingsPage.addClientSection(ctx, area, y, state == CapeService.SaveState.UNRESOLVED
					? "Resume saving" : "Check storage", () -> {
				// The button belongs to the state it was built for; if the state has moved on, the
				// click does nothing and tick rebuilds the page.
				if (capes.saveState() != state) { return; }
				if (state == CapeService.SaveState.UNRESOLVED) capes.resumeSaving();
				else capes.checkStorage();
				ctx.rebuild();
			});
		}
		return y;
	}

	@Override
	public void tick() {
		CapeService capes = BrisarixCosmetics.capeService();
		// ctx is the one stored by layout, so tick depends on layout having run.
		if (capes != null && capes.saveState() != saveState) ctx.rebuild();
	}
}
