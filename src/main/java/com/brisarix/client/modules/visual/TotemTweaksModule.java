/*
 * Holds the totem visual settings read elsewhere: sizes, height, pop animation timing and rotation
 * toggles, an optional size pulse, and particle options. Each setting has a value getter and a
 * getter that returns the setting object. getHeldTotemScale is the only computed value, combining
 * the base size with a time-driven sine pulse.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;

public class TotemTweaksModule extends Module {
	/**
	 * Base held size, 0.1-2.0 in 0.05 steps; getHeldTotemScale returns it unchanged when the pulse
	 * is off.
	 */
	private final DoubleSetting totemSize = addSetting(new DoubleSetting("Totem Size", 1.0, 0.1, 2.0, 0.05));
	private final DoubleSetting totemHeight = addSetting(new DoubleSetting("Totem Height", 0.0, -1.0, 1.0, 0.05));
	private final DoubleSetting totemPopSize = addSetting(new DoubleSetting("Totem Pop Size", 1.0, 0.1, 2.0, 0.05));
	private final BooleanSetting popAnimation = addSetting(
		new BooleanSetting("Totem Pop Animation", true, "Keep the vanilla floating totem animation while allowing visual timing controls."));
	/**
	 * Range 0.25-2.0 in 0.05 steps, default 1.0.
	 */
	private final DoubleSetting animationSpeed = addSetting(new DoubleSetting("Animation Speed", 1.0, 0.25, 2.0, 0.05));
	private final BooleanSetting disableTotemRotations = addSetting(
		new BooleanSetting("Disable Totem Rotations", false, "Keep the vanilla floating totem from rotating on its X, Y, and Z axes."));
	private final BooleanSetting lockPopRotationPosition = addSetting(
		new BooleanSetting("Lock Pop Rotation Position", false, "Keep the vanilla floating totem centered instead of using a random offset."));
	private final BooleanSetting disableTotemEquipAnimation = addSetting(
		new BooleanSetting("Disable Totem Equip Animation", false, "Remove only the first-person equip offset from held Totems."));
	private final BooleanSetting enableTotemSizePulse = addSetting(
		new BooleanSetting("Enable Totem Size Pulse", false, "Smoothly pulse the held Totem size without changing gameplay or input."));
	/**
	 * Minimum and maximum are separate settings, so the minimum can be set above the maximum;
	 * getHeldTotemScale orders the two before using them.
	 */
	private final DoubleSetting minimumTotemSize = addSetting(new DoubleSetting("Minimum Totem Size", 0.9, 0.1, 2.0, 0.05));
	private final DoubleSetting maximumTotemSize = addSetting(new DoubleSetting("Maximum Totem Size", 1.1, 0.1, 2.0, 0.05));
	/**
	 * Cycles per second, since the phase multiplies elapsed seconds by this value and 2π: 0.1
	 * gives a ten-second cycle, and 4.0 gives a quarter-second cycle.
	 */
	private final DoubleSetting totemSizePulseSpeed = addSetting(new DoubleSetting("Totem Size Pulse Speed", 1.0, 0.1, 4.0, 0.1));
	/**
	 * Range 0.25-2.0, narrower than the 0.25-3.0 clamp in ParticleTweakLogic.size.
	 */
	private final DoubleSetting particleSize = addSetting(new DoubleSetting("Totem Particle Size", 1.0, 0.25, 2.0, 0.05));
	private final BooleanSetting showLocalTotemParticles = addSetting(
		new BooleanSetting("Show Local Totem Particles", true, "Show the vanilla Totem particles emitted by the local player."));

	public TotemTweaksModule() {
		super("Totem Tweaks", "Adjusts totem visual sizing within safe bounds.", ModuleCategory.VISUAL);
	}

	public double getTotemSize() {
		return totemSize.getValue();
	}

	public double getTotemHeight() {
		return totemHeight.getValue();
	}

	public double getTotemPopSize() {
		return totemPopSize.getValue();
	}

	public DoubleSetting getTotemSizeSetting() {
		return totemSize;
	}

	public DoubleSetting getTotemHeightSetting() {
		return totemHeight;
	}

	public DoubleSetting getTotemPopSizeSetting() {
		return totemPopSize;
	}

	public BooleanSetting getPopAnimationSetting() {
		return popAnimation;
	}

	public DoubleSetting getAnimationSpeedSetting() {
		return animationSpeed;
	}

	public BooleanSetting getDisableTotemRotationsSetting() {
		return disableTotemRotations;
	}

	public BooleanSetting getLockPopRotationPositionSetting() {
		return lockPopRotationPosition;
	}

	public BooleanSetting getDisableTotemEquipAnimationSetting() {
		return disableTotemEquipAnimation;
	}

	public BooleanSetting getEnableTotemSizePulseSetting() {
		return enableTotemSizePulse;
	}

	public DoubleSetting getMinimumTotemSizeSetting() {
		return minimumTotemSize;
	}

	public DoubleSetting getMaximumTotemSizeSetting() {
		return maximumTotemSize;
	}

	public DoubleSetting getTotemSizePulseSpeedSetting() {
		return totemSizePulseSpeed;
	}

	public DoubleSetting getParticleSizeSetting() {
		return particleSize;
	}

	public BooleanSetting getShowLocalTotemParticlesSetting() {
		return showLocalTotemParticles;
	}

	public double getPopAnimationSize() {
		// Reuses the pop-size setting as the pop animation scale.
		return getTotemPopSize();
	}

	public boolean isPopAnimationEnabled() {
		return popAnimation.getValue();
	}

	public double getAnimationSpeed() {
		return animationSpeed.getValue();
	}

	public boolean isDisableTotemRotations() {
		return disableTotemRotations.getValue();
	}

	public boolean isLockPopRotationPosition() {
		return lockPopRotationPosition.getValue();
	}

	public boolean isDisableTotemEquipAnimation() {
		return disableTotemEquipAnimation.getValue();
	}

	public boolean isTotemSizePulseEnabled() {
		return enableTotemSizePulse.getValue();
	}

	public double getMinimumTotemSize() {
		return minimumTotemSize.getValue();
	}

	public double getMaximumTotemSize() {
		return maximumTotemSize.getValue();
	}

	public double getTotemSizePulseSpeed() {
		return totemSizePulseSpeed.getValue();
	}

	public double getParticleSize() {
		return particleSize.getValue();
	}

	public boolean isShowLocalTotemParticles() {
		return showLocalTotemParticles.getValue();
	}

	/** Held-Totem scale, optionally pulsing between the minimum and maximum sizes, clamped to 0.1-2.0. */
	public float getHeldTotemScale() {
		double base = getTotemSize();
		// With the pulse off, the base size is returned without the clamp below.
		if (!isTotemSizePulseEnabled()) return (float) base;

		// Taking min and max of both settings keeps the pulse valid when the two are set in
		// reverse.
		double minimum = Math.min(getMinimumTotemSize(), getMaximumTotemSize());
		double maximum = Math.max(getMinimumTotemSize(), getMaximumTotemSize());
		// System.nanoTime has an arbitrary origin, so only the rate of the phase matters, not
		// where a cycle starts.
		double phase = System.nanoTime() / 1_000_000_000.0 * getTotemSizePulseSpeed() * Math.PI * 2.0;
		// Maps the sine's -1..1 range onto 0..1.
		double pulse = (Math.sin(phase) + 1.0) * 0.5;
		// With the defaults 0.9 and 1.1 at speed 1: a quarter second into a cycle, sin is 1, so
		// pulse is 1 and the multiplier is 1.1; at three quarters, the multiplier is 0.9.
		double multiplier = minimum + (maximum - minimum) * pulse;
		// A base of 2.0 times 1.1 gives 2.2, which is clamped to 2.0; 0.1 times 0.1 gives 0.01,
		// which is raised to 0.1.
		return (float) Math.max(0.1, Math.min(2.0, base * multiplier));
	}
}
