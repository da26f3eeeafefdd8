/*
 * Computes card and shelf geometry for vertically stacked rows that scroll sideways, and maps
 * pointer positions to row and card indices and scroll offsets to pages. The factory for shop
 * shelves fits whole columns plus a peeking remainder; owned gives a fixed four-column grid with
 * no peek.
 */
package com.brisarix.client.store;

/** Pure measurements for the hub's shelves. */
public record HubLayout(int columns, int cardWidth, int cardHeight, int viewportHeight, int peek) {
  public static final int GAP = 8, HEADER = 22, SECTION_GAP = 16, MAX_WIDTH = 728, OWNED_WIDTH = 648;

  public static HubLayout of(int contentWidth, int contentHeight) {
    // Each column costs about 142 px including its gap; width 600 gives 608 / 142 = 4 columns,
    // clamped to 1..4.
    int columns = Math.clamp((contentWidth + GAP) / 142, 1, 4);
    int usable = Math.max(1, Math.min(contentWidth, OWNED_WIDTH));
    // Fit the columns plus about a third of a card peeking past the edge.
    int width = Math.max(1, Math.min(156,
        (int) ((usable - GAP * columns) / (columns + 0.35))));
    // Leftover width becomes the peek: usable 600 with 4 columns gives card width 568 / 4.35 = 130
    // and remainder 600 - 4 * 138 = 48.
    int remainder = usable - columns * (width + GAP);
    // Card height grows with width but stays within 172..222.
    return new HubLayout(columns, width, Math.clamp(contentWidth / 4 + 64, 172, 222), Math.max(1, contentHeight), Math.max(0, remainder));
  }

  /** A fixed wardrobe grid: always four cards and no peeking partial card. */
  public static HubLayout owned(int contentWidth, int contentHeight) {
    return new HubLayout(4, Math.max(1, Math.min(156, (contentWidth - 3 * GAP) / 4)),
        Math.clamp(contentWidth / 4 + 64, 172, 222), Math.max(1, contentHeight), 0);
  }

  /**
   * One extra gap separates the last full card from the peek strip, only when a peek exists.
   */
  public int contentWidth() { return columns * cardWidth + (columns - 1) * GAP + (peek > 0 ? GAP + peek : 0); }
  public int artHeight() { return cardHeight - 68; }
  public int artTop() { return HEADER; }
  public int sectionHeight() { return HEADER + cardHeight + SECTION_GAP; }
  /**
   * The last section's trailing gap is not scrolled into view.
   */
  public int maxScroll(int sections) { return Math.max(0, sections * sectionHeight() - SECTION_GAP - viewportHeight); }
  public int rowMax(int itemCount) { return rowMax(itemCount, contentWidth()); }
  public int rowMax(int itemCount, int viewportWidth) {
    return Math.max(0, itemCount * (cardWidth + GAP) - GAP - viewportWidth);
  }

  public int rowAt(double y, double scrollY, int sections) {
    double content = y + scrollY; int index = (int) Math.floor(content / sectionHeight());
    // Returns -1 over a header, a section gap or past the last section.
    return index >= 0 && index < sections && content - index * sectionHeight() >= HEADER
        && content - index * sectionHeight() < HEADER + cardHeight ? index : -1;
  }

  public int itemAt(double x, double offset, int itemCount) {
    double content = x + offset; int index = (int) Math.floor(content / (cardWidth + GAP));
    return index >= 0 && index < itemCount && content - index * (cardWidth + GAP) < cardWidth ? index : -1;
  }

  /** Exactly one visible GUI-space page, preserving a gap; never a partially readable card. */
  public int pageStride(int viewportWidth) {
    // Stride is whole cards that fit; viewport 300 with card 130 gives 308 / 138 = 2 cards, so
    // 276.
    return Math.max(1, (viewportWidth + GAP) / (cardWidth + GAP)) * (cardWidth + GAP);
  }

  public int pages(int itemCount, int viewportWidth) {
    int max = rowMax(itemCount, viewportWidth), stride = pageStride(viewportWidth);
    // Ceiling division: one page plus enough strides to cover the scroll range.
    return 1 + (max + stride - 1) / stride;
  }

  public int page(double target, int itemCount, int viewportWidth) {
    int max = rowMax(itemCount, viewportWidth), pages = pages(itemCount, viewportWidth);
    if (max == 0) return 0;
    // Within 1 px of the end counts as the last page; other targets round to a stride but never
    // reach it.
    if (target >= max - 1) return pages - 1;
    return Math.clamp(Math.round(target / pageStride(viewportWidth)), 0, pages - 2);
  }

  public int pageScroll(int page, int itemCount, int viewportWidth) {
    // Clamped so the last page stops at the row's end instead of past it.
    return Math.min(Math.max(0, page) * pageStride(viewportWidth), rowMax(itemCount, viewportWidth));
  }

  public static int previewWidth(int contentWidth) {
    // Just over a quarter of the panel, capped so cards keep their room on wide panes.
    return Math.max(1, Math.min(180, contentWidth * 28 / 100));
  }
}
