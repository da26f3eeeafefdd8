/*
 * Checks the fixed rules under the store: how many coins a price still needs and how amounts
 * print, and where StoreHeader puts its icons and toggle at several screen sizes. It also checks
 * how StoreCapeSheet.copyFrame lays one preview frame onto a 512 by 256 cape image, and that the
 * catalogue, its tabs and the preview store agree.
 */
package com.brisarix.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The coin amounts, the header layout, the cape sheet and the catalogue the store rests on. */
class StoreRulesTest {

    @Test
    void theCoinAmountMissingForAPrice() {
        // The arguments are price then balance: a price of 1,000 against 620 coins lacks 380, and
        // a balance at or above the price lacks nothing.
        assertEquals(380, ArkCoins.missing(1_000, 620));
        assertEquals(0, ArkCoins.missing(1_000, 1_000));
        assertEquals(0, ArkCoins.missing(700, 2_500));
        assertEquals(1_000, ArkCoins.missing(1_000, 0));
    }

    @Test
    void amountsAreGroupedByThousandsInAnyLocale() {
        Locale before = Locale.getDefault();
        try {
            // Germany groups thousands with a period, so expecting commas shows that format
            // ignores the default locale; finally restores the locale for other tests.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("0", ArkCoins.format(0));
            assertEquals("999", ArkCoins.format(999));
            assertEquals("12,500", ArkCoins.format(12_500));
            assertEquals("1,234,567", ArkCoins.format(1_234_567));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void theHeaderSpansTheGridAndFitsAboveIt() {
        // Each pair is a screen width and the width of the grid centred in it.
        for (int[] size : new int[][] {{854, 728}, {427, 398}, {240, 211}}) {
            // 7 is the icon count, so iconX(6) below is the last icon.
            StoreHeader header = StoreHeader.of(size[0], size[1], 7, 45);
            // Lined up with the closed grid, which HubViewport centres.
            assertEquals((size[0] - size[1]) / 2, header.x());
            assertEquals(header.x() + size[1], header.right());
            // The toggle is two segments wide and ends flush with the grid's right edge.
            assertEquals(header.right(), header.toggleX() + 2 * header.segment());
            // The last icon stops short of the toggle, and both end above the banner at 68.
            assertTrue(header.iconX(6) + header.icon() < header.toggleX());
            assertTrue(header.iconY() + header.icon() <= 68 && header.toggleY() + 20 <= 68);
            // Below the first row, which ends at 30.
            assertTrue(header.iconY() - 3 > 30 && header.toggleY() > 30);
        }
        assertEquals(22, StoreHeader.of(854, 728, 7, 45).icon());
        // At 854 wide the icons are 22 px, and at 240 wide they shrink to fit.
        assertTrue(StoreHeader.of(240, 211, 7, 45).icon() < 22);
    }

    @Test
    void aFrameLandsOnTheCapeLayout() {
        // Applies each copy the way NativeImage.copyRect does: target = source + offset.
        int[] model = new int[512 * 256];
        int frame = 13;
        StoreCapeSheet.copyFrame(frame, (sx, sy, dx, dy, w, h, mirror) -> {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A mirrored copy reads the source row right to left, and every target pixel
                    // must land inside the image.
                    int tx = sx + dx + (mirror ? w - 1 - x : x), ty = sy + dy + y;
                    assertTrue(tx >= 0 && tx < 512 && ty >= 0 && ty < 256);
                    model[ty * 512 + tx] = pixel(sx + x, sy + y);
                }
            }
        });
        int u = CapePreviewSpec.u(frame), v = CapePreviewSpec.v(frame);
        // Frame 13 starts at (80, 128) in the source sheet; the loops below read each frame as 80
        // by 128.
        assertEquals(80, u);
        assertEquals(128, v);
        // Steps of 7 rows and 5 columns sample the frame instead of checking every pixel.
        for (int y = 0; y < 128; y += 7) {
            for (int x = 0; x < 80; x += 5) {
                // The outside at (8, 8), the mirrored inside at (96, 8).
                assertEquals(pixel(u + x, v + y), model[(8 + y) * 512 + 8 + x]);
                assertEquals(pixel(u + x, v + y), model[(8 + y) * 512 + 96 + 79 - x]);
            }
            // The sides repeat the frame's outer columns.
            assertEquals(pixel(u, v + y), model[(8 + y) * 512]);
            assertEquals(pixel(u + 79, v + y), model[(8 + y) * 512 + 95]);
        }
        // The top and bottom repeat its outer rows.
        assertEquals(pixel(u + 40, v), model[8 + 40]);
        assertEquals(pixel(u + 40, v + 127), model[7 * 512 + 88 + 40]);
    }

    private static int pixel(int x, int y) {
        // Puts y in the bits from 12 up and x below them, with full alpha, so each source
        // coordinate under 4096 gives a distinct value and any misplaced copy fails.
        return 0xFF000000 | y << 12 | x;
    }

    @Test
    void theCatalogueHasATabPerKindAndFixturesForEachTab() {
        StoreCatalog.Category[] tabs = StoreCatalog.Category.values();
        assertEquals(StoreCatalog.Category.DISCOVER, tabs[0]);
        // The discover tab belongs to no single kind.
        assertNull(tabs[0].kind);
        Set<StoreProduct.Kind> kinds = EnumSet.noneOf(StoreProduct.Kind.class);
        Set<String> icons = new HashSet<>();
        for (StoreCatalog.Category tab : tabs) {
            // Set.add returns false on a repeat, so no two tabs share a kind and no two share an
            // icon.
            if (tab.kind != null) assertTrue(kinds.add(tab.kind));
            assertTrue(icons.add(tab.icon()));
            // Each icon ships, as a blank placeholder for now.
            assertNotNull(StoreCatalog.class.getResource(
                    "/assets/brisarix-client/textures/gui/sprites/store_icons/" + tab.icon() + ".png"), tab.icon());
        }
        assertEquals(EnumSet.allOf(StoreProduct.Kind.class), kinds);

        // The launch capes, then concept fixtures that fill every other kind's tab.
        List<StoreProduct> products = StoreCatalog.PRODUCTS;
        // The catalogue must begin with exactly the launch capes, element for element.
        assertEquals(LaunchCapeCatalog.PRODUCTS, products.subList(0, LaunchCapeCatalog.PRODUCTS.size()));
        List<StoreProduct> concepts = products.subList(LaunchCapeCatalog.PRODUCTS.size(), products.size());
        assertTrue(concepts.stream().allMatch(StoreProduct::concept));
        // Capes are covered by the launch list; each concept then adds its own kind.
        Set<StoreProduct.Kind> covered = EnumSet.of(StoreProduct.Kind.CAPE);
        concepts.forEach(p -> covered.add(p.kind()));
        assertEquals(EnumSet.allOf(StoreProduct.Kind.class), covered);

        // The development store finds every fixture, and sells no concept.
        PreviewStore store = new PreviewStore(java.time.Instant.now(), 0, StoreEvents.NONE);
        store.scenario(PreviewStore.Scenario.FUNDED, 0);
        // Advances the preview store by one second, given in nanoseconds.
        store.tick(1_000_000_000L);
        for (StoreProduct p : products) assertEquals(p, store.find(p.id()));
        // A concept can be found but not bought, while a launch id buys under the funded scenario.
        assertEquals(PreviewStore.Result.UNAVAILABLE, store.purchase(concepts.getFirst().id(), java.time.Instant.now()));
        assertEquals(PreviewStore.Result.SUCCESS, store.purchase("thorned_seraph", java.time.Instant.now()));
    }
}
