package com.brisarix.client.core.config;

/*
Logic for migrating the Scoreboard Toggle module's enabled flag plus the old Show Scoreboard setting.
*/
public final class ScoreboardConfigMigration {
	private ScoreboardConfigMigration() {
	}

	/**
	 * Maps the legacy Scoreboard Toggle module's enabled flag and its persisted
	 * "Show Scoreboard" setting to whether the scoreboard is visible.
	 *
	 * The scoreboard was hidden only when the module was enabled <em>and</em>
	 * "Show Scoreboard" was disabled; it stays visible otherwise.
	 */
	public static boolean visible(boolean oldModuleEnabled, boolean oldShowScoreboard) {
		// Hidden only when the module was enabled and showing was off. For example (true, false)
		// gives false, and every other pair gives true.
		return !oldModuleEnabled || oldShowScoreboard;
	}
}
