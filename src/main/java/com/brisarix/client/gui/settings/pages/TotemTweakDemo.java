package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.preview.TweakDemoTimeline;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;

/**
 * The preview for the totem tweaks: the held totem with its size, height, pulse and equip
 * animation, then the pop with its rotation, size and centring, and the particle burst.
 * The vanilla side shows the plain totem and the vanilla pop. Parameters stay live.
 */
final class TotemTweakDemo implements TweakDemo {
    /** Length of the equip animation, in millis. */
    private static final long EQUIP_MILLIS = 250;
    /** When the pop happens within a phase, in millis. */
    private static final long POP_AT = 1_000;
    /**
     * Time left after the pop ends before the phase wraps.
     */
    private static final long AFTER_POP_MILLIS = 400;
    /** Particle burst lifetime. */
    private static final long PARTICLE_MILLIS = 1_500;

    private static final int PARTICLES = 16;
    /** Pop drift per axis, passed to the timeline when the pop is not centred. */
    private static final float DRIFT_X = 0.7F;
    private static final float DRIFT_Y = -0.5F;
    /** Particle colours, alternated by index. */
    private static final int[] PARTICLE_COLORS = {0xFF6FCF3A, 0xFFE3D447};

    private final TotemTweaksModule module;
    /**
     * Both are reused every frame. The timeline fills pop, and fills particle with one x,y pair
     * per call.
     */
    private final TweakDemoTimeline.PopFrame pop = new TweakDemoTimeline.PopFrame();
    private final float[] particle = new float[2];
    /**
     * Created lazily on the first draw.
     */
    private class_1799 totem;

    TotemTweakDemo(TotemTweaksModule module) {
        this.module = module;
    }

    @Override
    public long phaseMillis() {
        // The tweak's pop length sizes the phase for both sides, with a 3s minimum. Pop 2000ms
        // gives 1000+2000+400 = 3400; pop 1000ms gives 2400, which is raised to 3000.
        return Math.max(3_000, POP_AT + popMillis(true) + AFTER_POP_MILLIS);
    }

    /** Pop duration in millis, from the timeline's tick count. */
    private long popMillis(boolean tweak) {
        // Ticks are 50ms each. The long literal keeps the product in long.
        return TweakDemoTimeline.popTicks(tweak, module.isPopAnimationEnabled(),
                module.getAnimationSpeed()) * 50L;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        // Held: size, height and pulse.
        rowY = ctx.addSettingsSection("Held", area, rowY, 6);
        rowY = SettingRows.slider(ctx, area, rowY, "Size", module.getTotemSizeSetting(),
                TotemTweakDemo::times, () -> {});
        rowY = SettingRows.slider(ctx, area, rowY, "Height", module.getTotemHeightSetting(),
                value -> String.format("%+.2f", value), () -> {});
        rowY = SettingRows.toggle(ctx, area, rowY, "No equip",
                module.getDisableTotemEquipAnimationSetting(), () -> {});
        // Toggles that show or hide follow-up rows rebuild the layout. Other rows need no rebuild
        // because draw reads the live values.
        rowY = SettingRows.toggle(ctx, area, rowY, "Pulse",
                module.getEnableTotemSizePulseSetting(), ctx::rebuild);
        if (module.isTotemSizePulseEnabled()) {
            rowY = SettingRows.slider(ctx, area, rowY, "Min",
                    module.getMinimumTotemSizeSetting(), TotemTweakDemo::times, () -> {});
            rowY = SettingRows.slider(ctx, area, rowY, "Max",
                    module.getMaximumTotemSizeSetting(), TotemTweakDemo::times, () -> {});
            rowY = SettingRows.slider(ctx, area, rowY, "Pulse speed",
                    module.getTotemSizePulseSpeedSetting(), TotemTweakDemo::times, () -> {});
        }

        // Pop: size, speed, rotation, centring.
        rowY = ctx.addSettingsSection("Pop", area, rowY, 6);
        rowY = SettingRows.toggle(ctx, area, rowY, "Pop tweaks",
                module.getPopAnimationSetting(), ctx::rebuild);
        if (module.isPopAnimationEnabled()) {
            rowY = SettingRows.slider(ctx, area, rowY, "Pop size",
                    module.getTotemPopSizeSetting(), TotemTweakDemo::times, () -> {});
            rowY = SettingRows.slider(ctx, area, rowY, "Pop speed",
                    module.getAnimationSpeedSetting(), TotemTweakDemo::times, () -> {});
            rowY = SettingRows.toggle(ctx, area, rowY, "No spin",
                    module.getDisableTotemRotationsSetting(), () -> {});
            rowY = SettingRows.toggle(ctx, area, rowY, "Centred",
                    module.getLockPopRotationPositionSetting(), () -> {});
        }

        // Particles: the burst itself, then its size.
        rowY = SettingRows.toggle(ctx, area, rowY, "Particles",
                module.getShowLocalTotemParticlesSetting(), ctx::rebuild);
        if (module.isShowLocalTotemParticles()) {
            rowY = SettingRows.slider(ctx, area, rowY, "Particle size",
                    module.getParticleSizeSetting(), TotemTweakDemo::times, () -> {});
        }
        return rowY;
    }

