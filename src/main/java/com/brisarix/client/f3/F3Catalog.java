/*
 * Fixed, immutable description of every Better F3 module: each Spec gives a module's id, title,
 * column (right true means the right column), starting state, its ordered lines with default
 * states, and the colour slots it offers with default colours. F3Layout copies these defaults into
 * mutable state and both parses and writes its JSON by the ids given here, so changing an id
 * changes which saved settings are recognised. MODULES order is the order F3Layout keeps and
 * writes modules in; the left-column specs come first, then the right-column ones. Lookups are
 * linear scans that return null or -1 on a miss rather than throwing.
 */
package com.brisarix.client.f3;

import java.util.List;
import java.util.Map;

/**
 * What Better F3 can draw: its modules, their lines with default states, and the colour slots each
 * module has.
 */
public final class F3Catalog {

    /**
     * One toggleable line of a module: id is the key used in saved layouts, label the text shown
     * for it, and on its default state.
     */
    public record Line(String id, String label, boolean on) {
    }

    /**
     * The lines list order is also the index order of F3Layout's per-module boolean arrays; colors
     * maps the slot constants below to default colours, and a module offers only the slots present
     * in its map, so the Spacer offers none.
     */
    public record Spec(String id, String title, boolean right, boolean on, List<Line> lines,
                       Map<String, Integer> colors) {

        /**
         * Linear search over this module's lines by exact id, first match winning; -1 for an
         * unknown id, which F3Layout.line reads as off and setLine rejects. Ids such as nothing
         * repeat across modules (Target and Spacer), but each search stays within one Spec, so
         * they do not clash.
         */
        public int lineIndex(String lineId) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).id().equals(lineId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    // Colour slots, shared by every module.
    public static final String NAME = "name_color";
    public static final String VALUE = "value_color";
    /**
     * X, Y and Z appear only in the Coordinates module's map.
     */
    public static final String X = "color_x";
    public static final String Y = "color_y";
    public static final String Z = "color_z";
    /**
     * HIGH, MED and LOW appear only in the FPS module's map.
     */
    public static final String HIGH = "color_high";
    public static final String MED = "color_med";
    public static final String LOW = "color_low";

    /**
     * Colours are plain 24-bit RGB with no alpha byte; F3Layout masks every read and written
     * colour to 24 bits and answers this same value for an unknown slot.
     */
    public static final int WHITE = 0xFFFFFF;

    /**
     * Module ids must be unique: F3Layout keys its state map by id, so a later spec with a
     * repeated id would replace the earlier one's state while keeping the earlier position.
     */
    public static final List<Spec> MODULES = List.of(
        new Spec("coords", "Coordinates", false, true, List.of(
            new Line("player_coords", "XYZ", true),
            new Line("block_coords", "Block", false),
            new Line("chunk_relative_coords", "In Chunk", false),
            new Line("chunk_coords", "Chunk", false),
            new Line("velocity", "Velocity", false),
            new Line("absolute_velocity", "Speed", false),
            new Line("horizontal_velocity", "H Speed", false)
        ), Map.of(NAME, 0xFFFFFF, X, WHITE, Y, WHITE, Z, WHITE)),

        new Spec("location", "Location", false, true, List.of(
            new Line("dimension", "Dimension", false),
            new Line("facing", "Facing", true),
            new Line("rotation", "Rotation", true),
            new Line("light", "Light", false),
            new Line("light_server", "Srv Light", false),
            new Line("highest_block", "Top Block", false),
            new Line("highest_block_server", "Srv Top", false),
            new Line("biome", "Biome", true),
            new Line("local_difficulty", "Difficulty", false),
            new Line("day_ticks", "Day Time", false),
            new Line("days_played", "Days", false),
            new Line("slime_chunk", "Slime", false)
        ), Map.of(NAME, 0x0FF234, VALUE, WHITE)),

        new Spec("target", "Target", false, true, List.of(
            new Line("targeted_block", "Block", true),
            new Line("id_block", "Block ID", false),
            new Line("block_states", "States", false),
            new Line("block_tags", "Tags", false),
            new Line("nothing", "Blank", true),
            new Line("targeted_fluid", "Fluid", false),
            new Line("id_fluid", "Fluid ID", false),
            new Line("fluid_states", "Fluid States", false),
            new Line("fluid_tags", "Fluid Tags", false),
            new Line("nothing2", "Blank 2", false),
            new Line("targeted_entity", "Entity", false)
        ), Map.of(NAME, 0xFFF32B, VALUE, WHITE)),

        new Spec("entity", "Entities", false, false, List.of(
            new Line("particles", "Particles", false),
            new Line("entities", "Entities", false)
        ), Map.of(NAME, 0xFFAA00, VALUE, WHITE)),

        new Spec("chunks", "Chunks", false, false, List.of(
            new Line("chunk_sections", "Sections", false),
            new Line("client_chunk_cache", "Client", false),
            new Line("loaded_chunks_server", "Server", false),
            new Line("forceloaded_chunks", "Forced", false),
            new Line("chunk_file", "Region", false)
        ), Map.of(NAME, 0x00AAFF, VALUE, WHITE)),

        new Spec("misc_left", "Misc Left", false, false, List.of(
            new Line("misc_left", "Mod Lines", false)
        ), Map.of(VALUE, WHITE)),

        new Spec("help", "Help", false, false, List.of(
            new Line("pie_graph_new", "Profiler", false),
            new Line("fps_tps_new", "FPS/TPS", false),
            new Line("ping", "Ping", false),
            new Line("help", "Options", false)
        ), Map.of(NAME, 0xFDFD96, VALUE, WHITE)),

        new Spec("empty", "Spacer", false, false, List.of(
            new Line("nothing", "Blank", false)
        ), Map.of()),

        // ---- Right column -------------------------------------------------------------------------

        new Spec("fps", "FPS", true, true, List.of(
            new Line("fps", "FPS", true)
        ), Map.of(HIGH, WHITE, MED, WHITE, LOW, WHITE)),

        new Spec("system", "System", true, false, List.of(
            new Line("time", "Time", false),
            new Line("java_version", "Java", false),
            new Line("memory_usage", "Memory", false),
            new Line("allocation_rate", "Alloc Rate", false),
            new Line("allocated_memory", "Allocated", false),
            new Line("cpu", "CPU", false),
            new Line("display", "Display", false),
            new Line("gpu", "GPU", false),
            new Line("gpu_utilization", "GPU Use", false),
            new Line("opengl_version", "Backend", false)
        ), Map.of(NAME, 0x55FF55, VALUE, WHITE)),

        new Spec("graphics", "Graphics", true, false, List.of(
            new Line("render_distance", "Distance", false),
            new Line("graphics", "Preset", false),
            new Line("clouds", "Clouds", false),
            new Line("biome_blend_radius", "Blend", false),
            new Line("shader", "Post FX", false)
        ), Map.of(NAME, 0xFF55FF, VALUE, WHITE)),

        new Spec("server", "Server", true, false, List.of(
            new Line("server_tick", "Tick", false),
            new Line("packets_sent", "Sent", false),
            new Line("packets_received", "Received", false),
            new Line("tick_manager_status", "Tick State", false)
        ), Map.of(NAME, 0x55FFFF, VALUE, WHITE)),

        new Spec("sound", "Sound", true, false, List.of(
            new Line("sounds", "Sounds", false),
            new Line("mood", "Mood", false)
        ), Map.of(NAME, 0xFFFF55, VALUE, WHITE)),

        new Spec("minecraft", "Minecraft", true, false, List.of(
            new Line("minecraft", "Version", false)
        ), Map.of(NAME, 0xA0522D, VALUE, WHITE)),

        new Spec("misc_right", "Misc Right", true, false, List.of(
            new Line("misc_right", "Mod Lines", false)
        ), Map.of(VALUE, WHITE))
    );

    /** The fixed order of the colour slots. */
    public static final List<String> COLOR_ORDER = List.of(NAME, VALUE, X, Y, Z, HIGH, MED, LOW);

    private F3Catalog() {
    }

    /**
     * Linear scan by exact id; returns null for an unknown id, so a caller must check before using
     * the result.
     */
    public static Spec spec(String moduleId) {
        for (Spec spec : MODULES) {
            if (spec.id().equals(moduleId)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Short display name for a colour slot; a string matching none of the constants is returned
     * unchanged, so a slot added to COLOR_ORDER without a case here still shows, as its raw key.
     */
    public static String colorLabel(String slot) {
        return switch (slot) {
            case NAME -> "Name";
            case VALUE -> "Value";
            case X -> "X";
            case Y -> "Y";
            case Z -> "Z";
            case HIGH -> "High";
            case MED -> "Med";
            case LOW -> "Low";
            default -> slot;
        };
    }
}
