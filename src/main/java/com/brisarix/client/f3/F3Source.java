package com.brisarix.client.f3;

import java.util.List;

/**
 * Everything the overlay prints, read by the line builder.
 */
public interface F3Source {
    /** Whether there is a camera at all. */
    boolean hasCamera();

    /** The game's reduced-debug-info option. */
    boolean reducedDebugInfo();

    /** The camera position. */
    double x();

    /**
     * y is shown unfaked at 5 decimals, and is floored for the block lines.
     */
    double y();

    /**
     * z passes through the fake coordinates before it is shown.
     */
    double z();

    /** <b>return</b> The camera's velocity. */
    double velocityX();

    /**
     * Velocity parts are printed at 3 decimals; both speed lines derive from them.
     */
    double velocityY();

    double velocityZ();

    /** The dimension the camera is in, for the fake coordinates. */
    FakeCoords.Dimension dimension();

    /** The dimension's id as shown. */
    String dimensionId();

    /** The camera bearing's name. */
    String facing();

    /** The bearing's toward axis. */
    String towards();

    /** <b>return</b> The camera yaw. */
    float yaw();

    /**
     * The pitch is printed at one decimal, after the yaw.
     */
    float pitch();

    /** <b>return</b> The light detail text, or null when unknown. */
    String light();

    /** <b>return</b> The server's view of the light, or null when unknown. */
    String serverLight();

    /** <b>return</b> The highest block line, or null when hidden. */
    String highestBlock();

    /**
     * Null hides the line.
     */
    String highestBlockServer();

    /**
     * Null hides the biome line.
     */
    String biome();

    /** <b>return</b> The local difficulty detail. */
    String localDifficulty();

    /** <b>return</b> The world time, from which day ticks and days played derive. */
    long timeOfDay();

    /**
     * @return Whether the camera's chunk is a slime chunk, or null when unknown.
     */
    Boolean slimeChunk();

    /** <b>return</b> The targeted block, or null when nothing is hit. */
    Target targetBlock(boolean withExtras);

    /**
     * Same contract as the targeted block: null when nothing is hit, with extras asked only when
     * the states or tags lines are enabled.
     */
    Target targetFluid(boolean withExtras);

    /** <b>return</b> The targeted entity's name, or null when nothing is hit. */
    String targetEntity();

    /**
     * Null hides the line. It is read only outside reduced debug info.
     */
    String particles();

    /**
     * Null hides the line.
     */
    String entities();

    /**
     * Null hides the line.
     */
    String chunkSections();

    /**
     * Null hides the line.
     */
    String clientChunks();

    /**
     * Null hides the line.
     */
    String serverChunks();

    /** <b>return</b> The force-loaded chunk count, or negative when unknown. */
    int forcedChunks();

    /**
     * Each string becomes a value row, and an empty one a blank row. The list is iterated, so it
     * must not be null.
     */
    List<String> miscLeft();

    /**
     * Same rules as the left list, for the right column.
     */
    List<String> miscRight();

    /** <b>return</b> Whether each chart is showing, for the help lines. */
    boolean profilerChart();

    /**
     * Whether the fps chart is showing.
     */
    boolean fpsChart();

    /**
     * Whether the ping chart is showing.
     */
    boolean pingChart();

    /** <b>return</b> Whether there is an integrated server, which adds TPS to the fps chart label. */
    boolean integratedServer();

    /** <b>return</b> The profiler chart's toggle key. */
    String profilerKey();

    /** <b>return</b> The fps chart's toggle key. */
    String fpsChartKey();

    /**
     * The ping chart's key, appended to the "Ping" label.
     */
    String pingChartKey();

    /** <b>return</b> The debug options page's key. */
    String optionsKey();

    /** <b>return</b> The frames per second. */
    int fps();

    /** <b>return</b> The frame-rate limit as text. */
    String fpsLimit();

    /** <b>return</b> Whether vsync is on, for the trailing label. */
    boolean vsync();

    /** <b>return</b> The system time. */
    String time();

    /** <b>return</b> The java version. */
    String javaVersion();

    /** <b>return</b> The used heap and its cap in bytes. */
    long memoryUsed();

    /**
     * A cap below 1 is treated as 1 byte.
     */
    long memoryMax();

    /** <b>return</b> The allocated heap in bytes, for the percent-allocated line. */
    long memoryAllocated();

    /** <b>return</b> The allocation rate in bytes per second. */
    long allocationRate();

    /** <b>return</b> The CPU text, or null when unknown. */
    String cpu();

    /** <b>return</b> The display output text. */
    String display();

    /** <b>return</b> The GPU text. */
    String gpu();

    /**
     * @return The GPU's load in percent, or negative when unknown.
     */
    double gpuUtilization();

    /** <b>return</b> The graphics backend. */
    String backend();

    /** <b>return</b> The render distance in chunks. */
    int renderDistance();

    /** <b>return</b> The graphics preset name. */
    String graphicsPreset();

    /** <b>return</b> The cloud mode name. */
    String clouds();

    /** <b>return</b> The biome-blend radius. */
    int biomeBlend();

    /** <b>return</b> The active post effect, or null when none runs. */
    String postEffect();

    /** <b>return</b> The server tick text, or null when there is none. */
    String serverTick();

    /**
     * Printed rounded with no decimals.
     */
    float packetsSent();

    /**
     * Printed rounded with no decimals.
     */
    float packetsReceived();

    /** <b>return</b> The tick status text, or null when unknown. */
    String tickStatus();

    /** <b>return</b> The sound counts text. */
    String sounds();

    /** <b>return</b> The mood percentage. */
    int mood();

    /** <b>return</b> The game version. */
    String version();

    /**
     * A targeted block or fluid: its position, id and detail lines.
     */
    record Target(int x, int y, int z, String id, List<String> states, List<String> tags) {
    }
}
