// Stand-in for Minecraft's text field widget (class_342): only the members this mod calls.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = s -> true;
    private class_2561 placeholder;
    private int editableColor = 0xFFE0E0E0;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String value) {
        if (!textPredicate.test(value)) return;
        this.text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.cursor = this.text.length();
        changed();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            changed();
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1890(Predicate<String> predicate) {
        this.textPredicate = predicate;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private void write(String insert) {
        StringBuilder filtered = new StringBuilder();
        for (int i = 0; i < insert.length(); i++) {
            char c = insert.charAt(i);
            if (c != '\u00a7' && c >= ' ' && c != 127) filtered.append(c);
        }
        int room = maxLength - text.length();
        if (room <= 0) return;
        String add = filtered.length() > room ? filtered.substring(0, room) : filtered.toString();
        String next = text.substring(0, cursor) + add + text.substring(cursor);
        if (!textPredicate.test(next)) return;
        text = next;
        cursor += add.length();
        changed();
    }

    private void erase(int from, int to) {
        if (from < 0 || to > text.length() || from >= to) return;
        String next = text.substring(0, from) + text.substring(to);
        if (!textPredicate.test(next)) return;
        text = next;
        cursor = from;
        changed();
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_37303() || !method_25370()) return false;
        if (!Character.isValidCodePoint(input.comp_4793())) return false;
        write(new String(Character.toChars(input.comp_4793())));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!method_37303() || !method_25370()) return false;
        boolean ctrl = (input.comp_4797() & 2) != 0;
        // Only these keys are handled here, with no selection: Minecraft's text field also
        // supports Shift selection, Ctrl word moves, select all, copy and cut.
        switch (input.comp_4795()) {
            case 259 -> erase(cursor - 1, cursor);
            case 261 -> erase(cursor, cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            case 86 -> {
                if (!ctrl) return false;
                class_310 client = class_310.method_1551();
                if (client != null && client.field_1774 != null) write(client.field_1774.method_1460());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        int local = (int) click.comp_4798() - method_46426() - 4;
        cursor = textRenderer.method_27523(text, Math.max(0, local)).length();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        context.method_73198(x, y, w, h, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int textY = y + (h - 8) / 2;
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51439(textRenderer, placeholder, x + 4, textY, 0xFF707070, true);
        }
        // Always draws from the first character with no horizontal scroll, so a cursor past the
        // visible width is not drawn; Minecraft's field scrolls to keep the cursor in view.
        String shown = textRenderer.method_27523(text, w - 8);
        context.method_51433(textRenderer, shown, x + 4, textY, field_22763 ? editableColor : 0xFF707070, true);
        if (method_25370() && cursor <= shown.length()) {
            int cx = x + 4 + textRenderer.method_1727(text.substring(0, cursor));
            context.method_25294(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
