/*
 * Builds the debug overlay's text rows from an F3Source, split into a left and a right list for
 * the painter. build walks F3Catalog.MODULES in order, skips modules the F3Layout disables, and
 * dispatches each module id to a helper that appends rows to the module's column. Every helper
 * takes colours from the layout by module id and checks each line's toggle with layout.line.
 * Values come from the source, where a null or negative value means the line is left out. X and Z
 * positions pass through FakeCoords before they are shown, and all numbers are formatted with
 * Locale.ROOT.
 */
package com.brisarix.client.f3;

import java.util.List;
import java.util.Locale;

/**
 * Turns the F3 source into visible rows, one per enabled catalog line, each row tinted
 * by the layout's colours.
 */
public final class F3Lines {
    /** The frame rate from which the fps line uses the medium colour. */
    public static final int FPS_MED = 30;
    /** The frame rate from which the fps line uses the high colour. */
    public static final int FPS_HIGH = 60;

    /**
     * The class only has static helpers and is never instantiated.
     */
    private F3Lines() {
    }

    /** Fills the left and right columns with the rows of every enabled module, in catalog order. */
    public static void build(F3Layout layout, F3Source source, FakeCoords fake, boolean spaceModules,
            List<F3Row> left, List<F3Row> right) {
        // Both lists are emptied first so the caller can pass the same lists every frame without
        // old rows carrying over.
        left.clear();
        right.clear();
        for (F3Catalog.Spec spec : F3Catalog.MODULES) {
            if (!layout.isEnabled(spec.id()))
                continue;
            List<F3Row> column = spec.right() ? right : left;
            // The size is taken before the spacer is added, so a later rollback removes the spacer
            // as well as anything the module added.
            int before = column.size();
            // A spacer is added only when this column already has rows, so neither column starts
            // with a blank line; the left and right columns are spaced separately.
            if (spaceModules && before > 0)
                column.add(F3Row.BLANK);
            int start = column.size();
            module(spec.id(), layout, source, fake, column);
            // A module that printed nothing takes its spacing row with it.
            if (column.size() == start) {
                // Example: the column holds 5 rows, the spacer makes it 6, and the module appends
                // nothing, so this loop trims it back to 5.
                while (column.size() > before)
                    column.removeLast();
            }
        }
    }

    private static void module(String id, F3Layout layout, F3Source source, FakeCoords fake, List<F3Row> out) {
        // Each case appends zero or more rows to out; build relies on the size of out to detect a
        // module that printed nothing.
        switch (id) {
            case "fps" -> fps(layout, source, out);
            case "system" -> system(layout, source, out);
            case "graphics" -> graphics(layout, source, out);
            case "server" -> server(layout, source, out);
            case "sound" -> sound(layout, source, out);
            case "coords" -> coords(layout, source, fake, out);
            case "location" -> location(layout, source, out);
            case "target" -> {
                // Under reduced debug info the whole target module is skipped, so build removes
                // its spacer.
                if (!source.reducedDebugInfo())
                    target(layout, source, fake, out);
            }
            case "entity" -> entity(layout, source, out);
            case "chunks" -> chunks(layout, source, fake, out);
            case "minecraft" -> {
                if (layout.line(id, "minecraft"))
                    out.add(F3Row.of("Minecraft", layout.color(id, "name_color"), source.version(),
                            layout.color(id, "value_color")));
            }
            case "help" -> help(layout, source, out);
            case "misc_left" -> misc(layout, id, source.miscLeft(), out);
            case "misc_right" -> misc(layout, id, source.miscRight(), out);
            case "empty" -> {
                // The empty module adds one blank row when its "nothing" line is on, so build
                // keeps its spacer and the gap is two lines.
                if (layout.line(id, "nothing"))
                    out.add(F3Row.BLANK);
            }
            default -> {
                // Unknown module ids print nothing.
            }
        }
    }

