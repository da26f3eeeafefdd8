// Stand-in for Minecraft's text renderer (class_327): only the members this mod calls.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;
    public final int field_1790 = 9;
    private final Font font;
    private final FontMetrics metrics;

    /**
     * Widths come from a system AWT monospaced font, sized to the largest that fits the 9-pixel
     * line height, so they differ from the widths of Minecraft's own glyphs.
     */
    public class_327() {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        hints(g);
        Font base = new Font("DejaVu Sans Mono", Font.PLAIN, 8);
        if (!"DejaVu Sans Mono".equals(base.getFamily())) base = new Font(Font.MONOSPACED, Font.PLAIN, 8);
        Font chosen = base.deriveFont(4f);
        for (float size = 4f; size <= 16f; size += 0.25f) {
            Font candidate = base.deriveFont(size);
            FontMetrics m = g.getFontMetrics(candidate);
            if (m.getAscent() + m.getDescent() > field_2000) break;
            chosen = candidate;
        }
        this.font = chosen;
        this.metrics = g.getFontMetrics(chosen);
        g.dispose();
    }

    public enum class_6415 {
        field_33993,
        field_33994,
        field_33995
    }

    public int method_1727(String text) {
        return text == null ? 0 : metrics.stringWidth(strip(text));
    }

    public int method_27525(class_5348 text) {
        return text == null ? 0 : method_1727(plain(runs(text)));
    }

    /**
     * Only lines made by this stub's wrapper are measured; any other ordered text counts as 0
     * wide, where Minecraft measures any ordered text.
     */
    public int method_30880(class_5481 text) {
        return text instanceof Line line ? method_1727(plain(line.runs())) : 0;
    }

    /**
     * Returns a prefix of the text with section-sign codes removed, whereas Minecraft keeps
     * formatting codes in the trimmed prefix.
     */
    public String method_27523(String text, int maxWidth) {
        String stripped = strip(text);
        int end = 0;
        while (end < stripped.length() && metrics.stringWidth(stripped.substring(0, end + 1)) <= maxWidth) end++;
        return stripped.substring(0, end);
    }

    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<Run> cells = new ArrayList<>();
        for (Run run : runs(text)) {
            for (int i = 0; i < run.text().length(); i++) cells.add(new Run(String.valueOf(run.text().charAt(i)), run.rgb()));
        }
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (start <= cells.size()) {
            int end = start;
            int lastSpace = -1;
            StringBuilder sb = new StringBuilder();
            while (end < cells.size()) {
                String c = cells.get(end).text();
                if (c.equals("\n")) break;
                if (metrics.stringWidth(sb + c) > maxWidth && end > start) break;
                if (c.equals(" ")) lastSpace = end;
                sb.append(c);
                end++;
            }
            int next;
            if (end < cells.size() && (cells.get(end).text().equals("\n") || cells.get(end).text().equals(" "))) {
                next = end + 1;
            } else if (end < cells.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(new Line(merge(cells.subList(start, end))));
            if (end >= cells.size() && next >= cells.size()) break;
            start = next;
        }
        return lines;
    }

    record Run(String text, Integer rgb) {
    }

    record Line(List<Run> runs) implements class_5481 {
    }

    static String strip(String text) {
        if (text == null || text.indexOf('\u00a7') < 0) return text == null ? "" : text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String plain(List<Run> runs) {
        StringBuilder sb = new StringBuilder();
        for (Run run : runs) sb.append(run.text());
        return sb.toString();
    }

    private static List<Run> merge(List<Run> cells) {
        List<Run> out = new ArrayList<>();
        for (Run cell : cells) {
            Run last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && java.util.Objects.equals(last.rgb(), cell.rgb())) {
                out.set(out.size() - 1, new Run(last.text() + cell.text(), last.rgb()));
            } else {
                out.add(cell);
            }
        }
        return out;
    }

    static List<Run> runs(class_5348 text) {
        List<Run> out = new ArrayList<>();
        if (text instanceof class_2561 component) {
            collect(component, null, out);
        } else if (text != null) {
            out.add(new Run(strip(text.getString()), null));
        }
        return out;
    }

    static List<Run> runs(class_5481 text) {
        return text instanceof Line line ? line.runs() : List.of();
    }

    private static void collect(class_2561 text, Integer inherited, List<Run> out) {
        Integer own = colorOf(text.method_10866());
        Integer rgb = own != null ? own : inherited;
        String content = strip(contentString(text.method_10851()));
        if (!content.isEmpty()) out.add(new Run(content, rgb));
        for (class_2561 sibling : text.method_10855()) collect(sibling, rgb, out);
    }

    static String contentString(class_7417 content) {
        if (content instanceof class_8828 literal) return literal.text();
        if (content instanceof class_2588 translatable) return translatable.method_11022();
        // Keybind, score, selector and NBT content give an empty string here, so they are not
        // drawn, while Minecraft turns them into text.
        return "";
    }

    static Integer colorOf(class_2583 style) {
        return style == null ? null : style.color();
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    int paint(Graphics2D g, List<Run> runs, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return x;
        g.setFont(font);
        hints(g);
        int alpha = color >>> 24;
        int baseline = y + metrics.getAscent();
        String before = "";
        for (Run run : runs) {
            int rgb = run.rgb() != null ? run.rgb() & 0xFFFFFF : color & 0xFFFFFF;
            int dx = x + metrics.stringWidth(before);
            if (shadow) {
                int r = ((rgb >> 16) & 0xFF) / 4;
                int gr = ((rgb >> 8) & 0xFF) / 4;
                int b = (rgb & 0xFF) / 4;
                g.setColor(new Color(r, gr, b, alpha));
                g.drawString(run.text(), dx + 1, baseline + 1);
            }
            g.setColor(new Color((alpha << 24) | rgb, true));
            g.drawString(run.text(), dx, baseline);
            before += run.text();
        }
        return x + metrics.stringWidth(before) + (shadow ? 1 : 0);
    }
}
