package com.brisarix.client.gui.title;

import com.brisarix.client.gui.title.rig.PoseBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10009;
import net.minecraft.class_10017;
import net.minecraft.class_10037;
import net.minecraft.class_10042;
import net.minecraft.class_10080;
import net.minecraft.class_10693;
import net.minecraft.class_10702;
import net.minecraft.class_10756;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_9273;
import net.minecraft.class_9848;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/// The title scene's crowd: a hen with her chicks in the foreground, a
/// villager in the plaza and an iron golem. Drawn through headless entity
/// render states (chicks through [CrowdRenderer.Chick]), split into a main
/// and a near pass, and contributing posed boxes to [ShadowCasters].
///
/// Now and then a chick runs out to stare at the camera or the figure, and
/// rarely one shows off at the staged spot before running back.
public final class TitleCrowd {

    /// Render-state slot for the golem's wave arm raise (0..1).
    public static final RenderStateDataKey<Float> WAVE =
        RenderStateDataKey.create(() -> "brisarix-client:title_wave");

    private static final class_10756 TEMPERATE = new class_10756(new class_10693(class_10756.class_10757.field_56542,
        class_2960.method_60656("entity/chicken/temperate_chicken")), class_10702.field_56285);

    /// Ground obstacles as (x, z, half width, half depth).
    private static final float[][] OBSTACLES = {{-7.5f, -33f, 2.5f, 2f}, {9f, -35.5f, 3f, 2.5f},
        {-8.5f, -44.5f, 2.5f, 2.5f}, {8f, -48f, 2f, 2f}, {5f, -30f, 1f, 1f},
        {9f, -27f, 3.5f, 4.5f}, {-6f, -20f, 3.5f, 4.5f}, {5.5f, -17.5f, 0.5f, 0.5f}};
    /// Light factor for a mob standing in shade.
    private static final float SHADE = 0.7f;
    /// Direction toward the sun.
    private static final float[] SUN = {0.4851f, 0.4851f, -0.7276f};
    /// Shadow-casting boxes as (minX, minY, minZ, maxX, maxY, maxZ).
    private static final float[][] SHADE_BOXES = {{-11f, 0f, -36f, -4f, 7f, -30f},
        {5f, 0f, -39f, 13f, 7f, -32f}, {-12f, 0f, -48f, -5f, 7f, -41f},
        {5f, 0f, -51f, 11f, 6f, -45f}, {0f, 2f, -18f, 9f, 6f, -12f},
        {5f, 0f, -18f, 6f, 4f, -17f}};
    private static final float FLOCK_X = 3f;
    private static final float FLOCK_Z = -15f;
    private static final float CAMERA_X = 0f;
    private static final float CAMERA_Z = -8.5f;
    private static final float FIGURE_X = 0.81f;
    private static final float FIGURE_Z = -11.4f;
    private static final float PLAZA_X = 0f;
    private static final float PLAZA_Z = -40f;
    /// Length of the golem's wave, in seconds.
    private static final float WAVE_TIME = 2.2f;

    private final TitleTheme theme;

    private enum Kind { HEN, CHICK, VILLAGER, GOLEM }

    /// Behaviour states.
    private enum Mode {
        STAND, PECK, WALK, RUN_OUT, STARE, SHOW_OFF, RUN_BACK, TURN, WAVE
    }

    /// One crowd member and its animation state.
    private static final class Mob {
        final Kind kind;
        /// The render state submitted for this mob; null for chicks.
        final @Nullable class_10042 state;
        /// Maximum turn speed, degrees per second.
        final float turnRate;
        float x, z, shade = 1F;
        /// Height above the ground, used by the show-off bounce.
        float y;
        /// Set on the chick sent out to show off.
        boolean showOff;
        float yaw, targetX, targetZ;
        Mode mode = Mode.STAND;
        float timer, glance;
        /// Walk phase, eased head aim and its target.
        float limb, swing, headYaw, headPitch, lookYaw, lookPitch;
        /// Chicken-only: wing phase and spread, and the point and pitch to stare at.
        float flap, wings, stareX, stareZ, starePitch;

        Mob(final Kind kind, final @Nullable class_10042 state,
            final @Nullable class_1299<?> type, final float turnRate, final float x, final float z) {
            this.kind = kind;
            this.state = state;
            this.turnRate = turnRate;
            this.x = this.targetX = x;
            this.z = this.targetZ = z;
            // Chicks have no state of their own; they are drawn as CrowdRenderer.Chick.
            if (state != null) state.field_58171 = type;
        }
    }

    private final Random random = new Random();
    private final List<Mob> mobs = new ArrayList<>();
    /// Crowd clock, in seconds.
    private float time;

    /// The hen the chicks gather around.
    private final Mob hen;

    /// Time left until [TitleCrowd.sendOutChicken].
    private float outing;

    /// Time left until the golem turns to wave.
    private float waveIn;

    /// The near pass built by the last [TitleCrowd.submit], drawn by [TitleCrowd.submitNear].
    private CrowdRenderer.@Nullable Near pendingNear;
    /// Chance that a show-off is scheduled at all; always in development.
    private static final float SHOW_OFF_CHANCE =
        FabricLoader.getInstance().isDevelopmentEnvironment() ? 1f : 0.12f;
    /// Time left until [TitleCrowd.sendOutShowOff].
    private float showOffIn;

