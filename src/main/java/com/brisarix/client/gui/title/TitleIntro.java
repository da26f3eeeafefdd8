package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.gui.title.rig.BedrockAnimation;
import com.brisarix.client.gui.title.rig.RigPose;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The title screen's intro: a card, then a sequence of Bedrock animation clips, then idle loops
 * picked at random, with walk and run cycles layered over the figure while it moves.
 */
final class TitleIntro {

	/**
	 * Order matters: tick() moves to the next ordinal, and CLIP_NAMES and CHERRY_CLIP_NAMES are
	 * indexed by ordinal. IDLE must stay last, since it is the only phase that never advances.
	 */
	enum Phase { CARD, ARRIVAL, FACE, MENACE, SPEAR_POINT, SPEAR_PLANT, SWORD, TURN, WALK_TO_SPOT, IDLE }

	/** What the figure holds in hand this frame. */
	enum Held { NOTHING, SPEAR, SPEAR_LEVELLED, SPEAR_PLANTED, SWORD }

	/** The animation file, and its scene clips by phase; IDLE picks one of the idle variants. */
	private static final class_2960 CLIPS = class_2960.method_60655("brisarix-client",
			"animations/title.animation.json");
	/**
	 * One entry per Phase in declaration order. CARD and IDLE are null because they take their
	 * clips elsewhere.
	 */
	private static final String[] CLIP_NAMES = {
			null,
			"animation.brisarix.title.scene1_arrival",
			"animation.brisarix.title.scene2_face",
			"animation.brisarix.title.scene3_menace",
			"animation.brisarix.title.scene6_spear_point",
			"animation.brisarix.title.scene8_spear_plant",
			"animation.brisarix.title.scene9_sword",
			"animation.brisarix.title.scene4_turn",
			"animation.brisarix.title.scene5_walk",
			null
	};

	/** Idle loops picked at random once the intro has played. */
	private static final String[] IDLE_VARIANTS = {
			"animation.brisarix.title.idle_breathe",
			"animation.brisarix.title.idle_look",
			"animation.brisarix.title.idle_tower",
			"animation.brisarix.title.idle_stretch",
			"animation.brisarix.title.idle_menace",
			"animation.brisarix.title.idle_shift"
	};
	private static final String IDLE_ENTER = "animation.brisarix.title.idle_enter";

	/** Scene clips by phase for the cherry blossom theme. */
	private static final String[] CHERRY_CLIP_NAMES = {
			null,
			"animation.brisarix.title.cherry1_steps",
			"animation.brisarix.title.cherry2_face",
			"animation.brisarix.title.cherry3_breeze",
			"animation.brisarix.title.cherry4_brush",
			"animation.brisarix.title.cherry5_chicks",
			"animation.brisarix.title.cherry6_petal",
			"animation.brisarix.title.cherry7_smile",
			"animation.brisarix.title.cherry8_stroll",
			null
	};

	/** The idle variants the cherry blossom theme picks from. */
	private static final int[] CHERRY_IDLES = {0, 1, 3, 5};

	/** How long the card is held in the cherry blossom theme. */
	private static final float CHERRY_CARD_SECONDS = 4.285714F;

	/** Sentinel for IDLE_ENTER on the variant axis. */
	private static final int ENTER = -1;

	/** How long the blend from one idle clip into the next takes. */
	private static final float IDLE_BLEND_SECONDS = 0.7F;
	/** Walk and run loops layered over the scene while the figure moves. */
	private static final String WALK_CYCLE = "animation.brisarix.title.walk_cycle";
	private static final String RUN_CYCLE = "animation.brisarix.title.run_cycle";
	/**
	 * Bone indices into RigPose. The root's position is the figure's, and the camera and target
	 * bones' positions place the camera.
	 */
	private static final int ROOT = 0;
	private static final int CAMERA = 7;
	private static final int TARGET = 8;

	/** The card held before anything moves. */
	private static final float CARD_SECONDS = 4.52F;
	/** How long the UI takes to fade in after the card. */
	private static final float UI_FADE_SECONDS = 1.0F;
	/** Beats take no time in Bedrock: this short fade-from-black is what reads as a cut. */
	private static final float CUT_SECONDS = 0.14F;
	/** Blocks covered by one walk cycle. */
	private static final float BLOCKS_PER_WALK = 1.3F;
	/** Blocks covered by one run cycle. */
	private static final float BLOCKS_PER_RUN = 3.2F;

	/**
	 * Static, so once the intro has played, later instances start in IDLE with a random variant
	 * and the UI fully shown.
	 */
	static boolean played;
	/**
	 * Loaded once on first use. After a failed load the map is empty, every clip is null, and each
	 * clipless phase lasts zero seconds, advancing one phase per tick.
	 */
	private static Map<String, BedrockAnimation> clips;