    /** The coordinate lines, shown through the fake coordinates. */
    private static void coords(F3Layout layout, F3Source source, FakeCoords fake, List<F3Row> out) {
        // Without a camera nothing is printed, and build then drops the module's spacer.
        if (!source.hasCamera())
            return;
        String id = "coords";
        int name = layout.color(id, "name_color");
        int fx = layout.color(id, "color_x");
        int fy = layout.color(id, "color_y");
        int fz = layout.color(id, "color_z");
        FakeCoords.Dimension dimension = source.dimension();
        // Only X and Z are shifted by the fake coordinates; Y is always the source's own value.
        double x = fake.shownX(source.x(), dimension);
        double z = fake.shownZ(source.z(), dimension);
        // Math.floor is used rather than a plain cast so negative positions round down. For
        // example, -0.5 becomes block -1, where (int) would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(source.y());
        int bz = (int) Math.floor(z);
        // Under reduced debug info only the chunk-relative and velocity lines remain in this
        // module.
        boolean detailed = !source.reducedDebugInfo();
        if (detailed && layout.line(id, "player_coords")) {
            out.add(xyz("XYZ", name, fx, fy, fz, format("%.3f", x), format("%.5f", source.y()), format("%.3f", z)));
        }
        if (detailed && layout.line(id, "block_coords")) {
            out.add(xyz("Block", name, fx, fy, fz, Integer.toString(bx), Integer.toString(by), Integer.toString(bz)));
        }
        // Masking with 15 gives the offset inside a 16-block chunk and stays in 0..15 for
        // negatives. For example, block -1 gives 15.
        if (layout.line(id, "chunk_relative_coords")) {
            out.add(xyz("Chunk Relative", name, fx, fy, fz, Integer.toString(bx & 15), Integer.toString(by & 15),
                    Integer.toString(bz & 15)));
        }
        // The arithmetic shift divides by 16 rounding down. For example, 17 >> 4 is 1 and -1 >> 4
        // is -1.
        if (detailed && layout.line(id, "chunk_coords")) {
            out.add(xyz("Chunk", name, fx, fy, fz, Integer.toString(bx >> 4), Integer.toString(by >> 4),
                    Integer.toString(bz >> 4)));
        }
        if (layout.line(id, "velocity")) {
            out.add(xyz("Velocity", name, fx, fy, fz, format("%.3f", source.velocityX()),
                    format("%.3f", source.velocityY()), format("%.3f", source.velocityZ())));
        }
        if (layout.line(id, "absolute_velocity")) {
            // This is the length of the full velocity vector. For example, (3, 0, 4) prints "5.000
            // m/s".
            double speed = Math.sqrt(source.velocityX() * source.velocityX()
                    + source.velocityY() * source.velocityY() + source.velocityZ() * source.velocityZ());
            out.add(F3Row.of("Absolute Velocity", name, format("%.3f m/s", speed), fx));
        }
        if (layout.line(id, "horizontal_velocity")) {
            // The Y component is left out, so only movement in the X–Z plane counts.
            double speed = Math.sqrt(source.velocityX() * source.velocityX()
                    + source.velocityZ() * source.velocityZ());
            out.add(F3Row.of("Horizontal Velocity", name, format("%.3f m/s", speed), fx));
        }
    }

    private static F3Row xyz(String label, int name, int fx, int fy, int fz, String x, String y, String z) {
        // The separators use the name colour and each axis value uses its own colour; F3Row.parts
        // reads the arguments as text–colour pairs.
        return F3Row.parts(label + ": ", name, x, fx, " / ", name, y, fy, " / ", name, z, fz);
    }

    private static void location(F3Layout layout, F3Source source, List<F3Row> out) {
        if (!source.hasCamera())
            return;
        String id = "location";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        if (layout.line(id, "dimension"))
            out.add(F3Row.of("Dimension", name, source.dimensionId(), value));
        // Only the dimension line survives reduced debug info; every line below it is hidden.
        if (source.reducedDebugInfo())
            return;
        if (layout.line(id, "facing"))
            out.add(F3Row.of("Facing", name, source.facing() + " (" + source.towards() + ")", value));
        if (layout.line(id, "rotation"))
            out.add(F3Row.of("Rotation", name, format("%.1f / %.1f", source.yaw(), source.pitch()), value));
        addIfKnown(layout, id, "light", "Light", source.light(), name, value, out);
        addIfKnown(layout, id, "light_server", "Server Light", source.serverLight(), name, value, out);
        addIfKnown(layout, id, "highest_block", "Highest Block", source.highestBlock(), name, value, out);
        addIfKnown(layout, id, "highest_block_server", "Highest Block (Server)", source.highestBlockServer(),
                name, value, out);
        addIfKnown(layout, id, "biome", "Biome", source.biome(), name, value, out);
        addIfKnown(layout, id, "local_difficulty", "Local Difficulty", source.localDifficulty(), name, value, out);
        if (layout.line(id, "day_ticks"))
            out.add(F3Row.of("Day Ticks", name, Long.toString(Math.floorMod(source.timeOfDay(), 24000L)), value));
        if (layout.line(id, "days_played"))
            out.add(F3Row.of("Days Played", name, Long.toString(source.timeOfDay() / 24000L), value));
        if (layout.line(id, "slime_chunk")) {
            Boolean slime = source.slimeChunk();
            // An unknown slime state still prints a row, as "unknown", instead of being skipped
            // like the null texts.
            out.add(F3Row.of("Slime Chunk", name, slime == null ? "unknown" : slime.toString(), value));
        }
    }

