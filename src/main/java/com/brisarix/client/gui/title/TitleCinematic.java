package com.brisarix.client.gui.title;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds work back while the title cinematic is showing: some until the shot is no longer up,
 * some until the cinematic is gone altogether.
 */
public final class TitleCinematic {

	private static final List<Runnable> UNSEEN = new ArrayList<>();
	private static final List<Runnable> LEFT = new ArrayList<>();
	private static boolean showing;
	private static boolean shot;

	private TitleCinematic() {
	}

	/** Runs now if the shot isn't up, otherwise once it no longer is. */
	public static void whenUnseen(final Runnable work) {
		if (shot) {
			UNSEEN.add(work);
		} else {
			work.run();
		}
	}

	/** Runs now if the cinematic isn't showing, otherwise once it no longer is. */
	public static void afterwards(final Runnable work) {
		if (showing) {
			LEFT.add(work);
		} else {
			work.run();
		}
	}

	static void update(final boolean visible, final boolean covered) {
		showing = visible;
		// shot implies visible, so losing visibility releases both lists.
		shot = visible && covered;
		if (!shot) {
			run(UNSEEN);
		}
		if (!visible) {
			run(LEFT);
		}
	}

	/** Runs everything held, at once. */
	public static void releaseHeld() {
		run(UNSEEN);
		run(LEFT);
	}

	private static void run(final List<Runnable> held) {
		if (held.isEmpty()) {
			return;
		}
		// Copying and clearing first keeps the list from changing while it is iterated. Work held
		// again during the run waits for the next release.
		final List<Runnable> work = new ArrayList<>(held);
		held.clear();
		work.forEach(Runnable::run);
	}
}