	private final boolean cherry = TitleTheme.current() == TitleTheme.CHERRY_BLOSSOM;
	final RigPose pose = new RigPose();
	private final RigPose walkPose = new RigPose();
	private final RigPose runPose = new RigPose();
	private final RigPose blendPose = new RigPose();
	private final Random random = new Random();

	/**
	 * Field initializers run in order, so cherry and random must stay declared above this line.
	 */
	private int idleVariant = TitleIntro.played ? randomIdle() : ENTER;
	private BedrockAnimation blendFrom;
	/** Seconds since the idle phase began. */
	private float sinceIdle;

	private float idleBlend = 1.0F;
	private Phase phase = TitleIntro.played ? Phase.IDLE : Phase.CARD;
	private float time;

	/** Time into SPEAR_POINT at which the spear is in hand. */
	static final float SPEAR_GRAB = 0.55F;

	/** Time into SPEAR_POINT at which the spear is levelled. */
	static final float SPEAR_READY = 1.3F;

	/** Spear dust starts this long after the entrance, and takes this long to settle. */
	private static final float DUST_AT = 5.0F;
	private static final float DUST_SECONDS = 4.0F;

	/** The sword wipe's window within the SWORD scene. */
	private static final float WIPE_FROM = 3.7F;
	private static final float WIPE_TO = 5.9F;

	/** Position in the walk cycle, 0..1. */
	private float stridePhase;
	/** Blend from walk (0) to run (1), scaled by the stride amplitude. */
	private float running;

	/** Seconds since the walk into idle ended, or -1 when there was none. */
	private float sinceEntrance = -1.0F;

	/** Ring strength, eased in once the entrance is over. */
	private float ring;

	private static final float ENTRANCE_SKID = 4.73F;
	/** How far into a stride the figure sells, eased so the first step doesn't pop. */
	private float strideAmplitude;
	/** Aura strength, eased toward the current phase's glow. */
	private float aura;
	private float sinceCard = TitleIntro.played ? 1.0F : 0.0F;
	private float lastX = Float.NaN;
	private float lastZ;

	Phase phase() {
		return phase;
	}

	/** Jumps straight to the idle loops. */
	void skip() {
		sinceEntrance = -1.0F;
		phase = Phase.IDLE;
		idleVariant = randomIdle();
		// Well past the 1.4 s ease, so in the cherry theme the letterbox is already gone.
		sinceIdle = 10.0F;
		time = 0.0F;
		lastX = Float.NaN;
		strideAmplitude = 0.0F;
		idleBlend = 1.0F;
		sinceCard = 1.0F;
		played = true;
	}