    /**
     * For example, 1.5 shows as "1.50x".
     */
    private static String times(double value) {
        return String.format("%.2fx", value);
    }

    @Override
    public void draw(class_332 context, Rect content, boolean tweak, long phaseTime) {
        if (totem == null) {
            totem = new class_1799(class_1802.field_8288);
        }
        TweakDemo.backdrop(context, content);
        final float w = content.width();
        final float h = content.height();
        // Before POP_AT the held totem shows; from POP_AT on, the particles and the pop.
        if (phaseTime < POP_AT) {
            // The held totem before the pop.
            final float drop = TweakDemoTimeline.equipDrop(phaseTime, EQUIP_MILLIS,
                    tweak && module.isDisableTotemEquipAnimation());
            final float pulse = TweakDemoTimeline.pulse(tweak, module.isTotemSizePulseEnabled(),
                    module.getMinimumTotemSize(), module.getMaximumTotemSize(),
                    module.getTotemSizePulseSpeed(), phaseTime / 1000.0);
            final float lift = TweakDemoTimeline.heldLift(tweak, module.getTotemHeight());
            TweakDemo.item(context, totem,
                    content.x() + w * 0.78F, content.y() + h * (0.78F + drop - lift),
                    h * 0.55F * TweakDemoTimeline.heldScale(tweak, module.getTotemSize()) * pulse);
            return;
        }
        final long sincePop = phaseTime - POP_AT;
        // The vanilla side always bursts. The tweak side bursts only if particles are on. Either
        // way the burst stops 1500ms after the pop.
        if ((!tweak || module.isShowLocalTotemParticles()) && sincePop < PARTICLE_MILLIS) {
            drawParticles(context, content, sincePop / (float) PARTICLE_MILLIS,
                    tweak ? module.getParticleSize() : 1.0);
        }
        // Pop length differs per side. Once it ends, only the backdrop and any remaining particles
        // show.
        final long popMillis = popMillis(tweak);
        if (sincePop < popMillis) {
            drawPop(context, content, tweak, sincePop / (float) popMillis);
        }
    }

    /**
     * One frame of the pop - scale, rotation, drift - sampled from the timeline and drawn
     * about the centre of the preview strip.
     */
    private void drawPop(class_332 context, Rect content, boolean tweak, float progress) {
        final boolean popAnimation = module.isPopAnimationEnabled();
        final boolean drifts = TweakDemoTimeline.popDrifts(tweak, popAnimation,
                module.isLockPopRotationPosition());
        final float h = content.height();
        TweakDemoTimeline.pop(progress,
                TweakDemoTimeline.popRotates(tweak, popAnimation, module.isDisableTotemRotations()),
                drifts ? DRIFT_X : 0, drifts ? DRIFT_Y : 0, content.width() / h, pop);
        // Convert the timeline's units to pixels of the strip height.
        final float unit = 0.714F * h / pop.distance;
        final float size = TweakDemoTimeline.popScale(tweak, popAnimation,
                module.getTotemPopSize()) * unit;
        // The spin is drawn as a horizontal cos squeeze, never fully collapsing the sprite.
        final float spin = Math.max(0.05F, Math.abs((float) Math.cos(Math.toRadians(pop.spinDegrees))));
        context.method_51448().pushMatrix();
        context.method_51448().translate(content.x() + content.width() / 2.0F + pop.x * unit,
                content.y() + h / 2.0F - pop.y * unit);
        context.method_51448().rotate((float) Math.toRadians(pop.tiltDegrees));
        // The item is 16px and drawn at -8,-8, so size/16 makes it size pixels wide, centred on
        // the translate point.
        context.method_51448().scale(size / 16.0F * spin, size / 16.0F);
        context.method_51427(totem, -8, -8);
        context.method_51448().popMatrix();
    }

    /**
     * A burst of dots scattering from the strip centre, shrinking as it fades out.
     */
    private void drawParticles(class_332 context, Rect content, float progress,
            double particleSize) {
        final float h = content.height();
        final float cx = content.x() + content.width() / 2.0F;
        final float cy = content.y() + h / 2.0F;
        // The dot starts at h/40 times particleSize and halves by the end, never below 1px. For
        // h=80 at size 1.0 it goes from 2px to 1px.
        final int size = Math.max(1, Math.round(h / 40.0F * (float) particleSize * (1.0F - progress * 0.5F)));
        for (int i = 0; i < PARTICLES; i++) {
            TweakDemoTimeline.particle(i, PARTICLES, progress, particle);
            // The horizontal spread is 1.6 times the vertical.
            final int x = Math.round(cx + particle[0] * h * 1.6F);
            final int y = Math.round(cy + particle[1] * h);
            context.method_25294(x, y, x + size, y + size, PARTICLE_COLORS[i % PARTICLE_COLORS.length]);
        }
    }

}
