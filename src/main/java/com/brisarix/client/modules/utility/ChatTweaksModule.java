package com.brisarix.client.modules.utility;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.modules.visual.AltHiderModule;

import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

/**
 * Two small chat niceties in one module:
 * <ul>
 *   <li><b>Stack repeats</b> - collapses identical consecutive messages into one line with an {@code xN} counter (see {@link #withCount}).</li>
 *   <li><b>Name highlight</b> - colours your own username wherever it appears in an incoming message (and plays an optional ping sound).</li>
 * </ul>
 */
public final class ChatTweaksModule extends com.brisarix.client.core.module.Module {

    private final BooleanSetting stack = addSetting(new BooleanSetting(
            "Stack Repeats", true, "Merge identical consecutive messages into one line with an xN counter."));

    private final BooleanSetting highlight = addSetting(new BooleanSetting(
            "Highlight Name", true, "Colour your name when someone else mentions it."));
    private final ColorSetting highlightColor = addSetting(new ColorSetting("Highlight Color", 0xFFFFD54A));
    private final BooleanSetting pingSound = addSetting(new BooleanSetting(
            "Ping Sound", false, "Play a sound when someone mentions your name."));
    private final DoubleSetting pingVolume = addSetting(new DoubleSetting(
            "Ping Volume", 1.0, 0.0, 1.0, 0.05));

    /** The last pushed message's compare key, and how many times it has repeated. */
    private String lastKey;
    /**
     * Zero only before the first push or after resetStack; push itself never returns 0. lastKey
     * starts null, so the first push always starts a run at 1.
     */
    private int count;

    public ChatTweaksModule() {
        super("Chat Tweaks", "Stack repeated chat messages and highlight your name.", ModuleCategory.UTILITY);
        setAddedIn("1.2.0");
    }

    private static ChatTweaksModule cached;

    /**
     * A failed lookup leaves cached null, so it is retried on the next call. Returns null while
     * the module is disabled, so callers must check for null.
     */
    public static ChatTweaksModule active() {
        if (cached == null) {
            cached = Brisarix.modules().getModule("Chat Tweaks")
                    .filter(ChatTweaksModule.class::isInstance).map(ChatTweaksModule.class::cast).orElse(null);
        }
        return (cached != null && cached.isEnabled()) ? cached : null;
    }

    // ---- stacking ----

    public boolean isStacking() {
        return stack.getValue();
    }

    public boolean isHighlighting() {
        return highlight.getValue();
    }

    public int highlightColor() {
        return highlightColor.getValue();
    }

    /** Record a message and return its repeat count: {@code 1} for a new message, {@code n} for the nth identical run. */
    public int push(String key) {
        // key must not be null, since key.equals would throw. After resetStack the next key always
        // starts a new run.
        if (key.equals(lastKey)) {
            count++;
        } else {
            lastKey = key;
            count = 1;
        }
        return count;
    }

    public void resetStack() {
        lastKey = null;
        count = 0;
    }

    /** Append a grey {@code xN} counter to {@code text} once it has repeated, else return it unchanged. */
    public static class_2561 withCount(class_2561 text, int count) {
        // Counts of 0 and 1 return the same instance. A count of 3 appends " x3".
        if (count < 2) return text;
        return text.method_27661().method_10852(class_2561.method_43470(" x" + count).method_27692(class_124.field_1080));
    }

    // ---- name highlighting ----

    /**
     * Highlight your name in {@code text} and ping, or return it unchanged when it doesn't mention you or the feature
     * is off. Matching is case-insensitive and respects word boundaries so your name isn't found inside a longer word.
     */
    public class_2561 highlightIncoming(class_2561 text) {
        class_310 mc = class_310.method_1551();
        if (!highlight.getValue() || mc.field_1724 == null) return text;
        if (AltHiderModule.isCurrentChatSenderLocal()) return text; // never glow a message you sent yourself
        String name = mc.field_1724.method_7334().name();
        // The real name is highlighted first, then the shown substitute on that result. Each pass
        // returns its input unchanged when nothing matches.
        class_2561 result = highlight(text, name, highlightColor.getValue());
        String shown = AltHiderModule.displayName(name); // the substitute the player actually sees, if hidden
        if (!shown.equals(name)) result = highlight(result, shown, highlightColor.getValue());
        // The identity check relies on highlight returning the same instance when nothing matched,
        // so the ping only plays after a highlight.
        if (result != text && pingSound.getValue()) {
            mc.method_1483().method_4873(class_1109.method_4757(
                    class_3417.field_14622.comp_349(), 1.0F, pingVolume.getValue().floatValue()));
        }
        return result;
    }

    /**
     * Recolour every whole-word occurrence of {@code name} within {@code text}, case-insensitively, preserving existing
     * styling. Returns {@code text} unchanged if the name isn't present.
     */
    public static class_2561 highlight(class_2561 text, String name, int argb) {
        // A null or empty name, or no whole-word match in the flattened string, returns text
        // itself. Otherwise a new component is built.
        if (name == null || name.isEmpty() || nextMatch(text.getString(), name, 0) < 0) return text;
        class_5250 out = class_2561.method_43473();
        for (class_2561 part : text.method_36136(class_2583.field_24360)) {
            String s = part.getString();
            class_2583 style = part.method_10866();
            int from = 0;
            // from moves past each match, so matches never overlap. For s = "hi Bob, bob" and name
            // "bob", matches are at 3 and 8.
            for (int at = nextMatch(s, name, 0); at >= 0; at = nextMatch(s, name, from)) {
                out.method_10852(class_2561.method_43470(s.substring(from, at)).method_10862(style));
                out.method_10852(class_2561.method_43470(s.substring(at, at + name.length()))
                        .method_10862(style.method_36139(argb & 0xFFFFFF)));
                from = at + name.length();
            }
            // The tail is always appended, even when empty, so text after the last match keeps its
            // own style.
            out.method_10852(class_2561.method_43470(s.substring(from)).method_10862(style));
        }
        return out;
    }

    /** Index of the next whole-word, case-insensitive {@code name} match at or after {@code from}, or -1. */
    static int nextMatch(String s, String name, int from) {
        // Each candidate is compared in place on the original s, so indexes always refer to s.
        // The search retries from at + 1, so in "bobby bob" the match at 0 is rejected and the
        // one at 6 is returned.
        for (int at = Math.max(from, 0); at <= s.length() - name.length(); at++) {
            if (!s.regionMatches(true, at, name, 0, name.length())) continue;
            int end = at + name.length();
            boolean startOk = at == 0 || !isNameChar(s.charAt(at - 1));
            boolean endOk = end == s.length() || !isNameChar(s.charAt(end));
            if (startOk && endOk) return at;
        }
        return -1;
    }

    private static boolean isNameChar(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}