    /// Last frame's view-projection, draw area and camera, used to find the show-off spot.
    private final Matrix4f lastClip = new Matrix4f();
    /**
     * lastWidth stays 0 until the first submit. sendOutShowOff reads that as no frame yet.
     */
    private int lastWidth, lastHeight;
    private float lastCameraX = CAMERA_X, lastCameraZ = CAMERA_Z;

    /// The chicks' dash across the scene during SPEAR_PLANT.
    private static final float DASH_FROM = 2.4f, DASH_TO = -8.0f;
    private static final float DASH_Z = -28.3f;
    private static final float DASH_SPEED = 2.6f;
    public static final int CONTACTS = 10;

    public TitleCrowd(final TitleTheme theme) {
        this.theme = theme;
        final var hen = new class_10009();
        hen.field_56594 = TEMPERATE;
        // Turn rates in degrees per second: hen 360, chicks 540, villager 200, golem 90.
        this.hen = new Mob(Kind.HEN, hen, class_1299.field_6132, 360, FLOCK_X, FLOCK_Z);
        this.hen.yaw = range(-180, 180);
        mobs.add(this.hen);
        for (int i = 0; i < 6; i++) {
            final float[] at = flockSpot();
            final var chick = new Mob(Kind.CHICK, null, null, 540, at[0], at[1]);
            chick.yaw = range(-180, 180);
            chick.timer = range(0, 2);
            mobs.add(chick);
        }
        for (final class_5321<class_3852> job : List.of(class_3852.field_17060)) {
            final var villager = new class_10080();
            villager.field_53606 = new class_3850(
                class_7923.field_41194.method_46747(class_3854.field_17073),
                class_7923.field_41195.method_46747(job),
                1 + random.nextInt(4));
            final float[] at = villageSpot(PLAZA_X, PLAZA_Z, 9, .8f);
            final var villager1 = new Mob(Kind.VILLAGER, villager, class_1299.field_6077, 200, at[0], at[1]);
            villager1.yaw = range(-180, 180);
            villager1.timer = range(0, 3);
            mobs.add(villager1);
        }
        final var golem = new class_10037();
        golem.field_53432 = class_9273.class_4621.field_21081;
        mobs.add(new Mob(Kind.GOLEM, golem, class_1299.field_6147, 90, -3, -41));
        this.outing = range(12, 25);
        this.waveIn = range(15, 30);
        // Development schedules the show-off 4–8 s out, otherwise 8–30 s. Without a show-off the
        // timer is Float.MAX_VALUE, which a 0.1 s step cannot bring down to zero.
        this.showOffIn = random.nextFloat() < SHOW_OFF_CHANCE
            ? SHOW_OFF_CHANCE == 1f ? range(4, 8) : range(8, 30) : Float.MAX_VALUE;
    }

    /// Where the show-off chick should stand, in GUI coordinates.
    private float stageX = Float.NaN, stageY;

    /// Sets the GUI point the show-off chick runs to.
    public void stage(final float guiX, final float guiY) {
        stageX = guiX;
        stageY = guiY;
    }

    /// Keeps the crowd in step with the intro: no show-off while it runs, and
    /// during a cherry intro the timers are held back and the chicks dash
    /// across the scene in SPEAR_PLANT.
    void follow(final TitleIntro intro, float dt) {
        // The timer only ever goes up here, so a show-off starts at least 4 s after the intro is
        // back to IDLE.
        if (intro.phase() != TitleIntro.Phase.IDLE) showOffIn = Math.max(showOffIn, 4f);
        if (intro.cherry() && intro.phase() != TitleIntro.Phase.IDLE) {
            dt = Math.min(dt, .1f);
            outing = Math.max(outing, 5f);
            waveIn = Math.max(waveIn, 5f);
            final TitleIntro.Phase phase = intro.phase();
            final float sceneTime = intro.sceneTime();
            intro.figure(0);
            intro.figure(2);
            if (phase == TitleIntro.Phase.SPEAR_PLANT) {
                int i = 0;
                for (final Mob chick : mobs) {
                    if (chick.kind != Kind.CHICK) continue;
                    // Staggered start, alternating rows.
                    chick.x = DASH_FROM - Math.max(0f, sceneTime - 0.25f - i * 0.22f) * DASH_SPEED;
                    // Even chicks sit 0.12 in front of DASH_Z and odd chicks 0.12 behind, plus
                    // 0.05 per step of i % 3. Chick 0 is at −28.42 and chick 1 at −28.13.
                    chick.z = DASH_Z + (i % 2 == 0 ? -0.12f : 0.12f) + 0.05f * (i % 3);
                    chick.targetX = DASH_TO;
                    chick.targetZ = chick.z;
                    // RUN_BACK keeps the wings flapping. When the phase ends, walk() carries the
                    // chick to DASH_TO, and from there the stray check sends it back to the hen.
                    chick.mode = Mode.RUN_BACK;
                    i++;
                }
            }
        }
    }