    /** The targeted block, fluid and entity lines. */
    private static void target(F3Layout layout, F3Source source, FakeCoords fake, List<F3Row> out) {
        String id = "target";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        FakeCoords.Dimension dimension = source.dimension();
        // States and tags are requested from the source only when one of their lines will be
        // shown.
        F3Source.Target block = source.targetBlock(layout.line(id, "block_states") || layout.line(id, "block_tags"));
        if (block != null) {
            if (layout.line(id, "targeted_block"))
                out.add(F3Row.of("Targeted Block", name, position(block, fake, dimension), value));
            targetDetails(layout, block, "id_block", "block_states", "block_tags", value, out);
        }
        // The "nothing" and "nothing2" spacers print even when no block or fluid is targeted.
        if (layout.line(id, "nothing"))
            out.add(F3Row.BLANK);
        F3Source.Target fluid = source.targetFluid(layout.line(id, "fluid_states") || layout.line(id, "fluid_tags"));
        if (fluid != null) {
            if (layout.line(id, "targeted_fluid"))
                out.add(F3Row.of("Targeted Fluid", name, position(fluid, fake, dimension), value));
            targetDetails(layout, fluid, "id_fluid", "fluid_states", "fluid_tags", value, out);
        }
        if (layout.line(id, "nothing2"))
            out.add(F3Row.BLANK);
        String entity = source.targetEntity();
        // The entity line needs both a hit and its toggle.
        if (entity != null && layout.line(id, "targeted_entity"))
            out.add(F3Row.of("Targeted Entity", name, entity, value));
    }

    /**
     * The target's X and Z go through the fake block shift for the current dimension; Y is printed
     * unchanged.
     */
    private static String position(F3Source.Target target, FakeCoords fake, FakeCoords.Dimension dimension) {
        return fake.shownBlockX(target.x(), dimension) + ", " + target.y() + ", "
                + fake.shownBlockZ(target.z(), dimension);
    }

    private static void targetDetails(F3Layout layout, F3Source.Target target, String idLine,
            String statesLine, String tagsLine, int value, List<F3Row> out) {
        // Detail rows have no name part and are drawn entirely in the value colour, one row per
        // state or tag.
        if (layout.line("target", idLine))
            out.add(F3Row.value(target.id(), value));
        if (layout.line("target", statesLine))
            for (String state : target.states())
                out.add(F3Row.value(state, value));
        if (layout.line("target", tagsLine))
            for (String tag : target.tags())
                out.add(F3Row.value(tag, value));
    }

    private static void entity(F3Layout layout, F3Source source, List<F3Row> out) {
        int name = layout.color("entity", "name_color");
        int value = layout.color("entity", "value_color");
        // Under reduced debug info the particles line is hidden, but the entities line is still
        // shown.
        if (!source.reducedDebugInfo())
            addIfKnown(layout, "entity", "particles", "Particles", source.particles(), name, value, out);
        addIfKnown(layout, "entity", "entities", "Entities", source.entities(), name, value, out);
    }