	void tick(final float dt, final Events events) {
		BedrockAnimation clip = clip(phase);
		final float before = time;
		time += dt;
		if (phase != Phase.CARD) {
			sinceCard += dt;
		}

		fire(clip, before, time, events);

		// The card's length comes from the theme, not from a clip.
		float length = phase == Phase.CARD ? cardSeconds() : (clip == null ? 0.0F : clip.length);
		if (phase == Phase.IDLE && clip != null && time >= length) {
			blendFrom = clip; // the old variant's last frame, blended out of
			final int last = idleVariant;
			// Re-rolls until the variant differs; both idle sets hold at least two variants, and
			// from ENTER any pick differs.
			do {
				idleVariant = randomIdle();
			} while (idleVariant == last);
			idleBlend = 0.0F;
			// Overshoot carries into the next clip; with length 3.0 and time 3.05, the new clip
			// starts at 0.05.
			time -= length;
			// clip(IDLE) depends on idleVariant, so it must be fetched again after the change.
			clip = clip(phase);
		}
		// Only one phase advances per tick; leftover time at or past the next length advances
		// again on the next tick.
		if (phase != Phase.IDLE && time >= length) {
			// leaving the card strikes lightning
			if (phase == Phase.CARD) {
				events.lightning();
			}
			phase = Phase.values()[phase.ordinal() + 1];
			time -= length;
			clip = clip(phase);
			lastX = Float.NaN; // no speed carried across a scene cut
			strideAmplitude = 0.0F;
			if (phase == Phase.IDLE) {
				played = true;
				sinceIdle = 0.0F;
				if (cherry) {
					// blend from the stroll's last frame straight into an idle loop
					blendFrom = clip(Phase.WALK_TO_SPOT);
					idleVariant = randomIdle();
					idleBlend = 0.0F;
					sinceEntrance = -1.0F;
				} else {
					// start the entrance clock
					sinceEntrance = time;
				}
			}
			// Starting from -1 also fires markers at the new clip's first instant, up to the
			// carried-over time.
			fire(clip, -1.0F, time, events);
		}

		pose.reset();
		final BedrockAnimation shown = phase == Phase.CARD ? clip(Phase.ARRIVAL) : clip;
		if (shown != null) {
			// During the card, the arrival clip is held on its first frame.
			shown.sample(phase == Phase.CARD ? 0.0F : time, pose);
		}
		if (phase == Phase.IDLE) {
			sinceIdle += dt;
		}

		// blend from the previous clip's last frame into the new idle clip
		if (phase == Phase.IDLE && idleBlend < 1.0F && blendFrom != null) {
			idleBlend = Math.min(1.0F, idleBlend + dt / IDLE_BLEND_SECONDS);
			if (blendFrom != null) {
				blendPose.reset();
				// Sampled at its length, so the old clip holds its last frame.
				blendFrom.sample(blendFrom.length, blendPose);
				// Smoothstep: idleBlend 0.25 gives k = 0.15625, and 0.5 gives 0.5.
				final float k = idleBlend * idleBlend * (3.0F - 2.0F * idleBlend);
				for (int i = 0; i < pose.rot.length; i++) {
					pose.rot[i] = blendPose.rot[i] + (pose.rot[i] - blendPose.rot[i]) * k;
					pose.pos[i] = blendPose.pos[i] + (pose.pos[i] - blendPose.pos[i]) * k;
				}
			}
		}

		if (sinceEntrance >= 0.0F) {
			sinceEntrance += dt;
		}

		layerWalk(dt, events);
		// the ring comes up in idle once the entrance is over
		final boolean ringOn = phase == Phase.IDLE && (sinceEntrance < 0.0F || sinceEntrance > 4.53F);
		// Eases toward the target by min(1, 3·dt) of the gap per tick, so at dt 0.05 it closes
		// 15%.
		ring += ((ringOn ? 1 : 0) - ring) * Math.min(1.0F, dt * 3.0F);
		// the aura is brightest in the menace and spear plant scenes, and off in the cherry blossom theme
		final float glow = cherry ? 0.0F : (phase == Phase.MENACE || phase == Phase.SPEAR_PLANT ? 1.0F : (phase == Phase.IDLE ? 0.4F : 0.3F));
		aura += (glow - aura) * Math.min(1.0F, dt * 3.0F);
	}

	/** Lays the walking clip over the pose while the figure is moving, and reports its phase as footsteps. */
	private void layerWalk(final float dt, final Events events) {
		// the root track is the figure's position, in pixels
		final float x = pose.pos(ROOT, 0) / 16.0F;
		final float z = pose.pos(ROOT, 2) / 16.0F;
		// Blocks per second of root travel. A NaN lastX, set at cuts, makes the first sample zero.
		final float speed = Float.isNaN(lastX) || dt <= 0.0F ? 0.0F
				: (float) Math.hypot(x - lastX, z - lastZ) / dt;
		lastX = x;
		lastZ = z;
		// ease the amplitude - the first step fades in, the last one fades out, rather than popping
		strideAmplitude += (Math.min(1.0F, speed / 1.2F) - strideAmplitude) * Math.min(1.0F, dt * 8.0F);

		final BedrockAnimation walk = clips == null ? null : clips.get(WALK_CYCLE);
		final BedrockAnimation run = clips == null ? null : clips.get(RUN_CYCLE);
		if (walk == null || strideAmplitude < 0.01F) {
			running = 0.0F;
			return;
		}
		// how far toward the run cycle the pace is
		final float running = run == null ? 0.0F : Math.min(1.0F, Math.max(0.0F, (speed - 2.0F) / 2.4F));
		this.running = running * strideAmplitude;
		// the stride grows with the pace, measured in blocks per cycle
		final float blocksPerCycle = BLOCKS_PER_WALK + (BLOCKS_PER_RUN - BLOCKS_PER_WALK) * running;
		// a minimum pace keeps the cycle turning while the figure slows
		final float pacingSpeed = Math.max(speed, 0.4F);
		// At 2.6 blocks/s over 1.3 blocks per cycle, a 0.05 s tick advances a tenth of a cycle.
		final float stride = stridePhase + dt * pacingSpeed / blocksPerCycle;
		// a foot lands at each half of the cycle
		if (strideAmplitude > 0.3F && ((int) (stride * 2) != (int) (stridePhase * 2))) {
			events.footstep(running);
		}
		stridePhase = stride % 1.0F;

		walkPose.reset();
		walk.sample(stridePhase * walk.length, walkPose);
		if (running > 0.0F) {
			// the same phase in the run cycle
			runPose.reset();
			run.sample(stridePhase * run.length, runPose);
		}
		for (int i = 0; i < 21; i++) {
			final float rot = walkPose.rot[i] + (running > 0.0F ? (runPose.rot[i] - walkPose.rot[i]) * running : 0.0F);
			final float tr = walkPose.pos[i] + (running > 0.0F ? (runPose.pos[i] - walkPose.pos[i]) * running : 0.0F);
			// Added on top of the scene pose, so the cycle fades with the amplitude.
			pose.rot[i] += rot * strideAmplitude;
			pose.pos[i] += tr * strideAmplitude;
		}
	}

