/*
 * Drives the HUD editor through Player's launcher commands on the scoreboard element. It covers
 * dragging, corner resizing, double-clicking and the banners that lead to other screens. The
 * scoreboard's pixel box comes from HudLayout, and its saved state is read back from
 * brisarix-client.json on disk. HUD elements are shared for the whole run, so a position left by
 * one test carries into the next; each test therefore measures a fresh box before it acts. The
 * snapping test calls HudSnapEngine directly with fixed rectangles in a 427×240 window.
 */
package com.brisarix.client.screens.menu;

import static com.brisarix.client.screens.menu.Player.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.HudSnapEngine;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.hud.ScoreboardHudElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class HudEditorTest {
    /**
     * Returns the first registered ScoreboardHudElement and throws if there is none.
     */
    private static ScoreboardHudElement scoreboard() {
        return Brisarix.hud().getElements().stream().filter(e -> e instanceof ScoreboardHudElement)
                .map(e -> (ScoreboardHudElement) e).findFirst().orElseThrow();
    }

    /**
     * Returns {x, y, width, height} in window pixels after the element's scale, so box[0] + box[2]
     * is the right edge.
     */
    private static int[] box(HudElement element) {
        class_310 client = game().client;
        return new int[] {HudLayout.pixelX(element, client), HudLayout.pixelY(element, client),
                HudLayout.scaledWidth(element, client), HudLayout.scaledHeight(element, client)};
    }

    /**
     * Reads the config file fresh from disk, so assertions see what was saved rather than what is
     * only in memory.
     */
    private static JsonObject savedHud(HudElement element) {
        return json(config("brisarix-client.json")).getAsJsonObject("hud").getAsJsonObject(element.getId());
    }

    @Test
    void draggingAnElementMovesItAndSavesItOnRelease() {
        hudEditor();
        ScoreboardHudElement scoreboard = scoreboard();
        int[] before = box(scoreboard);
        // Grabbed in its middle and moved 200 left and 60 up: it keeps the grab offset.
        double grabX = before[0] + before[2] / 2.0;
        double grabY = before[1] + before[3] / 2.0;
        run("drag " + grabX + " " + grabY + " " + (grabX - 200) + " " + (grabY - 60));

        int[] after = box(scoreboard);
        // Because the grab offset is kept, the box moves by exactly the drag delta.
        assertEquals(before[0] - 200, after[0]);
        assertEquals(before[1] - 60, after[1]);
        assertFalse(scoreboard.isVanillaAnchored(), "a moved scoreboard leaves vanilla's place");
        JsonObject saved = savedHud(scoreboard);
        assertEquals(scoreboard.getNormalizedX(), saved.get("x").getAsDouble(), 1e-9);
        assertEquals(scoreboard.getNormalizedY(), saved.get("y").getAsDouble(), 1e-9);
        assertFalse(saved.get("vanillaAnchored").getAsBoolean());

        // Dragged far past the edge, it stops at the window's corner.
        run("drag " + (after[0] + 20) + " " + (after[1] + 20) + " -300 -300");
        assertEquals(0, box(scoreboard)[0]);
        assertEquals(0, box(scoreboard)[1]);
    }

    @Test
    void aCornerDragResizesAroundTheOppositeCorner() {
        hudEditor();
        ScoreboardHudElement scoreboard = scoreboard();
        // Moved first to where it has room to grow.
        int[] start = box(scoreboard);
        // Dragging from the centre to (20 + w/2, 20 + h/2) puts the top-left at (20, 20); integer
        // halving on both ends makes the centre offset cancel.
        run("drag " + (start[0] + start[2] / 2) + " " + (start[1] + start[3] / 2)
                + " " + (20 + start[2] / 2) + " " + (20 + start[3] / 2));
        int[] before = box(scoreboard);
        assertEquals(20, before[0]);
        double scale = scoreboard.getScale();
        // The bottom-right handle, pulled 40 right (and 30 down, which sets nothing).
        double handleX = before[0] + before[2] - 1;
        double handleY = before[1] + before[3] - 1;
        run("drag " + handleX + " " + handleY + " " + (handleX + 40) + " " + (handleY + 30));

        int[] after = box(scoreboard);
        // The right edge moves from x + w − 1 to x + w + 39, so the width becomes w + 39 and the
        // scale grows by the same ratio; e.g. w = 100 at scale 1 gives about 1.39, within 0.02 for
        // rounding.
        assertEquals(scale * (before[2] + 39) / before[2], scoreboard.getScale(), 0.02);
        assertEquals(before[0], after[0], "the top-left corner stays");
        assertEquals(before[1], after[1]);
        // The new scale is written to the config as soon as the drag is released.
        assertEquals(scoreboard.getScale(), savedHud(scoreboard).get("scale").getAsDouble(), 1e-9);
    }

    @Test
    void doubleClickingAnElementOpensItsModulePage() {
        HudEditorScreen editor = hudEditor();
        int[] box = box(scoreboard());
        // The mouse reports the second press of a double-click with doubleClick set.
        editor.method_25402(new class_11909(box[0] + box[2] / 2.0, box[1] + box[3] / 2.0, new class_11910(0, 0)), true);

        assertInstanceOf(ClientScreen.class, screen());
        // widget throws unless a "< Back" button is shown, which proves a module page is open.
        widget("< Back");
        assertTrue(drawn().contains("Scoreboard Toggle"), "the page is the scoreboard's");
    }

    @Test
    void theBannersOpenTheModuleMenuAndTheCosmeticsStore() {
        hudEditor();
        int centreX = game().client.method_22683().method_4486() / 2;
        int centreY = game().client.method_22683().method_4502() / 2;
        // A tick straight after the press does not switch yet: the press dips first.
        run("click " + centreX + " " + centreY);
        // Five ticks with no frame drawn still leave the editor open, because the press dip is
        // timed over drawn frames.
        run("tick 5");
        assertInstanceOf(HudEditorScreen.class, screen());
        game().frame();
        sleep(100);
        // After one frame and 100 ms, which is past the 90 ms dip, the next tick acts and opens
        // the menu.
        run("tick");
        assertInstanceOf(ClientScreen.class, screen());
        run("key ESCAPE");
        assertInstanceOf(HudEditorScreen.class, screen(), "closing the menu goes back to the editor");

        // The cosmetics banner sits just under the modules banner (72 high, drawn to 78%).
        pressBanner(centreX, (centreY - 36) + Math.round(72 * 0.78F) + 4 + 37 / 2.0);
        assertInstanceOf(CosmeticsScreen.class, screen());
    }

    @Test
    void snappingPullsEdgesAndCentresWithinSixPixels() {
        List<HudSnapEngine.Rect> others = List.of(new HudSnapEngine.Rect(200, 50, 40, 20));
        // The left edge 4 past the other element's right edge (240) snaps onto it, with a guide.
        HudSnapEngine.Result near = HudSnapEngine.snap(new HudSnapEngine.Rect(244, 150, 30, 10), 427, 240, others, 6);
        assertEquals(240, near.x());
        assertEquals(240, near.guideX());
        assertEquals(150, near.y(), "each axis snaps on its own");
        assertNull(near.guideY());
        // 7 away is out of reach.
        HudSnapEngine.Result far = HudSnapEngine.snap(new HudSnapEngine.Rect(247, 150, 30, 10), 427, 240, others, 6);
        assertEquals(247, far.x());
        assertNull(far.guideX());
        // The centre snaps to the window's centre (427 / 2 = 213), the bottom to the window's.
        HudSnapEngine.Result centred = HudSnapEngine.snap(new HudSnapEngine.Rect(190, 225, 40, 12), 427, 240, List.of(), 6);
        assertEquals(193, centred.x());
        assertEquals(213, centred.guideX());
        assertEquals(228, centred.y());
        assertEquals(240, centred.guideY());

        // A resize corner snaps as a point, keeping its fraction.
        HudSnapEngine.PointResult point = HudSnapEngine.snapPoint(236.4, 100, 427, 240, others, 6);
        assertEquals(240.4, point.x(), 1e-9);
        assertEquals(240, point.guideX());
        assertEquals(100, point.y());
    }
}
