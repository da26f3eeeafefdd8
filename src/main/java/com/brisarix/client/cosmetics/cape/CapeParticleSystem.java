package com.brisarix.client.cosmetics.cape;

import java.util.SplittableRandom;

/**
 * Per-wearer particle state. Everything here is cheap arithmetic with no OpenGL:
 * {@link #step} advances the simulation and the renderer reads the result back
 * through the per-particle accessors.
 *
 * <p>Particles live in <b>cape space</b>: the cape's own 16-units-per-block pixel
 * space. Standing particles are carried along with the wearer's motion and body-yaw
 * change each frame, and new ones are spawned on the cape's joint rows.
 *
 * <p>Emission is driven by the wearer's horizontal speed as a fraction of
 * {@link #SPRINT_SPEED}, shaped by the spec's {@link CapeHemParticles#rateAt rate curve}
 * and scaled by the detail level.
 */
public final class CapeParticleSystem {

    /** Particle kinds. */
    public static final int DUST = 0;
    public static final int EMBER = 1;
    public static final int SHARD = 2;
    /** A drifting smoke puff from the {@link CapeHemParticles.Smoke} settings. */
    public static final int SMOKE = 3;
    /** A fire puff from the {@link CapeHemParticles.Flame} settings; it also carries part of the wearer's motion. */
    public static final int FLAME = 4;

    /** How long dust, embers and shards flash after spawning. */
    public static final float FLASH_SECONDS = 0.12f;

    /** Hard cap for lag spikes: resume with a short clean integration step. */
    private static final float MAX_STEP = 0.1f;
    /** Downward pull on dust, embers and shards. */
    private static final float GRAVITY = 3.0f;
    /** Fraction of velocity kept per second; applied frame-rate independently. */
    private static final float DRAG_PER_SECOND = 0.55f;
    private static final float SMOKE_DRAG_PER_SECOND = 0.30f;
    /** Z of the axis the cape turns about when the body yaws. */
    private static final float BODY_AXIS_Z = -2.0f;
    /** Horizontal wearer speed that counts as a full sprint. */
    private static final float SPRINT_SPEED = 90.0f;
    /** Flame particles adopt only a fraction of the wearer's motion. */
    static final float FLAME_CARRY = 0.9f;
    /**
     * Bounds the wearer motion used by the flame carry. A first-person mouse spike can
     * exceed this for one frame; the clamp keeps it from throwing fire across the world.
     */
    private static final float MAX_CARRY_SPEED = 180.0f;

    // Parallel arrays, not a pooled object per particle, so the per-frame
    // allocation rate is zero.
    private final float[] x = new float[32];
    private final float[] y = new float[32];
    private final float[] z = new float[32];
    private final float[] vx = new float[32];
    private final float[] vy = new float[32];
    private final float[] vz = new float[32];
    private final float[] age = new float[32];
    private final float[] life = new float[32];
    private final float[] size = new float[32];
    private final float[] spin = new float[32];
    private final float[] spinSpeed = new float[32];
    private final float[] grow = new float[32];
    private final int[] kind = new int[32];

    private int count;
    /** Fractional spawns carried between frames so rate 12.4 doesn't always emit 12; capped at 2. */
    private float pending;
    /** Time of the previous update; NaN marks no prior sample. */
    private double lastSeconds = Double.NaN;

    private final SplittableRandom random;
    /** Reused spawn point scratch buffer. */
    private final float[] spawn = new float[3];
    /** The wearer's bounded horizontal velocity, used by the flame carry. */
    private float wearerVX;
    private float wearerVZ;

    public CapeParticleSystem(long seed) {
        this.random = new SplittableRandom(seed);
    }

