package com.brisarix.client.cosmetics.cape.physics;

/**
 * {@code OFF} runs no simulation and has no profile; {@code NORMAL} simulates
 * with the default profile.
 */
public enum CapePhysicsMode {
	/**
	 * OFF's profile is null, so callers check isSimulated before calling profile().
	 */
	OFF(null),
	NORMAL(CapePhysicsProfile.NORMAL);

	private final CapePhysicsProfile profile;

	CapePhysicsMode(CapePhysicsProfile profile) {
		this.profile = profile;
	}

	public boolean isSimulated() {
		return profile != null;
	}

	/** Only meaningful while {@link #isSimulated()}. */
	public CapePhysicsProfile profile() {
		return profile;
	}

	/**
	 * Maps a plain on/off setting onto the only two modes.
	 */
	public static CapePhysicsMode fromToggle(boolean enabled) {
		return enabled ? NORMAL : OFF;
	}
}