    private static void chunks(F3Layout layout, F3Source source, FakeCoords fake, List<F3Row> out) {
        String id = "chunks";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        addIfKnown(layout, id, "chunk_sections", "Sections", source.chunkSections(), name, value, out);
        addIfKnown(layout, id, "client_chunk_cache", "Client", source.clientChunks(), name, value, out);
        addIfKnown(layout, id, "loaded_chunks_server", "Server", source.serverChunks(), name, value, out);
        // A negative count stands for unknown, so the line is skipped rather than printing a
        // negative number.
        if (layout.line(id, "forceloaded_chunks") && source.forcedChunks() >= 0)
            out.add(F3Row.of("Forceloaded", name, Integer.toString(source.forcedChunks()), value));
        if (layout.line(id, "chunk_file") && source.hasCamera() && !source.reducedDebugInfo()) {
            FakeCoords.Dimension dimension = source.dimension();
            // The shown block coordinate is shifted by 4 to get the chunk, and the chunk is
            // shifted by 5 to get the 32-chunk region. For example, X 600 gives chunk 37 and
            // region 1, and X -1 gives chunk -1 and region -1.
            int cx = (int) Math.floor(fake.shownX(source.x(), dimension)) >> 4;
            int cz = (int) Math.floor(fake.shownZ(source.z(), dimension)) >> 4;
            out.add(F3Row.of("Region File", name, "r." + (cx >> 5) + "." + (cz >> 5) + ".mca", value));
        }
    }

    private static void misc(F3Layout layout, String id, List<String> lines, List<F3Row> out) {
        // The misc modules use their own module id as the toggle line id, so one switch shows or
        // hides the whole list.
        if (!layout.line(id, id))
            return;
        int value = layout.color(id, "value_color");
        // An empty string in the list becomes a blank spacing row instead of an empty value row.
        for (String line : lines)
            out.add(line.isEmpty() ? F3Row.BLANK : F3Row.value(line, value));
    }

    private static void help(F3Layout layout, F3Source source, List<F3Row> out) {
        String id = "help";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        // Each help row pairs a chart's toggle key with whether that chart is currently visible.
        if (layout.line(id, "pie_graph_new"))
            out.add(F3Row.of("Profiler " + source.profilerKey(), name,
                    shown(source.profilerChart()), value));
        if (layout.line(id, "fps_tps_new"))
            out.add(F3Row.of((source.integratedServer() ? "FPS + TPS " : "FPS ") + source.fpsChartKey(), name,
                    shown(source.fpsChart()), value));
        if (layout.line(id, "ping"))
            out.add(F3Row.of("Ping " + source.pingChartKey(), name, shown(source.pingChart()), value));
        if (layout.line(id, "help"))
            out.add(F3Row.of("Debug Options", name, source.optionsKey(), value));
    }

    private static String shown(boolean onscreen) {
        return onscreen ? "Visible" : "Hidden";
    }

    /** The fps line, in the layout's high, medium or low colour for the current frame rate. */
    private static void fps(F3Layout layout, F3Source source, List<F3Row> out) {
        if (!layout.line("fps", "fps"))
            return;
        int fps = source.fps();
        // At 60 or more the high colour is used, from 30 to 59 the medium colour, and below 30 the
        // low colour. For example, 45 fps gets color_med.
        int color = layout.color("fps", fps >= FPS_HIGH ? "color_high" : fps >= FPS_MED ? "color_med" : "color_low");
        out.add(F3Row.value(fps + " fps T: " + source.fpsLimit() + (source.vsync() ? " vsync" : ""), color));
    }