	/** Forwards a clip's marker events between two times to the host's callbacks. */
	private static void fire(BedrockAnimation clip, float from, float to, Events events) {
		if (clip == null) {
			return;
		}
		for (String event : clip.eventsBetween(from, to)) {
			// Lightning is checked first, so a sound marker whose name contains "lightning"
			// strikes instead of playing.
			if (event.contains("lightning")) {
				events.lightning();
			} else if (event.startsWith("sound:")) {
				events.cue(event.substring("sound:".length()));
			} else if (event.contains("skid") || event.contains("burst")) {
				events.arrived();
			}
		}
	}

	/** Whether the figure is in a regular idle loop. */
	boolean atRest() {
		// False during the entering idle.
		return phase == Phase.IDLE && idleVariant != ENTER;
	}

	float card() {
		return phase == Phase.CARD ? Math.min(1.0F, time / cardSeconds()) : 1.0F;
	}

	/** How long the opening card is held for this theme. */
	private float cardSeconds() {
		return cherry ? CHERRY_CARD_SECONDS : CARD_SECONDS;
	}

	/** Picks an idle variant for this theme. */
	private int randomIdle() {
		return cherry ? CHERRY_IDLES[random.nextInt(CHERRY_IDLES.length)] : random.nextInt(IDLE_VARIANTS.length);
	}

	/** Whether the cherry blossom theme is showing. */
	boolean cherry() {
		return cherry;
	}

	/** Seconds into the current phase. */
	float sceneTime() {
		return time;
	}

	/** Mist over the scene, 0..1. */
	float mist() {
		if (cherry) {
			return 0.0F;
		}
		if (phase == Phase.CARD) return 1.0F;
		// the entering idle clears the mist it starts in
		if (phase == Phase.IDLE && idleVariant == ENTER) {
			// Holds at 0.9 until 1.2 s, then clears by 3.4 s.
			final float t = Math.min(1.0F, Math.max(0.0F, (time - 1.2F) / 2.2F));
			return 0.9F * (1.0F - t * t * (3.0F - 2.0F * t));
		}
		// the arrival clears it too
		if (phase != Phase.ARRIVAL) return 0.0F;
		// Clears between 0.5 s and 2.1 s into the arrival.
		final float t = Math.min(1.0F, Math.max(0.0F, (time - 0.5F) / 1.6F));
		return 1.0F - t * t * (3.0F - 2.0F * t);
	}

	/** UI opacity, fading in after the card. */
	float uiAlpha() {
		return Math.min(1.0F, sinceCard / UI_FADE_SECONDS);
	}

	/** Cuts are instant in Bedrock: this short opacity spike is what the eye reads as one. */
	float cut() {
		final boolean cutIn = phase != Phase.CARD && phase != Phase.ARRIVAL
				&& !(phase == Phase.IDLE && idleVariant != ENTER);
		// 1 at a phase's start and 0 after 0.14 s; at 0.07 s it is 0.5. It covers the entering
		// idle but not the card, the arrival or the regular loops.
		return cutIn ? Math.max(0.0F, 1.0F - time / CUT_SECONDS) : 0.0F;
	}

	/** Cinematic bars, eased away once the figure is idle. */
	float letterbox() {
		if (phase != Phase.IDLE) return 0.1F;
		final float t = idleVariant == ENTER ? Math.min(1.0F, time / 1.4F)
				: (cherry ? Math.min(1.0F, sinceIdle / 1.4F) : 1.0F);
		return 0.1F * (1.0F - t * t * (3.0F - 2.0F * t));
	}

	/** Figure root position, in blocks. */
	float figure(int axis) {
		return pose.pos(ROOT, axis) / 16.0F;
	}

	/** Which way the figure faces. */
	float facing() {
		return pose.rot(ROOT, 1);
	}

	float camera(int axis) {
		return pose.pos(CAMERA, axis) / 16.0F;
	}

