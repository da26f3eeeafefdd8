/*
 * Draws a row or column of equipment cells: four armor slots, plus optional main-hand and offhand
 * slots. Each cell shows an item icon, a durability bar, optional durability text and a bobbing
 * warning sprite. Size queries and drawing share one pipeline: trackedSlots picks candidate slots,
 * visibleSlots filters them by the module's shown policy and reverses them if asked, layoutMetrics
 * turns the slot count into spacing and padding, and renderStacks draws each cell. Stacks come
 * from the live player or from cached preview functions built from fixed damaged items. The
 * preview functions are used when there is no player, while the HUD editor is open, and by
 * renderPreview. visibleSlots reuses one scratch array and list, so the list it returns is
 * overwritten by its next call.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.ArmorHudModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.class_10799;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class ArmorHudElement extends HudElement {
  /**
   * Matches the 22-pixel height of the hotbar texture drawn in drawHotbarBackground.
   */
  private static final int CELL_SIZE = 22;
  /**
   * With zero spacing, adjacent 22-pixel cells overlap by 2 pixels. slotStep adds the module's
   * spacing to this value.
   */
  private static final int BASE_SLOT_STEP = 20;
  private static final int ICON_SIZE = 16;
  private static final int ICON_INSET = 3;
  private static final int VANILLA_OFFHAND_SLOT_WIDTH = 29;
  private static final int VANILLA_OFFHAND_SLOT_HEIGHT = 24;
  private static final int HOTBAR_CLEARANCE = 4;
  private static final int NUMBER_GAP = 3;
  /**
   * The text budgets are fixed reservations in layoutMetrics, not measured widths. Text wider than
   * the budget extends past the widget's reported size.
   */
  private static final int NUMBER_WIDTH_BUDGET = 24;
  private static final int NUMBER_COMBINED_WIDTH_BUDGET = 58;
  private static final int NUMBER_HEIGHT_BUDGET = 10;
  private static final class_2960 HOTBAR_TEXTURE = class_2960.method_60656("hud/hotbar");
  private static final class_2960 WARNING_TEXTURE =
      class_2960.method_60655("brisarix-client", "hud/armor_warning");
  private static final int COLOR_GOOD = 0xFF55D65A;
  private static final int COLOR_MEDIUM = 0xFFE8D53D;
  private static final int COLOR_LOW = 0xFFE8323C;

  /**
   * This order is the draw order, before any reversal. emptySlotSprite and previewStacks map these
   * slots to helmet, chestplate, leggings and boots.
   */
  private static final class_1304[] ARMOR_SLOTS = {
    class_1304.field_6169,
    class_1304.field_6174,
    class_1304.field_6172,
    class_1304.field_6166
  };
  private static final class_2960 EMPTY_HELMET = class_2960.method_60656("container/slot/helmet");
  private static final class_2960 EMPTY_CHESTPLATE = class_2960.method_60656("container/slot/chestplate");
  private static final class_2960 EMPTY_LEGGINGS = class_2960.method_60656("container/slot/leggings");
  private static final class_2960 EMPTY_BOOTS = class_2960.method_60656("container/slot/boots");

  /**
   * Rectangles are half-open, so two bounds that only share an edge do not overlap.
   */
  private record Bounds(int x, int y, int width, int height) {
    int right() {
      return x + width;
    }

    boolean overlaps(Bounds other) {
      return x < other.x + other.width
          && right() > other.x
          && y < other.y + other.height
          && y + height > other.y;
    }
  }

  private final ArmorHudModule module;
  private final Random random = new Random();
  /**
   * Sized for the four armor slots plus two hand slots. trackedSlots fills the front of it.
   */
  private final class_1304[] trackedScratch =
      new class_1304[ARMOR_SLOTS.length + 2];
  private final List<class_1304> visibleScratch =
      new ArrayList<>(ARMOR_SLOTS.length + 2);
  /**
   * Holds one lazily created label per slot ordinal, so each slot keeps its own text cache.
   */
  private final DurabilityLabel[] durabilityLabels = new DurabilityLabel[class_1304.values().length];
  /**
   * Looks up the player on every call and yields the empty stack when there is none.
   */
  private final Function<class_1304, class_1799> liveStacks = slot -> {
    class_1657 player = class_310.method_1551().field_1724;
    return player == null ? class_1799.field_8037 : player.method_6118(slot);
  };
  /**
   * Built on first use by previewStacks. The normal and low-boots variants are kept separately.
   */
  private Function<class_1304, class_1799> normalPreview;
  private Function<class_1304, class_1799> lowPreview;

  public ArmorHudElement(ArmorHudModule module) {
    super("armor_hud", 0.02D, 0.55D);
    this.module = module;
  }

  @Override
  public com.brisarix.client.core.module.Module getModule() {
    return module;
  }

  @Override
  public boolean isVisible() {
    class_310 client = class_310.method_1551();
    // Stays visible inside the HUD editor even without a player, so the widget can still be
    // placed.
    return (module.isEnabled() && client.field_1724 != null)
        || client.field_1755 instanceof HudEditorScreen;
  }

  @Override
  public boolean isPositionLocked() {
    return module.isHotbarAnchored();
  }

  public boolean isHotbarAnchored() {
    return module.isHotbarAnchored();
  }

  /**
   * The hotbar is 182 pixels wide and centred. Example: a 480-pixel-wide screen gives hotbarLeft
   * 149, so right anchoring wants x = 149 + 182 + 4 = 335, and left anchoring wants 149 - width -
   * 4.
   */
  public int getAnchoredPixelX(class_310 client) {
    int screenWidth = client.method_22683().method_4486();
    int hotbarLeft = screenWidth / 2 - 91;
    int width = HudLayout.scaledWidth(this, client);
    int desiredX =
        module.isHotbarAnchorRight()
            ? hotbarLeft + 182 + HOTBAR_CLEARANCE
            : hotbarLeft - width - HOTBAR_CLEARANCE;
    Bounds armorBounds =
        new Bounds(desiredX, getAnchoredPixelY(client), width, HudLayout.scaledHeight(this, client));
    Bounds offhandBounds =
        vanillaOffhandBounds(client, hotbarLeft, client.method_22683().method_4502());
    // If a non-empty offhand slot overlaps the widget, the widget moves past the offhand slot's
    // outer edge on the same side.
    if (offhandBounds != null && armorBounds.overlaps(offhandBounds)) {
      desiredX =
          module.isHotbarAnchorRight()
              ? offhandBounds.right() + HOTBAR_CLEARANCE
              : offhandBounds.x() - width - HOTBAR_CLEARANCE;
    }
    int x = desiredX;
    // Clamps x to [0, screenWidth - width]. A widget wider than the screen gets x = 0.
    return Math.max(0, Math.min(Math.max(0, screenWidth - width), x));
  }

  private Bounds vanillaOffhandBounds(class_310 client, int hotbarLeft, int screenHeight) {
    // Returns null when there is no player or the offhand stack is empty, meaning no vanilla
    // offhand slot occupies space.
    if (client.field_1724 == null || client.field_1724.method_6079().method_7960()) return null;
    // When the arm comparison with class_1306.field_6182 holds, the slot is placed 29 pixels left
    // of the hotbar. Otherwise it is placed at the hotbar's right edge.
    boolean offhandOnLeft = client.field_1724.method_6068().method_5928() == class_1306.field_6182;
    int x = offhandOnLeft
        ? hotbarLeft - VANILLA_OFFHAND_SLOT_WIDTH
        : hotbarLeft + 182;
    return new Bounds(x, screenHeight - VANILLA_OFFHAND_SLOT_HEIGHT + 1,
        VANILLA_OFFHAND_SLOT_WIDTH, VANILLA_OFFHAND_SLOT_HEIGHT);
  }

  /**
   * Vertically centres the widget on the 22-pixel hotbar band. Example: a screen height of 270 and
   * a height of 22 give y = 248. A taller widget is clamped so its bottom stays on screen.
   */
  public int getAnchoredPixelY(class_310 client) {
    int screenHeight = client.method_22683().method_4502();
    int hotbarTop = screenHeight - CELL_SIZE;
    int height = HudLayout.scaledHeight(this, client);
    return Math.max(0, Math.min(Math.max(0, screenHeight - height),
        hotbarTop + (CELL_SIZE - height) / 2));
  }

  /**
   * Returns 4, 5 or 6. Hands are added only when isShowHands is set. The offhand is left out under
   * "Hide Offhand", or under the occupied-only policy while its stack is empty.
   */
  private int trackedSlots(Function<class_1304, class_1799> stacks) {
    System.arraycopy(ARMOR_SLOTS, 0, trackedScratch, 0, ARMOR_SLOTS.length);
    int count = ARMOR_SLOTS.length;
    if (!module.isShowHands()) return count;
    trackedScratch[count++] = class_1304.field_6173;
    if ("Hide Offhand".equals(module.getOffhandBehavior())
        || ("Show Offhand Only When Occupied".equals(module.getOffhandBehavior())
            && stacks.apply(class_1304.field_6171).method_7960())) {
      return count;
    }
    trackedScratch[count++] = class_1304.field_6171;
    return count;
  }

  /**
   * "Always" and "If Any Present" keep every tracked slot, "Damaged Pieces" keeps only slots that
   * pass shouldWarn, and any other policy keeps non-empty slots.
   */
  private List<class_1304> visibleSlots(Function<class_1304, class_1799> stacks) {
    int count = trackedSlots(stacks);
    String policy = module.getWidgetShown();
    List<class_1304> result = visibleScratch;
    result.clear();
    boolean anyPresent = false;
    for (int i = 0; i < count; i++) {
      class_1304 slot = trackedScratch[i];
      class_1799 stack = stacks.apply(slot);
      anyPresent |= !stack.method_7960();
      boolean shown =
          switch (policy) {
            case "Always", "If Any Present" -> true;
            case "Damaged Pieces" -> shouldWarn(stack);
            default -> !stack.method_7960();
          };
      if (shown) result.add(slot);
    }
    // Under "If Any Present", the widget collapses to no slots when every tracked stack is empty.
    if ("If Any Present".equals(policy) && !anyPresent) result.clear();

    // Reversal happens after filtering, so only the visible slots change order.
    if (module.isReversed()) Collections.reverse(result);
    return result;
  }

  private boolean shouldDrawEmptySlots() {
    String policy = module.getWidgetShown();
    return policy.equals("Always") || policy.equals("If Any Present");
  }

  /**
   * Example: maxDamage 100 and damage 90 give a remaining fraction of 0.10 and 10 points left. It
   * warns if the percentage setting, compared as a 0 to 1 fraction, is at least 0.10, or if the
   * value setting is at least 10. A maxDamage of zero or below counts as full.
   */
  private boolean shouldWarn(class_1799 stack) {
    if (stack.method_7960() || !stack.method_7963()) return false;
    int damage = stack.method_7919();
    int maxDamage = stack.method_7936();
    double remainingFraction = maxDamage <= 0 ? 1.0D : 1.0D - ((double) damage / maxDamage);
    return remainingFraction <= module.getMinDurabilityPercentage()
        || maxDamage - damage <= module.getMinDurabilityValue();
  }

  private boolean numberIsVertical() {
    String position = module.getNumberPosition();
    return position.equals("Top") || position.equals("Bottom");
  }

  /**
   * The spacing is rounded and the step never drops below 1. Example: a spacing of -2.4 gives a
   * step of 18.
   */
  private int slotStep() {
    return Math.max(1, BASE_SLOT_STEP + (int) Math.round(module.getSlotSpacing()));
  }

  private boolean hasDurabilityText() {
    return module.isShowNumber() || module.isShowPercentage();
  }

  /** The combined mode reserves room for both the number and the percentage. */
  private int numberWidthBudget() {
    return "Number + Percentage".equals(module.getDurabilityDisplay())
        ? NUMBER_COMBINED_WIDTH_BUDGET : NUMBER_WIDTH_BUDGET;
  }

  /**
   * Example, horizontal with 4 slots, spacing 0, icon scale 1, text on the right and warning off:
   * textWidth = 3 + 24 = 27, armorLength = 22 + 3 × 20 = 82, width = 109, height = 22. At icon
   * scale 1.5, iconOverflow is ceil((24 - 16) / 2) = 4, which adds 8 to both the width and the
   * height.
   */
  private LayoutMetrics layoutMetrics(int count) {
    boolean vertical = module.isVertical();
    String position = module.getNumberPosition();
    boolean textIsVertical = numberIsVertical();
    boolean textIsHorizontal = !textIsVertical;
    int textWidth = hasDurabilityText() && textIsHorizontal
        ? NUMBER_GAP + numberWidthBudget() : 0;
    int textHeight = hasDurabilityText() && textIsVertical
        ? NUMBER_GAP + NUMBER_HEIGHT_BUDGET : 0;
    int iconOverflow = Math.max(0, (int) Math.ceil((ICON_SIZE * module.getIconScale() - ICON_SIZE) / 2.0D));
    int warningOverflow = module.isWarningShown() ? (int) Math.ceil(module.getWarningBobIntensity() / 2.0D) : 0;
    int armorLength = CELL_SIZE + Math.max(0, count - 1) * slotStep();
    int armorCrossLength = CELL_SIZE + iconOverflow * 2;
    int width = (vertical ? armorCrossLength : armorLength + iconOverflow * 2) + textWidth;
    int height = (vertical ? armorLength + iconOverflow * 2 : armorCrossLength)
        + textHeight + warningOverflow;
    // Text on the left or top shifts the cells right or down. Warning room is reserved only above
    // the cells, matching the upward part of the bob.
    int contentOffsetX = (hasDurabilityText() && position.equals("Left") ? textWidth : 0)
        + iconOverflow;
    int contentOffsetY = (hasDurabilityText() && position.equals("Top") ? textHeight : 0)
        + iconOverflow + warningOverflow;
    return new LayoutMetrics(
        vertical, slotStep(), armorLength, armorCrossLength, width, height,
        contentOffsetX, contentOffsetY, iconOverflow);
  }

  /**
   * Carries the layout values computed from one slot count so renderStacks and its helpers agree.
   * armorWidth and armorHeight exclude the text area.
   */
  private record LayoutMetrics(
      boolean vertical,
      int slotStep,
      int armorLength,
      int armorCrossLength,
      int width,
      int height,
      int contentOffsetX,
      int contentOffsetY,
      int iconOverflow) {
    int armorWidth() {
      return vertical ? armorCrossLength : armorLength + iconOverflow * 2;
    }

    int armorHeight() {
      return vertical ? armorLength + iconOverflow * 2 : armorCrossLength;
    }
  }

  /**
   * Preview boots are 82% damaged, or fully damaged in the low variant. previewStack clamps damage
   * to maxDamage - 1, so the low variant shows one point of durability left rather than a broken
   * item.
   */
  private Function<class_1304, class_1799> previewStacks(boolean lowBoots) {
    Function<class_1304, class_1799> cached = lowBoots ? lowPreview : normalPreview;
    if (cached != null) return cached;
    class_1799 helmet = previewStack(class_1802.field_8805, 20);
    class_1799 chest = previewStack(class_1802.field_8058, 65);
    class_1799 legs = previewStack(class_1802.field_8348, 35);
    class_1799 boots = previewStack(class_1802.field_8285, lowBoots ? 100 : 82);
    class_1799 sword = new class_1799(class_1802.field_8802);
    class_1799 shield = new class_1799(class_1802.field_8255);
    cached =
        slot ->
            switch (slot) {
              case field_6169 -> helmet;
              case field_6174 -> chest;
              case field_6172 -> legs;
              case field_6166 -> boots;
              case field_6173 -> sword;
              case field_6171 -> shield;
              default -> class_1799.field_8037;
            };
    if (lowBoots) lowPreview = cached;
    else normalPreview = cached;
    return cached;
  }

  private class_1799 previewStack(class_1792 item, int damagePercent) {
    class_1799 stack = new class_1799(item);
    if (stack.method_7963()) {
      stack.method_7974(Math.max(0, Math.min(stack.method_7936() - 1,
          stack.method_7936() * damagePercent / 100)));
    }
    return stack;
  }

  private List<class_1304> slotsFor(boolean preview) {
    return visibleSlots(preview ? previewStacks(false) : liveStacks);
  }

  /**
   * Uses preview stacks when there is no player or the HUD editor is open, so the editor measures
   * the same slots it shows.
   */
  @Override
  public int getWidth(class_310 client) {
    boolean preview = client.field_1724 == null
        || (client.field_1755 instanceof HudEditorScreen);
    List<class_1304> slots = slotsFor(preview);
    // With no visible slots, the preview keeps a one-cell box so it stays grabbable, while the
    // live widget shrinks to 1 pixel.
    if (slots.isEmpty()) return preview ? CELL_SIZE : 1;
    return layoutMetrics(slots.size()).width();
  }

  @Override
  public int getHeight(class_310 client) {
    boolean preview = client.field_1724 == null
        || (client.field_1755 instanceof HudEditorScreen);
    List<class_1304> slots = slotsFor(preview);
    if (slots.isEmpty()) return preview ? CELL_SIZE : 1;
    return layoutMetrics(slots.size()).height();
  }

  public int getPreviewWidth(class_310 client, boolean lowBoots) {
    List<class_1304> slots = visibleSlots(previewStacks(lowBoots));
    return slots.isEmpty() ? CELL_SIZE : layoutMetrics(slots.size()).width();
  }

  public int getPreviewHeight(class_310 client, boolean lowBoots) {
    List<class_1304> slots = visibleSlots(previewStacks(lowBoots));
    return slots.isEmpty() ? CELL_SIZE : layoutMetrics(slots.size()).height();
  }

  @Override
  public void render(class_332 context, class_310 client, int x, int y) {
    // Without a player, nothing is drawn, even though the size queries fall back to preview
    // stacks.
    if (client.field_1724 == null) return;
    renderStacks(context, client, x, y, slotsFor(false), liveStacks, false);
  }

  public void renderPreview(class_332 context, class_310 client, int x, int y, boolean lowBoots) {
    Function<class_1304, class_1799> stacks = previewStacks(lowBoots);
    renderStacks(context, client, x, y, visibleSlots(stacks), stacks, true);
  }

  private void renderStacks(
      class_332 context,
      class_310 client,
      int x,
      int y,
      List<class_1304> slots,
      Function<class_1304, class_1799> stacks,
      boolean settingsPreview) {
    if (slots.isEmpty()) return;
    LayoutMetrics layout = layoutMetrics(slots.size());
    int contentX = x + layout.contentOffsetX();
    int contentY = y + layout.contentOffsetY();
    // The background starts iconOverflow before the content so scaled icons stay on it. Any left
    // or top text area lies outside the background.
    drawBackground(context, contentX - layout.iconOverflow(),
        contentY - layout.iconOverflow(), layout, settingsPreview);
    for (int i = 0; i < slots.size(); i++) {
      int cellX = layout.vertical() ? contentX : contentX + i * layout.slotStep();
      int cellY = layout.vertical() ? contentY + i * layout.slotStep() : contentY;
      drawCell(context, client, cellX, cellY, slots.get(i), stacks.apply(slots.get(i)));
    }
  }

  private void drawBackground(class_332 context, int x, int y, LayoutMetrics layout,
      boolean settingsPreview) {
    String style = module.getBackgroundStyle();
    // In the settings preview with free layout, the Hotbar style is drawn as Flat instead.
    if (settingsPreview && module.isFreeLayout() && style.equals("Hotbar")) style = "Flat";
    if (style.equals("None")) return;
    // Vertical layouts always use a flat fill, because the hotbar texture is only used for
    // horizontal strips.
    if (layout.vertical()) {
      drawFlatBackground(context, x, y, layout.armorWidth(), layout.armorHeight());
      return;
    }
    switch (style) {
      case "Hotbar" -> drawHotbarBackground(context, x, y, layout.armorWidth());
      default -> drawFlatBackground(context, x, y, layout.armorWidth(), layout.armorHeight());
    }
  }

  private void drawFlatBackground(class_332 context, int x, int y, int width, int height) {
    int color = module.getBackgroundColor();
    context.method_25294(x, y, x + width, y + height, color);
  }

  /**
   * Draws the texture's left part across width - 3 pixels, then its last 3-pixel column (u = 179)
   * as a closing right edge, so any width ends cleanly. The width is at least 3.
   */
  private void drawHotbarBackground(class_332 context, int x, int y, int totalLength) {
    int width = Math.max(3, totalLength);
    context.method_70846(
        class_10799.field_56883,
        HOTBAR_TEXTURE,
        182,
        22,
        0,
        0,
        x,
        y,
        Math.max(1, width - 3),
        22);
    context.method_70846(
        class_10799.field_56883, HOTBAR_TEXTURE, 182, 22, 179, 0, x + width - 3, y, 3, 22);
  }

  private void drawCell(
      class_332 context, class_310 client, int x, int y, class_1304 slot, class_1799 stack) {
    // An empty cell draws its placeholder sprite only when empty-slot icons are on and the policy
    // shows empty slots. Otherwise the cell is left blank.
    if (stack.method_7960()) {
      if (module.isShowEmptySlotIcons() && shouldDrawEmptySlots()) {
        // Translating to the cell centre, scaling, then translating back grows the icon evenly
        // about the centre. This is what iconOverflow reserves room for.
        context.method_51448().pushMatrix();
        context
            .method_51448()
            .translate(x + CELL_SIZE / 2.0F, y + CELL_SIZE / 2.0F);
        context
            .method_51448()
            .scale((float) module.getIconScale(), (float) module.getIconScale());
        context
            .method_51448()
            .translate(-(x + CELL_SIZE / 2.0F), -(y + CELL_SIZE / 2.0F));
        context.method_52706(
            class_10799.field_56883,
            emptySlotSprite(slot),
            x + ICON_INSET,
            y + ICON_INSET,
            ICON_SIZE,
            ICON_SIZE);
        context.method_51448().popMatrix();
      }
      return;
    }
    context.method_51448().pushMatrix();
    context.method_51448().translate(x + CELL_SIZE / 2.0F, y + CELL_SIZE / 2.0F);
    context.method_51448().scale((float) module.getIconScale(), (float) module.getIconScale());
    context.method_51448().translate(-(x + CELL_SIZE / 2.0F), -(y + CELL_SIZE / 2.0F));
    context.method_51427(stack, x + ICON_INSET, y + ICON_INSET);
    if (stack.method_7963()) {
      context.method_51431(client.field_1772, stack, x + ICON_INSET, y + ICON_INSET);
    }
    context.method_51448().popMatrix();
    // Durability text and the warning are drawn after popMatrix, so they keep normal size whatever
    // the icon scale.
    if (stack.method_7963()) {
      drawDurabilityNumber(context, client, slot, stack, x, y);
    }
    drawWarning(context, x, y, stack);
  }

  /**
   * field_6169 and any slot not listed, including hand slots, fall to the helmet sprite.
   */
  private static class_2960 emptySlotSprite(class_1304 slot) {
    return switch (slot) {
      case field_6174 -> EMPTY_CHESTPLATE;
      case field_6172 -> EMPTY_LEGGINGS;
      case field_6166 -> EMPTY_BOOTS;
      default -> EMPTY_HELMET;
    };
  }

  /**
   * The position defaults to the right of the cell. Left and right text is centred vertically
   * using client.field_1772.field_2000, and top and bottom text is centred horizontally on the
   * cell.
   */
  private void drawDurabilityNumber(
      class_332 context, class_310 client, class_1304 slot, class_1799 stack, int cellX, int cellY) {
    if (!module.isShowNumber() && !module.isShowPercentage()) return;
    int max = stack.method_7936();
    int remaining = max - stack.method_7919();
    double remainingFraction = max <= 0 ? 1.0D : remaining / (double) max;
    DurabilityLabel label = durabilityLabels[slot.ordinal()];
    if (label == null) {
      label = durabilityLabels[slot.ordinal()] = new DurabilityLabel();
    }
    label.update(client, remaining, max, remainingFraction, module.getDurabilityDisplay());
    int textWidth = label.width;
    int textX;
    int textY;
    switch (module.getNumberPosition()) {
      case "Left" -> {
        textX = cellX - NUMBER_GAP - textWidth;
        textY = cellY + (CELL_SIZE - client.field_1772.field_2000) / 2;
      }
      case "Top" -> {
        textX = cellX + (CELL_SIZE - textWidth) / 2;
        textY = cellY - NUMBER_GAP - client.field_1772.field_2000;
      }
      case "Bottom" -> {
        textX = cellX + (CELL_SIZE - textWidth) / 2;
        textY = cellY + CELL_SIZE + NUMBER_GAP;
      }
      default -> {
        textX = cellX + CELL_SIZE + NUMBER_GAP;
        textY = cellY + (CELL_SIZE - client.field_1772.field_2000) / 2;
      }
    }
    // With colouring by health off, the text is opaque white.
    int color = module.isColorByHealth() ? healthColor(remainingFraction) : 0xFFFFFFFF;
    context.method_27535(client.field_1772, label.text, textX, textY, color);
  }

  /**
   * Caches the durability text and its width until the value, maximum or display mode changes.
   */
  private static final class DurabilityLabel {
    private int remaining = -1;
    private int max;
    private String mode;
    private class_2561 text;
    private int width;

    void update(class_310 client, int remaining, int max, double fraction, String mode) {
      if (remaining == this.remaining && max == this.max && mode.equals(this.mode)) return;
      this.remaining = remaining;
      this.max = max;
      this.mode = mode;
      // Example: 45 remaining of 60 gives a fraction of 0.75, which renders "45", "45 (75%)" or
      // "75%" for Number, combined, or any other mode.
      String value =
          switch (mode) {
            case "Number" -> Integer.toString(remaining);
            case "Number + Percentage" ->
                remaining + " (" + Math.round(100.0D * fraction) + "%)";
            default -> Math.round(100.0D * fraction) + "%";
          };
      this.text = class_2561.method_43470(value);
      this.width = client.field_1772.method_1727(value);
    }
  }

  /**
   * The bob is re-rolled on every draw. Example: an intensity of 5 gives nextInt(6) - 3, an offset
   * from -3 to 2, and layoutMetrics reserves ceil(5 / 2) = 3 pixels above the cells for it. The
   * 8-pixel sprite is centred at cellX + 11 - 4.
   */
  private void drawWarning(class_332 context, int cellX, int cellY, class_1799 stack) {
    if (!module.isWarningShown() || !shouldWarn(stack)) return;
    int bobIntensity = module.getWarningBobIntensity();
    int bob = bobIntensity == 0
        ? 0
        : random.nextInt(bobIntensity + 1) - (int) Math.ceil(bobIntensity / 2.0D);
    int warnX = cellX + CELL_SIZE / 2 - 4;
    context.method_52706(
        class_10799.field_56883, WARNING_TEXTURE, warnX, cellY + bob, 8, 8);
  }

  /**
   * Example: 0.66 is green, 0.50 is yellow and 0.32 is red. Each boundary value falls into the
   * higher band.
   */
  private static int healthColor(double fraction) {
    if (fraction >= 0.66D) return COLOR_GOOD;
    if (fraction >= 0.33D) return COLOR_MEDIUM;
    return COLOR_LOW;
  }
}