    /**
     * The system lines: time, Java, memory, CPU, display, GPU and backend.
     */
    private static void system(F3Layout layout, F3Source source, List<F3Row> out) {
        String id = "system";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        addIfKnown(layout, id, "time", "Time", source.time(), name, value, out);
        addIfKnown(layout, id, "java_version", "Java", source.javaVersion(), name, value, out);
        // The cap is raised to at least 1 so the percentage divisions never divide by zero. For
        // example, 512 MB used of a 2048 MB cap prints "25% 512/2048 MB".
        long max = Math.max(1L, source.memoryMax());
        if (layout.line(id, "memory_usage"))
            out.add(F3Row.of("Memory", name, format("%d%% %d/%d MB",
                    source.memoryUsed() * 100L / max, megabytes(source.memoryUsed()), megabytes(max)), value));
        if (layout.line(id, "allocation_rate"))
            out.add(F3Row.of("Allocation Rate", name, megabytes(source.allocationRate()) + " MB/s", value));
        if (layout.line(id, "allocated_memory"))
            out.add(F3Row.of("Allocated", name,
                    format("%d%% %d MB", source.memoryAllocated() * 100L / max, megabytes(source.memoryAllocated())),
                    value));
        addIfKnown(layout, id, "cpu", "CPU", source.cpu(), name, value, out);
        addIfKnown(layout, id, "display", "Display", source.display(), name, value, out);
        addIfKnown(layout, id, "gpu", "GPU", source.gpu(), name, value, out);
        // Negative means unknown; anything over 100 is clamped.
        if (layout.line(id, "gpu_utilization") && source.gpuUtilization() >= 0.0)
            out.add(F3Row.of("GPU Utilization", name,
                    Math.round(Math.min(100.0, source.gpuUtilization())) + "%", value));
        // The backend row is toggled by the "opengl_version" line id.
        addIfKnown(layout, id, "opengl_version", "Backend", source.backend(), name, value, out);
    }

    private static long megabytes(long bytes) {
        // The result is truncated to whole mebibytes. For example, 1,572,864 bytes gives 1.
        return bytes / 1024L / 1024L;
    }

    /**
     * The render settings lines.
     */
    private static void graphics(F3Layout layout, F3Source source, List<F3Row> out) {
        String id = "graphics";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        // Render distance and biome blend are plain ints, so they print whenever their toggles are
        // on.
        if (layout.line(id, "render_distance"))
            out.add(F3Row.of("Render Distance", name, Integer.toString(source.renderDistance()), value));
        addIfKnown(layout, id, "graphics", "Graphics", source.graphicsPreset(), name, value, out);
        addIfKnown(layout, id, "clouds", "Clouds", source.clouds(), name, value, out);
        if (layout.line(id, "biome_blend_radius"))
            out.add(F3Row.of("Biome Blend", name, Integer.toString(source.biomeBlend()), value));
        // The post effect is hidden in reduced debug info.
        if (!source.reducedDebugInfo())
            addIfKnown(layout, id, "shader", "Post Effect", source.postEffect(), name, value, out);
    }

    /**
     * The server lines, none when the source has no server tick.
     */
    private static void server(F3Layout layout, F3Source source, List<F3Row> out) {
        String id = "server";
        int name = layout.color(id, "name_color");
        int value = layout.color(id, "value_color");
        // A null tick means no server rows at all, whatever the toggles say.
        String tick = source.serverTick();
        if (tick == null)
            return;
        if (layout.line(id, "server_tick"))
            out.add(F3Row.of("Server", name, tick, value));
        if (layout.line(id, "packets_sent"))
            out.add(F3Row.of("Packets Sent", name, format("%.0f", source.packetsSent()), value));
        if (layout.line(id, "packets_received"))
            out.add(F3Row.of("Packets Received", name, format("%.0f", source.packetsReceived()), value));
        addIfKnown(layout, id, "tick_manager_status", "Tick Status", source.tickStatus(), name, value, out);
    }

    /**
     * The sound lines, hidden in reduced debug info.
     */
    private static void sound(F3Layout layout, F3Source source, List<F3Row> out) {
        // Under reduced debug info the whole sound module is hidden, so build drops its spacer.
        if (source.reducedDebugInfo())
            return;
        int name = layout.color("sound", "name_color");
        int value = layout.color("sound", "value_color");
        addIfKnown(layout, "sound", "sounds", "Sounds", source.sounds(), name, value, out);
        // Mood also needs a camera; the sounds line does not.
        if (layout.line("sound", "mood") && source.hasCamera())
            out.add(F3Row.of("Mood", name, source.mood() + "%", value));
    }

    private static void addIfKnown(F3Layout layout, String module, String line, String label, String text,
            int name, int value, List<F3Row> out) {
        // A null text stands for unknown and suppresses the row even when its toggle is on.
        if (text != null && layout.line(module, line))
            out.add(F3Row.of(label, name, text, value));
    }

    private static String format(String pattern, Object... args) {
        // Locale.ROOT keeps the decimal point a period whatever the user's locale. For example,
        // 1.5 with "%.3f" prints "1.500".
        return String.format(Locale.ROOT, pattern, args);
    }
}