	float target(int axis) {
		return pose.pos(TARGET, axis) / 16.0F;
	}

	/** Camera roll. */
	float roll() {
		return pose.rot(CAMERA, 2);
	}

	/** Tangent of half the vertical field of view; narrower for the spear point scene. */
	float tanHalfFov() {
		return (float) Math.tan(Math.toRadians(!cherry && phase == Phase.SPEAR_POINT ? 16.0 : 22.5));
	}

	/** Playback speed of the current scene. */
	float sceneSpeed() {
		if (cherry) {
			return phase == Phase.SWORD ? 0.6F : 1.0F;
		}
		return switch (phase) {
			case FACE -> 0.45F;
			case TURN -> 0.6F;
			case SWORD -> 0.5F;
			case SPEAR_PLANT -> 0.4F;
			default -> 1.0F;
		};
	}

	/** What the figure holds this frame. */
	Held held() {
		if (cherry) {
			return Held.NOTHING;
		}
		return switch (phase) {
			case SPEAR_POINT -> time < SPEAR_GRAB ? Held.NOTHING
					: (time < SPEAR_READY ? Held.SPEAR : Held.SPEAR_LEVELLED);
			case SPEAR_PLANT -> Held.SPEAR_PLANTED;
			case SWORD -> Held.SWORD;
			default -> Held.NOTHING;
		};
	}

	/** How far the sword wipe has run, 0..1. */
	float swordWiped() {
		return phase == Phase.SWORD && !cherry ? Math.min(1.0F, Math.max(0.0F, (time - WIPE_FROM) / (WIPE_TO - WIPE_FROM))) : 0.0F;
	}

	/** Walk-to-run blend. */
	float running() {
		return running;
	}

	/** How far the spear dust has settled, 0..1. */
	float spearDust() {
		if (cherry) return 1.0F;
		if (phase != Phase.IDLE) return 0.0F;
		// Settles between 5 and 9 seconds after the entrance; with no entrance clock it counts as
		// settled.
		return sinceEntrance < 0.0F ? 1.0F : Math.min(1.0F, Math.max(0.0F, (sinceEntrance - DUST_AT) / DUST_SECONDS));
	}

	/** Ticks the spear has been in use since it was levelled, capped at 18. */
	float spearUseTicks() {
		// 1.3 s is the same value as SPEAR_READY. At 1.6 s this gives 6 ticks, and from 2.2 s on
		// it stays at 18.
		return Math.min(18.0F, Math.max(0.0F, (time - 1.3F) * 20.0F));
	}

	float ring() {
		return ring;
	}

	float aura() {
		return aura;
	}

	private BedrockAnimation clip(Phase phase) {
		if (phase == Phase.IDLE) {
			return clip(variantName(idleVariant));
		}

		if (cherry) {
			final String name = CHERRY_CLIP_NAMES[phase.ordinal()];
			return name == null ? null : clip(name);
		}
		return staticClip(phase);
	}

	private static String variantName(final int variant) {
		return variant == ENTER ? IDLE_ENTER : IDLE_VARIANTS[variant];
	}

	private static BedrockAnimation clip(final String name) {
		if (clips == null) {
			clips = load();
		}
		return clips.get(name);
	}

	private static BedrockAnimation staticClip(final Phase phase) {
		if (clips == null) {
			clips = load();
		}
		final String name = phase == Phase.IDLE ? IDLE_VARIANTS[0] : CLIP_NAMES[phase.ordinal()];
		return name == null ? null : clips.get(name);
	}

	private static Map<String, BedrockAnimation> load() {
		try (Reader reader = class_310.method_1551().method_1478().openAsReader(CLIPS)) {
			return BedrockAnimation.parse(reader);
		} catch (Exception e) {
			BrisarixClient.LOGGER.error("Title animation {} could not be loaded", CLIPS, e);
			// An empty map leaves every clip null rather than failing the screen.
			return Map.of();
		}
	}

	/** The scene's presentation cues, forwarded to the host. */
	interface Events {
		void lightning();

		void arrived();

		default void cue(final String sound) {
		}

		/** Fires twice per walk cycle, as each foot lands, with the run blend. */
		default void footstep(final float gait) {
		}
	}

	/** The scene clip names, the entering idle and the idle variants. */
	static List<String> clipNames() {
		// Skips the null first and last entries for CARD and IDLE.
		final List<String> names = new ArrayList<>(Arrays.asList(CLIP_NAMES).subList(1, CLIP_NAMES.length - 1));
		names.add(IDLE_ENTER);
		names.addAll(Arrays.asList(IDLE_VARIANTS));
		return names;
	}
}