    /**
     * Advance the simulation one frame.
     *
     * @param moveX     wearer movement along x since the last frame, in cape space
     * @param moveY     wearer movement along y since the last frame, in cape space
     * @param moveZ     wearer movement along z since the last frame, in cape space
     * @param yawDelta  body-yaw change since last frame, in radians. Standing particles
     *                  are rotated with it, so a turn swings them as it swings the cloth.
     * @param lean      cape lean in radians: 0 hangs straight down
     * @param detail    emission scale; 0 or less clears all particles
     */
    public void step(double seconds, CapeHemParticles spec, float[] joints,
            CapeOutline outline, float moveX, float moveY, float moveZ,
            float yawDelta, float lean, float detail) {
        // The first sample, or a clock that went backwards, only records the time; nothing moves.
        if (Double.isNaN(lastSeconds) || seconds < lastSeconds) {
            lastSeconds = seconds;
            return;
        }
        float dt = (float) (seconds - lastSeconds);
        if (dt <= 0.0f) {
            return;
        }
        lastSeconds = seconds;
        // The time is already recorded, so turning detail back on does not produce one large step.
        if (detail <= 0.0f) {
            // Particles are disabled: drop everything.
            count = 0;
            pending = 0f;
            return;
        }

        // A long pause or a jump larger than any real gait (a teleport or respawn):
        // drop the particles instead of dragging a trail across the world.
        boolean teleport = dt > 0.5f
                || moveX * moveX + moveY * moveY + moveZ * moveZ > 64.0f * 64.0f;
        // 64 cape units is four blocks in a single frame.
        if (teleport) {
            count = 0;
            pending = 0f;
            return;
        }

        // Measured over the full, unclamped frame time, so the flame carry reflects the real
        // speed, e.g. 9 units in 0.2 s is 45 units/s.
        wearerVelocity(moveX, moveZ, dt);
        // Clamped only after the teleport test, so a 0.3 s hitch keeps the particles but
        // integrates just 0.1 s.
        dt = Math.min(dt, MAX_STEP);

        // Bring every standing particle into this frame's space first, or the
        // wearer's move strands them behind.
        anchorToWorld(moveX, moveY, moveZ, yawDelta);

        // The down axis is (0, -cos, -sin) of the lean; lean 0 gives straight down (0, -1, 0).
        float downY = -(float) Math.cos(lean);
        float downZ = -(float) Math.sin(lean);
        // For example, at 60 fps each frame keeps about 0.990 of the velocity, and a full second
        // of frames keeps 0.55 whatever the frame rate.
        float drag = (float) Math.pow(DRAG_PER_SECOND, dt);
        // Smoke and flame use their own drag.
        float smokeDrag = (float) Math.pow(SMOKE_DRAG_PER_SECOND, dt);
        float smokeRise = spec.smoke() == null ? 0.0f : spec.smoke().rise();
        float flameRise = spec.flame() == null ? 0.0f : spec.flame().rise();
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            if (age[i] >= life[i]) {
                // Removal moves the last particle into slot i; stepping i back makes this pass
                // still update the moved particle.
                remove(i--);
                continue;
            }
            boolean smoky = kind[i] == SMOKE || kind[i] == FLAME;
            // The rise is negated, so smoke and flame accelerate against the lean's down axis
            // while the other kinds fall along it.
            float rise = kind[i] == FLAME ? -flameRise : (smoky ? -smokeRise : GRAVITY);
            // Fall onto the same lean axis the spawn used, so a particle keeps trailing
            // with the cape instead of dropping past it.
            vy[i] += downY * rise * dt;
            vz[i] += downZ * rise * dt;
            float k = smoky ? smokeDrag : drag;
            vx[i] *= k;
            vy[i] *= k;
            vz[i] *= k;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            z[i] += vz[i] * dt;
            spin[i] += spinSpeed[i] * dt;
        }

