package com.brisarix.client.f3;

import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_11630;
import net.minecraft.class_11632;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Draws the Better F3 debug screen and collects the extra lines other code adds to it.
 */
public final class BetterF3Hud {

    /**
     * Static and unsynchronised lists, so rendering and line capture must run on one thread.
     */
    private static final GameF3Source SOURCE = new GameF3Source();
    private static final List<F3Row> LEFT = new ArrayList<>();
    private static final List<F3Row> RIGHT = new ArrayList<>();
    private static final F3Painter PAINTER = new F3Painter();
    private static final F3Slide SLIDE = new F3Slide();

    /**
     * Captures lines written to the debug screen: plain lines go to the left misc list, section lines
     * to the right one.
     */
    private static final class_11630 MISC = new class_11630() {
        @Override
        public void method_72745(String line) {
            // Both kinds of plain line go to the left list.
            SOURCE.miscLeftLines().add(line);
        }

        @Override
        public void method_72747(String line) {
            SOURCE.miscLeftLines().add(line);
        }

        // The section id is dropped; lines of every section land in the same right-hand list, in
        // arrival order.
        @Override
        public void method_72744(class_2960 sectionId, Collection<String> lines) {
            SOURCE.miscRightLines().addAll(lines);
        }

        @Override
        public void method_72743(class_2960 sectionId, String line) {
            SOURCE.miscRightLines().add(line);
        }
    };

    private BetterF3Hud() {
    }

    /** Clears the lines collected during the previous frame. */
    public static void beginFrame() {
        // Lines only accumulate; skipping this call for a frame draws the previous frame's lines
        // again alongside the new ones.
        SOURCE.miscLeftLines().clear();
        SOURCE.miscRightLines().clear();
    }

    /** Whether a debug screen entry comes from the game itself rather than from a mod. */
    public static boolean isVanilla(class_11632 entry) {
        // Decided by package name alone: any class under net.minecraft counts as vanilla, anything
        // else as a mod's.
        return entry.getClass().getName().startsWith("net.minecraft.");
    }

    public static class_11630 miscLines() {
        return MISC;
    }

    /** Resets the slide-in so the next opening starts from the beginning. */
    public static void idle() {
        SLIDE.reset();
    }

    /** Draws the whole screen using the bound module's settings. */
    public static void render(class_332 context, class_1937 world, class_2818 clientChunk, class_2818 serverChunk) {
        // Expects a bound module; every setting below is read from it.
        BetterF3Module module = BetterF3State.module();
        class_310 client = class_310.method_1551();

        SOURCE.prepare(client, world, clientChunk, serverChunk);
        F3Lines.build(module.layout(), SOURCE, FakeCoordinatesModule.current(),
            module.spaceModules().getValue().booleanValue(), LEFT, RIGHT);

        float scale = module.fontScale().getValue().floatValue();
        float slide = SLIDE.progress(module.animations().getValue().booleanValue(),
            module.animationSpeed().getValue().doubleValue(), class_156.method_648());

        context.method_51448().pushMatrix();
        // Everything drawn until popMatrix is scaled; the pop keeps the scale from reaching
        // whatever is drawn after.
        context.method_51448().scale(scale, scale);
        // The painter works in scaled units, so the screen width is divided by the scale: 1920 at
        // a scale of 1.5 gives 1280.
        PAINTER.draw(context, client.field_1772, LEFT, RIGHT,
            (int) (context.method_51421() / scale), module.background().getValue().intValue(),
            module.textShadow().getValue().booleanValue(), slide);
        context.method_51448().popMatrix();
    }
}
