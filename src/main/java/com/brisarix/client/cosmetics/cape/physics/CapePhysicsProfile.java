/*
 * Holds the solver tuning that the controller and the motion sampler read. Counts, forces and
 * speed caps are stored as given, while angles in degrees are turned into radians, a tangent, or
 * sines and cosines once, at construction. Per-joint stiffness and bend limits are interpolated
 * linearly down the chain, and only the constructor writes the per-joint arrays.
 */
package com.brisarix.client.cosmetics.cape.physics;

/**
 * Immutable tuning for one physics mode. A mode is a complete solver profile
 * rather than a multiplier on global constants.
 *
 * <p>A disabled mode has no profile.
 */
public final class CapePhysicsProfile {
	/** Default tuning. */
	public static final CapePhysicsProfile NORMAL = new CapePhysicsProfile(
			4, 0.8f, 0.056f, 9f, 0.75f, 0.7f, 0.55f, 5f, 75f,
			10f, 14f, 30f, 12f, 4.0d, 75f, 12, 0.4f, 0.6f);

	/**
	 * Clamped to at least 1, because the controller uses 1/substeps as its step length.
	 */
	public final int substeps;
	public final float gravity;
	public final float airDrag;
	public final float maxAirSpeed;
	public final float relativeDamping;
	public final float restAngleRad;
	/**
	 * The controller raises the minimum Z by this much per pixel below the anchor; a 5° rest angle
	 * gives about 0.087.
	 */
	public final float restSlope;
	public final float topMaxPitchRad;
	/**
	 * The controller scales this from zero at joint 1 to its full value at joint 8, so the top
	 * segment gets no sideways offset; 30° gives 0.5.
	 */
	public final float sideLimitSin;
	public final float maxRelativeSpeed;
	/**
	 * The sampler compares the squared tick movement against this value squared.
	 */
	public final double teleportDistanceBlocks;
	public final float maxYawStepDeg;
	public final int settleTicks;
	public final float inputFollow;
	public final float turnFollow;

	/** Per-joint stiffness for joints {@code 2..8}, interpolated from top to bottom. */
	final float[] bendStiffness = new float[9];
	/** Per-joint bend limit as a direction cosine from the parent segment. */
	final float[] bendLimitCos = new float[9];
	/**
	 * Kept beside the cosine so the controller can rebuild a clamped direction without
	 * trigonometry.
	 */
	final float[] bendLimitSin = new float[9];

	public CapePhysicsProfile(
			int substeps,
			float gravity,
			float airDrag,
			float maxAirSpeed,
			float relativeDamping,
			float topStiffness,
			float bottomStiffness,
			float restAngleDeg,
			float topMaxPitchDeg,
			float topBendDeg,
			float bottomBendDeg,
			float sideLimitDeg,
			float maxRelativeSpeed,
			double teleportDistanceBlocks,
			float maxYawStepDeg,
			int settleTicks) {
		// Both follow rates default to 1, so the frame velocity and turn take each tick's input at
		// once.
		this(substeps, gravity, airDrag, maxAirSpeed, relativeDamping, topStiffness,
				bottomStiffness, restAngleDeg, topMaxPitchDeg, topBendDeg, bottomBendDeg,
				sideLimitDeg, maxRelativeSpeed, teleportDistanceBlocks, maxYawStepDeg,
				settleTicks, 1.0f, 1.0f);
	}

	public CapePhysicsProfile(
			int substeps,
			float gravity,
			float airDrag,
			float maxAirSpeed,
			float relativeDamping,
			float topStiffness,
			float bottomStiffness,
			float restAngleDeg,
			float topMaxPitchDeg,
			float topBendDeg,
			float bottomBendDeg,
			float sideLimitDeg,
			float maxRelativeSpeed,
			double teleportDistanceBlocks,
			float maxYawStepDeg,
			int settleTicks,
			float inputFollow,
			float turnFollow) {
		// Follow rates are clamped to [0.05, 1] rather than rejected.
		this.inputFollow = Math.max(0.05f, Math.min(1f, inputFollow));
		this.turnFollow = Math.max(0.05f, Math.min(1f, turnFollow));
		this.substeps = Math.max(1, substeps);
		this.gravity = gravity;
		this.airDrag = airDrag;
		this.maxAirSpeed = maxAirSpeed;
		this.relativeDamping = relativeDamping;
		this.restAngleRad = (float) Math.toRadians(restAngleDeg);
		this.restSlope = (float) Math.tan(this.restAngleRad);
		this.topMaxPitchRad = (float) Math.toRadians(topMaxPitchDeg);
		this.sideLimitSin = (float) Math.sin(Math.toRadians(sideLimitDeg));
		this.maxRelativeSpeed = maxRelativeSpeed;
		this.teleportDistanceBlocks = teleportDistanceBlocks;
		this.maxYawStepDeg = maxYawStepDeg;
		// A negative count becomes 0, so settling only resets to rest.
		this.settleTicks = Math.max(0, settleTicks);

		// Depth runs from 0 at joint 2 to 1 at joint 8; for joint 5 in NORMAL it is 0.5, giving
		// stiffness 0.625 and a 12° bend. Entries 0 and 1 stay zero, so the top segment gets no
		// stiffness pull.
		int lowerSegments = Math.max(1, 6);
		for (int i = 2; i < 9; i++) {
			float depth = (float) (i - 2) / lowerSegments;
			bendStiffness[i] = topStiffness + (bottomStiffness - topStiffness) * depth;
			double bend = Math.toRadians(topBendDeg + (bottomBendDeg - topBendDeg) * depth);
			bendLimitCos[i] = (float) Math.cos(bend);
			bendLimitSin[i] = (float) Math.sin(bend);
		}
	}
}