        // Horizontal speed as a fraction of a sprint.
        float speed = (float) Math.sqrt(moveX * moveX + moveZ * moveZ) / dt / SPRINT_SPEED;
        // For example, rate 12.4 at detail 1 over 0.05 s adds 0.62. The cap of 2 means a stall
        // never releases more than two particles at once.
        pending = Math.min(2.0f, pending + spec.rateAt(speed) * detail * dt);
        // Never below 1, so a low detail still allows one particle; max 20 at detail 0.3 gives 6.
        int cap = Math.max(1, Math.round(spec.max() * detail));
        // Pending is drained even when the cap is reached, so spawns over the cap are dropped, not
        // saved for later.
        while (pending >= 1.0f) {
            pending -= 1.0f;
            if (count < cap) {
                emit(spec, joints, outline, downY, downZ);
            }
        }
    }

    /**
     * Store the bounded per-frame wearer velocity needed by the flame carry. Clamping
     * the whole vector (not each axis) preserves the player's direction while limiting
     * the non-physical speed a camera-space frame can contribute.
     */
    private void wearerVelocity(float moveX, float moveZ, float dt) {
        float vx = moveX / dt;
        float vz = moveZ / dt;
        float speed = (float) Math.sqrt(vx * vx + vz * vz);
        // A non-finite speed gives no carry. A speed of 360 is scaled by 0.5, down to 180.
        float scale = !Float.isFinite(speed) ? 0.0f
                : speed > MAX_CARRY_SPEED ? MAX_CARRY_SPEED / speed : 1.0f;
        wearerVX = vx * scale;
        wearerVZ = vz * scale;
    }

    /**
     * Carry standing particles into this frame's coordinates: subtract the wearer's
     * move, then rotate positions and velocities by the body-yaw change about the
     * body axis.
     */
    private void anchorToWorld(float moveX, float moveY, float moveZ, float yawDelta) {
        float cos = (float) Math.cos(yawDelta);
        float sin = (float) Math.sin(yawDelta);
        for (int i = 0; i < count; ++i) {
            float rx = x[i] - moveX;
            float ry = y[i] - moveY;
            // Shift so the yaw rotation turns about the body axis at z = -2 rather than the
            // origin.
            float rz = z[i] - moveZ - BODY_AXIS_Z;
            x[i] = rx * cos + rz * sin;
            z[i] = rz * cos - rx * sin + BODY_AXIS_Z;
            y[i] = ry;
            // Velocities rotate by the same angle, so a turn also redirects a particle's motion.
            float nx = vx[i] * cos + vz[i] * sin;
            vz[i] = vz[i] * cos - vx[i] * sin;
            vx[i] = nx;
        }
    }

    private void emit(CapeHemParticles spec, float[] joints, CapeOutline outline,
            float downY, float downZ) {
        // Of three random columns, spawn at the one whose hem reaches furthest down,
        // biasing spawns toward the cape's tips.
        float bestX = 0.0f;
        // Starts below zero so any non-negative hem height replaces it.
        float lowest = -1f;
        for (int t = 0; t < 3; ++t) {
            // Columns lie between 0.3 and 9.7, inside the 10-unit face width.
            float ax = 0.3f + (float) random.nextDouble() * 9.4f;
            float height = outline == null ? 16.0f : outline.hemAt(ax);
            if (height > lowest) {
                lowest = height;
                bestX = ax;
            }
        }
        // Sit 0.2 units above the hem.
        surfacePoint(joints, outline == null ? 1.0f : outline.lengthScale(),
                bestX, Math.max(0.0f, lowest - 0.2f), spawn);

        int i = count++;
        // Pick the kind from the spec's cumulative shares; the remainder is dust.
        double roll = random.nextDouble();
        // For example, shard 0.1 and ember 0.2 make a roll of 0.25 an ember. If the shares sum to
        // 1 or more, no dust is made.
        kind[i] = roll < spec.shard() ? SHARD
                : roll < spec.shard() + spec.ember() ? EMBER
                : roll < spec.shard() + spec.ember() + spec.smokeShare() ? SMOKE
                : roll < spec.shard() + spec.ember() + spec.smokeShare() + spec.flameShare()
                        ? FLAME : DUST;
        // The band replaces the hem point. An authored emission below replaces both.
        if (kind[i] == FLAME && spec.flame().hasBand()) {
            // Flames with a band spawn anywhere across the cape within that band.
            CapeHemParticles.Flame f = spec.flame();
            float bandX = (float) random.nextDouble() * 10.0f;
            float bandY = f.bandTop()
                    + (f.bandBottom() - f.bandTop()) * (float) random.nextDouble();
            surfacePoint(joints, outline == null ? 1.0f : outline.lengthScale(),
                    bandX, bandY, spawn);
        }
        if (spec.emission() != null) {
            // An authored emission shape overrides the placement above.
            spec.emission().sample(random, spawn);
            // The sample writes face coordinates into the shared spawn buffer, and spatialPoint
            // then writes its result into that same buffer, so the inputs are copied out first or
            // they would be overwritten mid-calculation.
            float authoredX = spawn[0];
            float authoredY = spawn[1];
            float authoredDepth = spawn[2];
            spatialPoint(joints, outline == null ? 1.0f : outline.lengthScale(),
                    authoredX, authoredY, authoredDepth, spawn);
        }
        x[i] = spawn[0];
        y[i] = spawn[1];
        z[i] = spawn[2];

        // Power decides how far and how wide particles fly.
        float speed = spec.fall() * (0.4f + 0.6f * (float) random.nextDouble());
        float spread = spec.spread() * (0.2f + 0.8f * (float) random.nextDouble());
        // Fall along the lean axis, with an extra outward push along z.
        vx[i] = spec.spread() * ((float) random.nextDouble() - 0.5f);
        vy[i] = downY * speed;
        vz[i] = downZ * speed + spread;
        if (kind[i] == FLAME) {
            vx[i] += FLAME_CARRY * wearerVX;
            vz[i] += FLAME_CARRY * wearerVZ;
        }
        age[i] = 0f;
        // Embers burn out sooner than the other kinds.
        float livedFor = kind[i] == EMBER ? 0.6f : 1.0f;
        // For example, a life range of 1 to 2 s gives embers 0.6 to 1.2 s.
        life[i] = livedFor * (spec.lifeMin()
                + (spec.lifeMax() - spec.lifeMin()) * (float) random.nextDouble());
        float particleSize = spec.sizeMin()
                + (spec.sizeMax() - spec.sizeMin()) * (float) random.nextDouble();
        // Shards are at least 80% of sizeMax; embers are 80% of their drawn size.
        size[i] = kind[i] == SHARD ? Math.max(particleSize, spec.sizeMax() * 0.8f)
                : kind[i] == EMBER ? particleSize * 0.8f : particleSize;
        grow[i] = 1.0f;
        if (kind[i] == SMOKE) {
            CapeHemParticles.Smoke smoke = spec.smoke();
            size[i] = smoke.sizeMin()
                    + (smoke.sizeMax() - smoke.sizeMin()) * (float) random.nextDouble();
            grow[i] = smoke.grow();
        } else if (kind[i] == FLAME) {
            CapeHemParticles.Flame flame = spec.flame();
            size[i] = flame.sizeMin()
                    + (flame.sizeMax() - flame.sizeMin()) * (float) random.nextDouble();
            grow[i] = flame.grow();
        }
        spin[i] = (float) (random.nextDouble() * Math.PI * 2.0);
        // Shards spin slowly enough to stay legible; the rest wheel faster.
        spinSpeed[i] = (float) ((random.nextDouble() - 0.5) * (kind[i] == SHARD ? 3.0 : 6.0));
    }

    /**
     * A point on the cape surface at face coordinates ({@code faceX} across,
     * {@code faceY} down), half a unit out from the cloth. {@code lengthScale}
     * stretches the cape away from its top joint.
     */
    static void surfacePoint(float[] joints, float lengthScale, float faceX,
            float faceY, float[] out) {
        pointOnRow(joints, lengthScale, faceX, faceY, 0.5f, false, out);
    }

    /**
     * A point at face coordinates with an authored depth; face rows above the top or
     * below the hem continue along the nearest joint segment.
     */
    public static void spatialPoint(float[] joints, float lengthScale, float faceX,
            float faceY, float depth, float[] out) {
        pointOnRow(joints, lengthScale, faceX, faceY, depth, true, out);
    }

    private static void pointOnRow(float[] joints, float lengthScale, float faceX,
            float faceY, float depth, boolean volumeDepth, float[] out) {
        // One joint every two face units, nine joints in all.
        float jf = Math.max(0.0f, Math.min(7.9999f, faceY / 2.0f));
        int jy = (int) jf;
        float jt = jf - jy;
        float px = joints[jy * 3] + (joints[jy * 3 + 3] - joints[jy * 3]) * jt;
        float py = joints[jy * 3 + 1] + (joints[jy * 3 + 4] - joints[jy * 3 + 1]) * jt;
        float pz = joints[jy * 3 + 2] + (joints[jy * 3 + 5] - joints[jy * 3 + 2]) * jt;

        // Scale the point's distance from the top joint by the cape's length.
        px = joints[0] + (px - joints[0]) * lengthScale;
        py = joints[1] + (py - joints[1]) * lengthScale;
        pz = joints[2] + (pz - joints[2]) * lengthScale;

        // The tangent comes from the unscaled segment; uniform scaling leaves its direction
        // unchanged.
        float tx = joints[jy * 3 + 3] - joints[jy * 3];
        float ty = joints[jy * 3 + 4] - joints[jy * 3 + 1];
        float tz = joints[jy * 3 + 5] - joints[jy * 3 + 2];
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // Degenerate row: fall back to the rest axis.
        if (tl < 0.00001f) {
            tx = 0.0f;
            ty = -1.0f;
            tz = 0.0f;
        } else {
            tx /= tl;
            ty /= tl;
            tz /= tl;
        }

        // Horizontal fabric axis = x axis with the row direction projected out.
        float sx = 1.0f - tx * tx;
        float sy = -ty * tx;
        float sz = -tz * tx;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 0.00001f) {
            sx = 1.0f;
            sy = 0.0f;
            sz = 0.0f;
        } else {
            sx /= sl;
            sy /= sl;
            sz /= sl;
        }
        // Fabric normal = row direction × fabric axis.
        float kx = ty * sz - tz * sy;
        float ky = tz * sx - tx * sz;
        float kz = tx * sy - ty * sx;

        // faceX 5 is the cape's centre line.
        float horizontal = faceX - 5.0f;
        if (volumeDepth) {
            // Rows above the top (negative) or below 16 extend along the segment.
            float extra = faceY < 0.0f ? faceY : Math.max(0.0f, faceY - 16.0f);
            px += tx * extra * lengthScale;
            py += ty * extra * lengthScale;
            pz += tz * extra * lengthScale;
        }
        out[0] = px + sx * horizontal + kx * depth;
        out[1] = py + sy * horizontal + ky * depth;
        out[2] = pz + sz * horizontal + kz * depth;
    }

    /**
     * Converts a world-space offset in blocks into cape space (16 units per block):
     * undo the body yaw, then tilt by the lean.
     */
    public static float[] toCapeSpace(double dx, double dy, double dz,
            float bodyYawDeg, float leanRad, float[] out) {
        double yaw = Math.toRadians(bodyYawDeg);
        float sin = (float) Math.sin(yaw);
        float cos = (float) Math.cos(yaw);
        // Undo the body yaw about +y.
        float bx = (float) (-dx * cos - dz * sin);
        float by = (float) dy;
        float bz = (float) (dx * sin - dz * cos);
        // Tilt by the lean.
        float ls = (float) Math.sin(leanRad);
        float lc = (float) Math.cos(leanRad);
        // 16 units per block: half a block becomes 8.
        out[0] = bx * 16.0f;
        out[1] = (by * lc - bz * ls) * 16.0f;
        out[2] = (by * ls + bz * lc) * 16.0f;
        return out;
    }

    private void remove(int i) {
        // Swap-with-last removal in constant time; particle order is not kept.
        int last = --count;
        x[i] = x[last];
        y[i] = y[last];
        z[i] = z[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        vz[i] = vz[last];
        age[i] = age[last];
        life[i] = life[last];
        size[i] = size[last];
        spin[i] = spin[last];
        spinSpeed[i] = spinSpeed[last];
        kind[i] = kind[last];
        grow[i] = grow[last];
    }

    public void clear() {
        count = 0;
        pending = 0f;
        // Forget the last sample so the next step starts fresh.
        lastSeconds = Double.NaN;
    }

    // ---- read by the renderer ----

    public int count() {
        return count;
    }

    public float x(int i) {
        return x[i];
    }

    public float y(int i) {
        return y[i];
    }

    public float z(int i) {
        return z[i];
    }

    public int kind(int i) {
        return kind[i];
    }

    public float spin(int i) {
        return spin[i];
    }

    /**
     * The quad's edge. Dust, embers and shards start enlarged by their flash and
     * settle to their size; smoke and flame grow over their life toward
     * {@code grow} times their size.
     */
    public float size(int i) {
        if (kind[i] == SMOKE || kind[i] == FLAME) {
            // Linear growth over the life: with grow 3, the size is doubled at half life.
            return size[i] * (1.0f + (grow[i] - 1.0f) * age[i] / life[i]);
        }
        float flash = 1.0f - Math.min(1.0f, age[i] / FLASH_SECONDS);
        // 1.6 times the size at spawn, back to 1 at FLASH_SECONDS.
        return size[i] * (1.0f + 0.6f * flash);
    }

    /**
     * Flash brightness: 1 on spawn, fading to 0 over {@link #FLASH_SECONDS};
     * smoke and flame never flash.
     */
    public float flash(int i) {
        if (kind[i] == SMOKE || kind[i] == FLAME) {
            return 0.0f;
        }
        return 1.0f - Math.min(1.0f, age[i] / FLASH_SECONDS);
    }

    /**
     * Opacity: a fade-in, a hold, then a fade-out toward the end of life. Smoke
     * squares its fade-out.
     */
    public float alpha(int i) {
        float frac = age[i] / life[i];
        if (kind[i] == FLAME) {
            // Flame fades in over 0.2 s and fades out over the last 40% of life; at 80% of life it
            // is 0.5.
            float fade = Math.min(1.0f, age[i] / 0.2f);
            float out = Math.max(0.0f, Math.min(1.0f, (1.0f - frac) / 0.4f));
            return fade * out;
        }
        if (kind[i] == SMOKE) {
            // Smoke holds until 35% of life. At 67.5% the linear fade is 0.5, squared to 0.25.
            float fade = Math.min(1.0f, age[i] / 0.3f);
            float out = frac < 0.35f ? 1.0f : Math.max(0.0f, 1.0f - (frac - 0.35f) / 0.65f);
            return fade * out * out;
        }
        // Dust, embers and shards fade in over 0.05 s and hold to 55% of life; at 77.5% the fade
        // is 0.5.
        float fade = Math.min(1.0f, age[i] / 0.05f);
        float out = frac < 0.55f ? 1.0f : Math.max(0.0f, 1.0f - (frac - 0.55f) / 0.45f);
        return fade * out;
    }

    /**
     * Which animation frame a particle is on: its life fraction times the frame
     * count, held on the last frame.
     */
    public float framePosition(int i, int frames) {
        return framePosition(age[i] / life[i], frames);
    }

    /**
     * Continuous frame progress for a given life fraction.
     */
    public static float framePosition(float lifeFraction, int frames) {
        float position = Math.max(0.0f, lifeFraction) * frames;
        // For example, 8 frames at half life gives 4.0; the end of life is held at 7.
        return Math.min(position, frames - 1f);
    }
}
