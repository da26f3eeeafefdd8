package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.modules.utility.ChatTweaksModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The Chat Tweaks tab: a few canned chat lines run through the module's own highlight and
 * stacking helpers.
 *
 * <p>The player's own name is highlighted, and repeated lines collapse into one with a count.
 */
public final class ChatTweaksPage extends LivePreviewPage {
    private static final int W = 200, H = 60, LINE = 10;

    private final ChatTweaksModule module;

    public ChatTweaksPage(ChatTweaksModule module) {
        super(module, W, H);
        this.module = module;
    }

    @Override
    void drawScene(class_332 c, long nowMs) {
        String me = class_310.method_1551().method_1548().method_1676();
        String[] raw = {"<Alex> anyone up for a duel?", "<Notch> gg", "<Notch> gg", "<Notch> gg",
                "<Alex> nice clutch " + me + "!"};

        // Consecutive duplicates replace the previous line with a counted one while stacking is on.
        List<class_2561> lines = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < raw.length; i++) {
            // The count resets to 1 whenever a line differs from the one before. The three "gg"
            // lines count 1, 2, 3.
            count = i > 0 && raw[i].equals(raw[i - 1]) ? count + 1 : 1;
            class_2561 text = class_2561.method_43470(raw[i]);
            // Highlighting runs before stacking, so a counted line keeps its highlight.
            if (module.isHighlighting()) text = ChatTweaksModule.highlight(text, me, module.highlightColor());
            // Each repeat replaces the previous entry. With stacking on, the five raw lines become
            // three, ending with "gg" counted 3.
            if (module.isStacking() && count > 1) {
                lines.set(lines.size() - 1, ChatTweaksModule.withCount(text, count));
            } else {
                lines.add(text);
            }
        }

        // Lines sit at the bottom of the scene: 3 lines start at y 30, 5 lines at y 10. The
        // backdrop begins 2 px higher.
        int top = H - lines.size() * LINE;
        c.method_25294(0, top - 2, W, H, 0x80000000);
        for (int i = 0; i < lines.size(); i++) {
            c.method_51439(textRenderer, lines.get(i), 2, top + i * LINE, 0xFFFFFFFF, true);
        }
    }
}