    /// @return (x, z, radius, weight) per mob, for the first [TitleCrowd.CONTACTS] mobs.
    public float[] contacts() {
        final float[] out = new float[CONTACTS * 4];
        // Only 9 mobs exist (hen, six chicks, villager, golem), so the tenth slot stays all zeros:
        // radius 0 and weight 0.
        for (int i = 0; i < Math.min(mobs.size(), CONTACTS); i++) {
            final Mob m = mobs.get(i);
            final float r = switch (m.kind) {
                case HEN -> 0.32f;
                case CHICK -> 0.2f;
                case VILLAGER -> 0.4f;
                case GOLEM -> 0.8f;
            };
            out[i * 4] = m.x;
            out[i * 4 + 1] = m.z;
            out[i * 4 + 2] = r;
            out[i * 4 + 3] = 1f;
        }
        // Reading the contacts also pushes this frame's posed shadow boxes to ShadowCasters.
        ShadowCasters.mobs(shadowBoxes());
        return out;
    }

    /// The mobs' posed shadow boxes, 16 floats each.
    private float[] shadowBoxes() {
        // Room for 34 boxes of 16 floats. The full crowd needs 33: hen 4, six chicks at 3 each,
        // villager 5 and golem 6.
        final float[] a = new float[544];
        int n = 0;
        for (final Mob m : mobs) {
            final float swing = class_3532.method_15362(m.limb * .6662f) * 1.4f * m.swing;
            // A chick turns its whole body with half its head turn.
            final float yaw = m.kind == Kind.CHICK ? m.yaw + m.headYaw * .5f : m.yaw;
            // Degrees to radians.
            final float headYaw = m.headYaw * 0.017453292f;
            final float pitch = m.headPitch * 0.017453292f;
            final int cost = switch (m.kind) {
                case HEN -> 4;
                case CHICK -> 3;
                case VILLAGER -> 5;
                case GOLEM -> 6;
            };
            // Stops at the first mob whose boxes would not fit, so every mob after it also casts
            // no shadow.
            if ((n + cost) * 16 > a.length) break;
            switch (m.kind) {
                case HEN -> {
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, 16, 0,
                        (float) (Math.PI / 2), 0, 0, 0, 0, 0, 3, 4, 3);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, 15, -4,
                        pitch, headYaw, 0, 0, -3, -.5f, 2, 3, 1.5f);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, -2, 19, 1,
                        swing, 0, 0, .5f, 2.5f, -1.5f, 1.5f, 2.5f, 1.5f);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 1, 19, 1,
                        -swing, 0, 0, .5f, 2.5f, -1.5f, 1.5f, 2.5f, 1.5f);
                }
                case CHICK -> {
                    ShadowCasters.box(a, n++ * 16, m.x, m.y, m.z, yaw, 0, 20.25f, -1.25f,
                        0, 0, 0, 0, -.25f, 1.25f, 2, 2, 2);
                    ShadowCasters.box(a, n++ * 16, m.x, m.y, m.z, yaw, 1, 22, .5f,
                        swing, 0, 0, 0, 1, -.5f, .5f, 1, .5f);
                    ShadowCasters.box(a, n++ * 16, m.x, m.y, m.z, yaw, -1, 22, .5f,
                        -swing, 0, 0, 0, 1, -.5f, .5f, 1, .5f);
                }
                case VILLAGER -> {
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, 0, 0,
                        pitch, headYaw, 0, 0, -5, 0, 4, 5, 4);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, 0, 0, 0, 0, 0, 0, 6, 0, 4, 6, 3);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, 2, 0, 0, 0, 0, 0, 0, 0, 8, 2, 2);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, -2, 12, 0,
                        swing, 0, 0, 0, 6, 0, 2, 6, 2);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 2, 12, 0,
                        -swing, 0, 0, 0, 6, 0, 2, 6, 2);
                }
                case GOLEM -> {
                    // The timer counts down from WAVE_TIME, so this is the time elapsed in the
                    // wave. The same value drives the model at submit, so the shadow arm matches
                    // it.
                    final float raise = m.mode == Mode.WAVE ? waveRaise(WAVE_TIME - m.timer) : 0f;
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, -7, -2,
                        pitch, headYaw, 0, 0, -7, -1.5f, 4, 5, 4);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, -7, 0,
                        0, 0, 0, 0, 4, -.5f, 9, 6, 5.5f);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, -7, 0,
                        -swing * .5f - raise * 2.6f, 0, 0, -11, 12.5f, 0, 2, 15, 3);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 0, -7, 0,
                        swing * .5f, 0, 0, 11, 12.5f, 0, 2, 15, 3);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, -4, 11, 0,
                        swing, 0, 0, -.5f, 5, -.5f, 3, 8, 2.5f);
                    ShadowCasters.box(a, n++ * 16, m.x, 0, m.z, yaw, 5, 11, 0,
                        -swing, 0, 0, -.5f, 5, -.5f, 3, 8, 2.5f);
                }
            }
        }
        return a;
    }

    public void tick(float dt) {
        // A long frame is capped at 0.1 s so mobs cannot leap past their targets or timers.
        dt = Math.min(dt, 0.1F);
        time += dt;

        outing -= dt;
        if (outing <= 0f) sendOutChicken();
        showOffIn -= dt;
        if (showOffIn <= 0f) sendOutShowOff();

        for (final Mob m : mobs) {
            m.timer -= dt;
            m.glance -= dt;

            switch (m.kind) {
                case HEN, CHICK -> stepChicken(m, dt);
                case VILLAGER -> stepVillager(m, dt);
                case GOLEM -> stepGolem(m, dt);
            }

            // Chickens snap their heads; the big mobs turn theirs slowly.
            final float ease = Math.min(1, dt * (m.kind == Kind.HEN || m.kind == Kind.CHICK ? 18 : 3));
            m.headYaw += (m.lookYaw - m.headYaw) * ease;
            m.headPitch += (m.lookPitch - m.headPitch) * ease;
        }
    }

    public void submit(final class_332 ctx,
                       final Matrix4f view,
                       final Matrix4f projection,
                       final float[] camera,
                       final float focus,
                       int width,
                       int height) {

        // When disabled, nothing here changes: the last clip, camera, size and pending near pass
        // are kept.
        if (CrowdRenderer.disabled()) return;

        final var viewProjection = new Matrix4f(projection).mul(view);
        this.lastClip.set(viewProjection);
        lastCameraX = camera[0];
        lastCameraZ = camera[2];
        lastWidth = width;
        lastHeight = height;

        final Vector4f clip = new Vector4f();
        final float decay = SceneSnap.oldCrowd() == this ? SceneSnap.decay() : -1;

        final var batch = new ArrayList<class_10017>();
        final var nearBatch = new ArrayList<class_10017>();
        final var chicks = new ArrayList<CrowdRenderer.Chick>();
        final var nearChicks = new ArrayList<CrowdRenderer.Chick>();

        for (final Mob m : mobs) {
            viewProjection.transform(clip.set(m.x, 0.7f, m.z, 1f));
            // Skip mobs behind the camera or well off screen.
            if (clip.w < 0.1f) continue;
            // The margins of 1.3 and 1.5 clip widths keep mobs whose centre lies just outside the
            // screen edge.
            if (Math.abs(clip.x) > clip.w * 1.3f || Math.abs(clip.y) > clip.w * 1.5f) continue;
            // Mobs nearer than the focus depth, less 0.15, go to the near pass drawn by
            // submitNear.
            final boolean near = clip.w < focus - 0.15f;
            final float dist = (float) Math.sqrt(sq(m.x - camera[0]) + sq(0.7f - camera[1]) + sq(m.z - camera[2]));

            // Fog is 0 up to 8 blocks and full from 30, eased by smoothstep. At 19 blocks the
            // factor is 0.5.
            final float fog = class_3532.method_15363((dist - 8f) / 22f, 0f, 1f);
            int blend = class_9848.method_61319(fog * fog * (3 - 2 * fog), theme.figureLight, theme.figureFog);

            final float tall = switch (m.kind) {
                case HEN -> 0.7f;
                case CHICK -> 0.4f;
                case VILLAGER -> 1.95f;
                case GOLEM -> 2.7f;
            };
            // Shade moves 15% of the way toward lit (1) or shaded (0.7) each submitted frame. The
            // sun test is taken at 60% of the mob's height.
            m.shade += ((sunlit(m.x, tall * 0.6f, m.z) ? 1f : SHADE) - m.shade) * 0.15f;
            blend = class_9848.method_61321(blend, m.shade);

            // decay is −1 unless this crowd is the one SceneSnap is dissolving. A mob whose decay
            // has run out is not drawn at all.
            if (decay >= 0f) {
                final float left = SceneSnap.decayLeft(m.x, tall * 0.5f, m.z, decay, SceneSnap.seed());
                if (left < 0f) continue;
                // Fade toward ash grey as the mob decays.
                final float ash = class_3532.method_15363(1f - left / 0.14f, 0f, 1f);
                blend = class_9848.method_61319(ash * ash * (3 - 2 * ash) * 0.85f, blend, -7576496);
            }
            // Applied last, after fog, shade and ash have all darkened the colour.
            blend = neverBlack(blend);

            if (m.state == null) {
                (near ? nearChicks : chicks)
                    .add(new CrowdRenderer.Chick(m.x, m.y, m.z, m.yaw + m.headYaw * 0.5f,
                        m.limb, m.swing, (class_3532.method_15374(m.flap) + 1f) * m.wings,
                        m.headPitch * 0.5f, blend));
            } else {
                final var st = m.state;
                st.field_53325 = m.x; st.field_53326 = 0.0; st.field_53327 = m.z;
                // The crowd clock in seconds times 20.
                st.field_53328 = time * 20f;
                st.field_53446 = m.yaw; st.field_53447 = m.headYaw; st.field_53448 = m.headPitch;
                st.field_53450 = m.limb; st.field_53451 = m.swing;
                st.field_61820 = 0xF000F0;

                st.setData(PoseBridge.LIGHT, blend);
                if (st instanceof class_10009 chicken) {
                    chicken.field_53301 = m.flap; chicken.field_53302 = m.wings;
                } else if (m.kind == Kind.GOLEM) {
                    st.setData(WAVE, m.mode == Mode.WAVE ? waveRaise(WAVE_TIME - m.timer) : 0f);
                }
                (near ? nearBatch : batch).add(st);
            }
        }

        if (!batch.isEmpty() || !chicks.isEmpty()) {
            ctx.field_59826.method_70922(new CrowdRenderer.Element(batch, chicks,
                new Matrix4f(view), new Matrix4f(projection),
                focus, width, height));
        }
        // Rebuilt on every submit. It is null when nothing is near, so submitNear then draws
        // nothing.
        pendingNear = nearBatch.isEmpty() && nearChicks.isEmpty() ? null
            : new CrowdRenderer.Near(nearBatch, nearChicks,
            new Matrix4f(view), new Matrix4f(projection), focus, width, height);
    }

    /// Submits the near pass prepared by the last [TitleCrowd.submit], once.
    public void submitNear(class_332 ctx) {
        // Cleared once submitted, so one submit yields at most one near draw.
        if (pendingNear != null) {
            ctx.field_59826.method_70922(pendingNear);
            pendingNear = null;
        }
    }

    // #region behaviour

    private void stepChicken(final Mob m, final float dt) {
        final boolean running = m.mode == Mode.RUN_OUT || m.mode == Mode.RUN_BACK;
        final boolean chick = m.kind == Kind.CHICK;
        // An idle chick that strayed too far from the hen walks back to her.
        if (chick && (m.mode == Mode.STAND || m.mode == Mode.PECK)
            && sq(m.x - hen.x) + sq(m.z - hen.z) > 4f) {
            final float[] spot = flockSpot();
            m.targetX = spot[0]; m.targetZ = spot[1]; m.mode = Mode.WALK;
        }

        switch (m.mode) {
            case PECK -> {
                stride(m, dt, 0f);
                m.lookYaw = 0f;
                // The sine phase is offset by x so chicks do not peck in step. Head pitch ranges
                // from 35° to 75°.
                m.lookPitch = 35f + 40f * Math.max(0f, class_3532.method_15374(time * 11f + m.x * 7f));
                if (m.timer <= 0f) nextIdle(m);
            }
            case WALK -> {
                if (walk(m, dt, chick ? 1.3f : 0.6f)) settle(m, range(0.3f, 1.2f));
                m.lookPitch = 0f;
                m.lookYaw = 0f;
            }
            case RUN_OUT -> {
                if (walk(m, dt, 3.2f)) {
                    m.mode = m.showOff ? Mode.SHOW_OFF : Mode.STARE;
                    // A show-off lasts 5–7 s. A stare at the figure (pitch −45) lasts exactly 2 s,
                    // and a stare at the camera 2–3 s.
                    m.timer = m.showOff ? range(5, 7) : m.starePitch < -30 ? 2f : range(2, 3);
                }
                m.lookYaw = 0f;
                m.lookPitch = -5f;
            }
            case STARE -> {
                stride(m, dt, 0f);
                turn(m, yawTo(m.stareX - m.x, m.stareZ - m.z), dt);
                m.lookPitch = m.starePitch;
                if (m.glance <= 0f) {
                    // Glance alternately to either side.
                    m.lookYaw = m.lookYaw > 0 ? range(-25, -10) : range(10, 25);
                    m.glance = range(0.35f, 0.8f);
                }
                if (m.timer <= 0f) {
                    final float[] flock = flockSpot();
                    m.targetX = flock[0];
                    m.targetZ = flock[1];
                    m.mode = Mode.RUN_BACK;
                }
            }
            case SHOW_OFF -> {
                // Hops up to 0.2 high, one hop every π/7.5 ≈ 0.42 s.
                final float bounce = class_3532.method_15379(class_3532.method_15374(m.timer * 7.5f));
                m.y = 0.2f * bounce;
                // Stares at the camera position of the last submitted frame.
                m.stareX = lastCameraX;
                m.stareZ = lastCameraZ;
                // Sways up to ±0.4 in x and ±0.15 in z around the spot, easing at 4 per second.
                m.x += (m.targetX + 0.4f * class_3532.method_15374(time * 1.7f) - m.x) * Math.min(1, dt * 4f);
                m.z += (m.targetZ + 0.15f * class_3532.method_15374(time * 1.1f) - m.z) * Math.min(1, dt * 4f);
                stride(m, dt, 1.5f * bounce);
                turn(m, yawTo(m.stareX - m.x, m.stareZ - m.z), dt);
                m.lookPitch = m.starePitch;
                if (m.glance <= 0f) {
                    m.lookYaw = m.lookYaw > 0 ? range(-30, -12) : range(12, 30);
                    m.glance = range(0.3f, 0.6f);
                }
                if (m.timer <= 0f) {
                    final float[] flock = flockSpot();
                    m.targetX = flock[0];
                    m.targetZ = flock[1];
                    m.showOff = false;
                    m.mode = Mode.RUN_BACK;
                }
            }
            case RUN_BACK -> {
                if (walk(m, dt, 3.2f)) settle(m, range(0.5f, 1.5f));
                m.lookYaw = 0f;
                m.lookPitch = -5f;
            }
            default -> {
                stride(m, dt, 0f);
                if (m.glance <= 0f) {
                    m.lookYaw = range(-40, 40);
                    m.lookPitch = range(-10, 15);
                    m.glance = range(0.4f, 1.3f);
                }
                if (m.timer <= 0f) nextIdle(m);
            }
        }
        // Outside the show-off, the height falls back to the ground at 3 per second.
        if (m.mode != Mode.SHOW_OFF) m.y = Math.max(0, m.y - dt * 3.0f);
        final boolean flapping = running || m.mode == Mode.SHOW_OFF;
        m.wings += ((flapping ? 0.9f : 0f) - m.wings) * Math.min(1, dt * 8f);
        m.flap += dt * (flapping ? 28 : 6);
    }

    /// Picks the next idle action: peck, a short walk near home, or standing still.
    private void nextIdle(final Mob m) {
        final boolean chick = m.kind == Kind.CHICK;
        // Chicks stay within 1.3 of the hen. The hen stays within 3 of the fixed flock centre.
        final float homeX = chick ? hen.x : FLOCK_X;
        final float homeZ = chick ? hen.z : FLOCK_Z;
        final float leash = chick ? 1.3f : 3.0f;
        final float roll = random.nextFloat();
        // 45% peck, 35% short walk, 20% stand.
        if (roll < 0.45f) {
            m.mode = Mode.PECK;
            m.timer = range(1.2f, 3f);
        } else if (roll < 0.8f) {
            final float angle = random.nextFloat() * 6.2831855f;
            final float dist = chick ? range(0.3f, 0.9f) : range(0.8f, 2f);
            float tx = m.x + dist * class_3532.method_15362(angle);
            float tz = m.z + dist * class_3532.method_15374(angle);
            // Too far from home: go halfway back instead.
            if (sq(tx - homeX) + sq(tz - homeZ) > leash * leash) {
                tx = m.x + (homeX - m.x) * 0.5f;
                tz = m.z + (homeZ - m.z) * 0.5f;
            }
            // If the path is blocked, the chicken stands instead of walking.
            if (!clearWay(m.x, m.z, tx, tz, chick ? 0.3f : 0.5f)) {
                settle(m, range(0.8f, 2f));
                return;
            }
            m.targetX = tx;
            m.targetZ = tz;
            m.mode = Mode.WALK;
        } else {
            settle(m, range(0.8f, 2f));
        }
    }

    /// Sends an idle chick to stare at the camera or the figure; retries soon if one is already out.
    private void sendOutChicken() {
        final var pool = new ArrayList<Mob>();
        for (final Mob m : mobs)
            if (m.kind == Kind.CHICK) {
                // While any chick is out, a new outing is retried after 1 s.
                if (m.mode == Mode.RUN_OUT || m.mode == Mode.STARE || m.mode == Mode.SHOW_OFF || m.mode == Mode.RUN_BACK) {
                    outing = 1f;
                    return;
                }
                pool.add(m);
            }
        outing = range(12, 25);
        // The constructor always adds six chicks, so the pool is never empty here. An empty pool
        // would make nextInt throw.
        final Mob m = pool.get(random.nextInt(pool.size()));
        final boolean toCamera = random.nextBoolean();
        m.targetX = (toCamera ? 2.4f : 1.6f) + range(-0.25f, 0.25f);
        m.targetZ = (toCamera ? -9.8f : -12.2f) + range(-0.25f, 0.25f);
        m.stareX = toCamera ? CAMERA_X : FIGURE_X;
        m.stareZ = toCamera ? CAMERA_Z : FIGURE_Z;
        m.starePitch = toCamera ? -15f : -45f;
        m.mode = Mode.RUN_OUT;
    }

    /// Sends a random idle chick to the staged spot to show off; retries
    /// soon while a chick is out or no spot is known.
    private void sendOutShowOff() {
        Mob chick = null;
        for (final Mob m : mobs) if (m.kind == Kind.CHICK) {
            if (m.mode == Mode.RUN_OUT || m.mode == Mode.STARE || m.mode == Mode.SHOW_OFF || m.mode == Mode.RUN_BACK) {
                showOffIn = 1f;
                return;
            }
            // Each later chick replaces the pick on a coin flip. With six chicks the last is taken
            // with chance 1/2 and the first with 1/32.
            chick = chick == null || random.nextBoolean() ? m : chick;
        }
        // stageX stays NaN until stage() is called, and lastWidth stays 0 until the first submit.
        // ground() divides by lastWidth and lastHeight, so both must be known first.
        final float[] spot = Float.isNaN(stageX) || lastWidth == 0 ? null : ground(stageX, stageY);
        if (chick == null || spot == null) {
            showOffIn = 1f;
            return;
        }
        // Float.MAX_VALUE means at most one show-off per crowd, since nothing else lowers this
        // timer.
        showOffIn = Float.MAX_VALUE;
        // Delays the next stare outing to at least 12 s after the show-off starts.
        outing = Math.max(outing, 12f);
        chick.showOff = true;
        chick.targetX = spot[0]; chick.targetZ = spot[1];
        chick.stareX = CAMERA_X; chick.stareZ = CAMERA_Z; chick.starePitch = -25f;
        chick.mode = Mode.RUN_OUT;
    }

    /// Where the view ray through a GUI point meets the ground (y = 0), or
    /// null when the ray does not point downward. Uses the last frame's matrices.
    private float @Nullable [] ground(final float px, final float py) {
        final var inv = new Matrix4f(lastClip).invert();
        // GUI pixels to normalised device coordinates: x runs 0..width → −1..1, and y is flipped
        // so the top edge is +1.
        final float nx = 2f * px / lastWidth - 1f;
        final float ny = 1f - 2f * py / lastHeight;
        final Vector3f near = inv.transformProject(new Vector3f(nx, ny, -1f));
        final Vector3f far = inv.transformProject(new Vector3f(nx, ny, 1f));
        final float dy = far.y - near.y;
        // The ray must fall by more than 1e-4 between the near and far points. Otherwise it never
        // reaches y = 0 ahead of the camera.
        if (dy >= -1e-4f) return null;
        // Fraction along near→far where y reaches 0. For example, near.y = 5 and far.y = −95 give
        // t = 0.05.
        final float t = -near.y / dy;
        return new float[]{near.x + (far.x - near.x) * t, near.z + (far.z - near.z) * t};
    }

    private void stepVillager(final Mob m, final float dt) {
        if (m.mode == Mode.WALK) {
            if (walk(m, dt, 0.55f)) settle(m, range(2, 5));
            m.lookPitch = 0f;
            m.lookYaw = 0f;
        } else {
            stride(m, dt, 0f);
            lookAbout(m, 60f);
            if (m.timer <= 0f) {
                wander(m, villageSpot(PLAZA_X, PLAZA_Z, 9, .8f), 0.8f, range(1, 3));
            }
        }
    }

    private void stepGolem(final Mob m, final float dt) {
        waveIn -= dt;
        // Interrupts any walk; the golem keeps its target but turns to the camera instead.
        if (waveIn <= 0f && m.mode != Mode.TURN && m.mode != Mode.WAVE) m.mode = Mode.TURN;
        switch (m.mode) {
            case WALK -> {
                if (walk(m, dt, 0.45f)) settle(m, range(2, 5));
                m.lookPitch = 0f;
                m.lookYaw = 0f;
            }
            case TURN -> {
                stride(m, dt, 0f);
                m.lookPitch = 0f;
                m.lookYaw = 0f;
                // Face the camera, then wave.
                if (turn(m, yawTo(CAMERA_X - m.x, CAMERA_Z - m.z), dt) < 3f) {
                    m.mode = Mode.WAVE;
                    m.timer = WAVE_TIME;
                }
            }
            case WAVE -> {
                stride(m, dt, 0f);
                if (m.timer <= 0f) {
                    waveIn = range(15, 30);
                    settle(m, range(1, 2));
                }
            }
            default -> {
                stride(m, dt, 0f);
                lookAbout(m, 35f);
                if (m.timer <= 0f) {
                    // The golem wanders within x −5..−1, z −45..−39.
                    wander(m, new float[]{range(-5, -1), range(-45, -39)}, 1.2f, range(1, 3));
                }
            }
        }
    }

    /// Arm raise over the wave: eases up over 0.5 s, holds, eases down.
    private static float waveRaise(final float t) {
        // Rises over the first 0.5 s and falls over the last 0.5 s. At t = 0.25 the smoothstep
        // input is 0.5, giving 0.5. At t = 1.1 the input is clamped to 1, giving a full raise.
        final float e = class_3532.method_15363(Math.min(t, WAVE_TIME - t) / 0.5f, 0f, 1f);
        return e * e * (3f - 2f * e);
    }

    // endregion

    /// Walks to the spot if it is more than 2 blocks away and the way is clear; otherwise waits.
    private void wander(final Mob m, final float[] spot, final float body, final float resume) {
        // 4 is 2 blocks squared. A spot too close or a blocked path only resets the timer and
        // leaves the mode unchanged.
        if (sq(spot[0] - m.x) + sq(spot[1] - m.z) <= 4f || !clearWay(m.x, m.z, spot[0], spot[1], body)) {
            m.timer = resume;
            return;
        }
        m.targetX = spot[0]; m.targetZ = spot[1]; m.mode = Mode.WALK;
    }

    private void lookAbout(final Mob m, final float yaw) {
        if (m.glance <= 0f) {
            m.lookYaw = range(-yaw, yaw);
            m.lookPitch = range(-10, 12);
            m.glance = range(1.2f, 2.5f);
        }
    }

    private void settle(final Mob m, final float time) {
        m.mode = Mode.STAND;
        m.timer = time;
    }

    /// Step toward the target; true on arrival.
    private static boolean walk(final Mob m, final float dt, final float speed) {
        final float dx = m.targetX - m.x;
        final float dz = m.targetZ - m.z;
        final float left = (float) Math.sqrt(dx * dx + dz * dz);
        // Within one step of the target it snaps there. This avoids overshoot and the division by
        // a zero distance below.
        if (left <= speed * dt) {
            m.x = m.targetX;
            m.z = m.targetZ;
            stride(m, dt, 0f);
            return true;
        }
        m.x += dx / left * speed * dt;
        m.z += dz / left * speed * dt;
        turn(m, yawTo(dx, dz), dt);
        stride(m, dt, speed);
        return false;
    }

    /// Walk-cycle phase and limb weight, easing with the motion.
    private static void stride(final Mob m, final float dt, final float speed) {
        // Limb weight eases toward speed·0.45, capped at 1. That gives 0.27 at 0.6, 0.585 at 1.3
        // and 1 when running at 3.2. The phase then advances by 20 × weight per second.
        m.swing += (Math.min(1, speed * 0.45f) - m.swing) * Math.min(1, dt * 8f);
        m.limb += m.swing * 20f * dt;
    }

    /// Ease facing toward the target, clamped per tick; returns the
    /// remaining turn in degrees.
    private static float turn(final Mob m, final float target, final float dt) {
        final float diff = class_3532.method_15393(target - m.yaw);
        // Turning is capped at turnRate·dt degrees per tick. At 60 fps that is 6° for the hen and
        // 1.5° for the golem.
        m.yaw += class_3532.method_15363(diff, -m.turnRate * dt, m.turnRate * dt);
        return Math.abs(class_3532.method_15393(target - m.yaw));
    }

    /// Yaw in degrees facing along a planar `(dx, dz)`.
    private static float yawTo(final float dx, final float dz) {
        // Yaw 0 faces +z. A step toward −x, with dx = −1 and dz = 0, gives 90°.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /// A free spot near the hen, or the hen's own spot.
    private float[] flockSpot() {
        // After 8 failed tries the chicken falls back to the hen's own position.
        for (int i = 0; i < 8; i++) {
            final float angle = random.nextFloat() * 6.2831855f;
            final float dist = range(0.35f, 1.2f);
            final float fx = hen.x + dist * class_3532.method_15362(angle);
            final float fz = hen.z + dist * class_3532.method_15374(angle);
            if (clear(fx, fz, 0.3f)) return new float[]{fx, fz};
        }
        return new float[]{hen.x, hen.z};
    }

    /// Whether the ray from the point toward the sun misses every shade box.
    static boolean sunlit(final float x, final float y, final float z) {
        for (final float[] b : SHADE_BOXES) {
            // Slab test along the ray toward the sun. near starts at 0, so only boxes lying
            // sunward of the point shade it. A point inside a box is always shaded.
            float near = 0, far = Float.MAX_VALUE;
            final float[] at = {x, y, z};
            for (int n = 0; n < 3 && near <= far; ++n) {
                // No SUN component is zero, so these divisions stay finite.
                final float lo = (b[n] - at[n]) / SUN[n];
                final float hi = (b[n + 3] - at[n]) / SUN[n];
                near = Math.max(near, Math.min(lo, hi));
                far = Math.min(far, Math.max(lo, hi));
            }
            if (near <= far) return false;
        }
        return true;
    }

    /// Lifts a colour so its brightest channel is at least 64; pure black becomes dark grey.
    static int neverBlack(final int c) {
        final int top = Math.max(class_9848.method_61327(c), Math.max(class_9848.method_61329(c), class_9848.method_61331(c)));
        return top >= 64 ? c
            : top == 0 ? class_9848.method_61330(class_9848.method_61320(c), 0x404040)
            : class_9848.method_61321(c, 64f / top);
    }

    /// Random ground points around a centre until one is uncrowded.
    private float[] villageSpot(final float cx, final float cz, final float radius, final float body) {
        for (int i = 0; i < 16; i++) {
            final float angle = random.nextFloat() * 6.2831855f;
            // The square root spreads points evenly over the disc's area rather than bunching them
            // at the centre.
            final float r = radius * (float) Math.sqrt(random.nextFloat());
            final float vx = cx + r * class_3532.method_15362(angle);
            final float vz = cz + r * class_3532.method_15374(angle);
            if (clear(vx, vz, body)) return new float[]{vx, vz};
        }
        return new float[]{cx, cz};
    }

    /// Every sampled point of the straight path at least `body` clear of every
    /// obstacle, unlike the endpoint-only `clear`.
    private static boolean clearWay(final float ax, final float az, final float bx, final float bz, final float body) {
        // Samples 10%, 20% … 100% of the path. The start is not tested, so a mob already inside a
        // margin can still leave if the samples are clear.
        for (int i = 1; i <= 10; i++) {
            if (!clear(class_3532.method_16439(i / 10f, ax, bx), class_3532.method_16439(i / 10f, az, bz), body)) return false;
        }
        return true;
    }

    private static boolean clear(final float x, final float z, final float body) {
        for (final float[] o : OBSTACLES) {
            // Overlap of the point with the obstacle rectangle, grown by body on every side.
            if (Math.abs(x - o[0]) < o[2] + body && Math.abs(z - o[1]) < o[3] + body) return false;
        }
        return true;
    }

    private float range(final float min, final float max) {
        return min + random.nextFloat() * (max - min);
    }

    private static float sq(final float x) {
        return x * x;
    }
}
