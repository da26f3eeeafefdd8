/*
 * Keeps four hidden offsets: X and Z for every dimension other than the End, and a separate X and
 * Z pair for the End. Each offset starts at a value from FakeCoords.randomOffset. The constructor
 * stores the instance in a static field so that current() can serve static callers. current()
 * returns FakeCoords.NONE while the module is disabled or not yet constructed. coords() rebuilds
 * its cached FakeCoords only when a normalized setting differs from it, so randomize and
 * clearOffsets take effect on the next call.
 */
package com.brisarix.client.modules.world;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.f3.FakeCoords;

import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.minecraft.class_310;
import net.minecraft.class_638;

public final class FakeCoordinatesModule extends Module {

	/**
	 * Holds the most recently constructed module. It is null before construction, and current()
	 * then returns NONE.
	 */
	private static FakeCoordinatesModule instance;

	private final DoubleSetting offsetX = addSetting(offset("X Offset", "Added to X on screen, in Overworld blocks."));
	private final DoubleSetting offsetZ = addSetting(offset("Z Offset", "Added to Z on screen, in Overworld blocks."));
	// The End keeps its own pair of offsets.
	private final DoubleSetting endOffsetX = addSetting(offset("End X Offset", "Added to X on screen in the End."));
	private final DoubleSetting endOffsetZ = addSetting(offset("End Z Offset", "Added to Z on screen in the End."));

	/**
	 * This starts as NONE, so the first coords() call rebuilds unless every normalized setting
	 * already equals NONE's fields.
	 */
	private FakeCoords coords = FakeCoords.NONE;

	public FakeCoordinatesModule() {
		super("Fake Coordinates", "Show offset coordinates on screen without changing anything sent to the server.",
				ModuleCategory.WORLD);
		setAddedIn("1.0.49");
		instance = this;
	}

	/**
	 * This is static because field initializers call it. Each call draws its own random default,
	 * so the four settings start independently.
	 */
	private static DoubleSetting offset(String name, String description) {
		// Hidden setting with a random starting offset.
		return (DoubleSetting) new DoubleSetting(name, FakeCoords.randomOffset(ThreadLocalRandom.current()),
				-28_999_936d, 28_999_936d, 128d, description).setHidden(true);
	}

	/** The active offsets while the module is enabled, otherwise none. */
	public static FakeCoords current() {
		// Reading the static field into a local once ensures the null check and the use see the
		// same reference.
		FakeCoordinatesModule module = instance;
		return module != null && module.isEnabled() ? module.coords() : FakeCoords.NONE;
	}

	/** The dimension of the loaded world, or the Overworld when there is none. */
	public static FakeCoords.Dimension dimension() {
		class_638 world = class_310.method_1551().field_1687;
		return world == null ? FakeCoords.Dimension.OVERWORLD : FakeCoords.Dimension.of(world.method_27983());
	}

	/**
	 * Cached fields are compared with normalize(setting) rather than the raw value. A cache
	 * holding normalized values is then not rebuilt on every call.
	 */
	public FakeCoords coords() {
		// Rebuilt only when a normalized setting no longer matches the cached offsets.
		if (coords.overworldX() != FakeCoords.normalize(offsetX.getValue())
				|| coords.overworldZ() != FakeCoords.normalize(offsetZ.getValue())
				|| coords.endX() != FakeCoords.normalize(endOffsetX.getValue())
				|| coords.endZ() != FakeCoords.normalize(endOffsetZ.getValue())) {
			// The raw setting values are passed in here, not the normalized ones used in the check
			// above.
			coords = new FakeCoords(offsetX.getValue(), offsetZ.getValue(), endOffsetX.getValue(), endOffsetZ.getValue());
		}
		return coords;
	}

	public DoubleSetting offsetX() { return offsetX; }
	public DoubleSetting offsetZ() { return offsetZ; }
	public DoubleSetting endOffsetX() { return endOffsetX; }
	public DoubleSetting endOffsetZ() { return endOffsetZ; }

	/** Picks four new offsets. */
	public void randomize(RandomGenerator random) {
		offsetX.setValue(FakeCoords.randomOffset(random));
		offsetZ.setValue(FakeCoords.randomOffset(random));
		endOffsetX.setValue(FakeCoords.randomOffset(random));
		endOffsetZ.setValue(FakeCoords.randomOffset(random));
	}

	/** Back to the real coordinates. */
	public void clearOffsets() {
		// Zeroing the settings here changes the returned offsets on the next coords() call.
		offsetX.setValue(0d);
		offsetZ.setValue(0d);
		endOffsetX.setValue(0d);
		endOffsetZ.setValue(0d);
	}
}
