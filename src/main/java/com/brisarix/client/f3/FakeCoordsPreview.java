package com.brisarix.client.f3;

import java.util.List;

/**
 * Pure mapping for the settings screen's coordinate preview: one shared real position on the left
 * and the spoofed display it becomes in every dimension on the right.
 */
public final class FakeCoordsPreview {

    /** One dimension's readout: the shared real position next to what it shows as. */
    public record Row(String dimension, int realX, int realZ, int shownX, int shownZ) {
    }

    private FakeCoordsPreview() {
    }

    /**
     * @param playingDimension the dimension the player is in; decides whether {@code x}/{@code z}
     *                         are overworld-scale or nether-scale coordinates
     */
    public static List<Row> rows(FakeCoords coords, int x, int z, FakeCoords.Dimension playingDimension) {
        // Nether input is scaled up by 8, so all rows derive from one overworld-scale position.
        int overworldX = playingDimension == FakeCoords.Dimension.NETHER ? x * 8 : x;
        int overworldZ = playingDimension == FakeCoords.Dimension.NETHER ? z * 8 : z;
        // floorDiv rounds toward negative infinity, matching block flooring. -3 becomes -24 and
        // returns to -3, and -1 maps to -1 rather than 0.
        int netherX = Math.floorDiv(overworldX, 8);
        int netherZ = Math.floorDiv(overworldZ, 8);
        // The End row uses the overworld-scale real position with the End's own offset.
        return List.of(
                row("Overworld", coords, overworldX, overworldZ, FakeCoords.Dimension.OVERWORLD),
                row("Nether", coords, netherX, netherZ, FakeCoords.Dimension.NETHER),
                row("End", coords, overworldX, overworldZ, FakeCoords.Dimension.END));
    }

    private static Row row(String name, FakeCoords coords, int x, int z, FakeCoords.Dimension dimension) {
        return new Row(name, x, z, coords.shownBlockX(x, dimension), coords.shownBlockZ(z, dimension));
    }
}
