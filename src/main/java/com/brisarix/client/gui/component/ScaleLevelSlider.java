package com.brisarix.client.gui.component;

import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.scale.GuiScaleLevels;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * The seven-slot interface scale slider for an integer GUI scale setting:
 * slot 0 is automatic sizing, slots 1-6 are fixed scale factors, and levels
 * above {@link #maxUsable} are disabled. Click or drag to pick a level, which
 * commits on release; scroll and the arrow keys step one level at a time.
 * The fill, the ticks and a bright notch at the value show the position.
 */
public class ScaleLevelSlider extends class_339 {

	public static final int HEIGHT = 26;

	/** Height of the bar itself; the notch labels go below it. */
	private static final int BAR_HEIGHT = 16;
	private static final int TRACK_INSET = 6;
	private static final int KNOB_WIDTH = 4;
	/** Slot 0's abbreviation when the full auto label cannot fit the track. */
	private static final String SHORT_AUTO = "A";

	private final class_327 textRenderer;
	private final String title;
	private final IntSupplier level;
	private final IntConsumer apply;
	private final IntSupplier maxUsable;
	/**
	 * Rendered widths of the seven slot labels ({@link GuiScaleLevels#label}),
	 * measured once: the labels are constant, so they are not re-measured
	 * every frame.
	 */
	private final int[] labelWidths = new int[7];
	/** Slot 0's abbreviated width, measured once for the cramped fallback. */
	private final int shortAutoWidth;
	/** Live-drag level; -1 when not dragging. */
	private int dragLevel = -1;

	/**
	 * The body-text label for the shown level, cached by level so the
	 * concatenation of title and label runs once per level change instead of
	 * every frame.
	 */
	private String shownText;
	private int shownTextLevel = -1;

	public ScaleLevelSlider(class_327 textRenderer, int x, int y, int width, int height,
			String title, IntSupplier level, IntConsumer apply, IntSupplier maxUsable) {
		super(x, y, width, height, class_2561.method_43470(title));
		this.textRenderer = textRenderer;
		this.title = title;
		this.level = level;
		this.apply = apply;
		this.maxUsable = maxUsable;
		for (int i = 0; i <= 6; i++) {
			labelWidths[i] = textRenderer.method_1727(GuiScaleLevels.label(i));
		}
		shortAutoWidth = textRenderer.method_1727(SHORT_AUTO);
	}

	/**
	 * A slider bound to an integer {@link DoubleSetting} holding the
	 * {@link GuiScaleLevels} encoding (0 = auto, else the factor).
	 *
	 * @param maxUsable the largest usable factor, re-read each use
	 * @param onChange  runs after a committed change
	 */
	public static ScaleLevelSlider forSetting(class_327 textRenderer, int x, int y, int width,
			int height, String title, DoubleSetting setting, IntSupplier maxUsable, Runnable onChange) {
		return new ScaleLevelSlider(textRenderer, x, y, width, height, title,
				() -> GuiScaleLevels.level(setting.getValue()),
				level -> {
					setting.setValue((double) level);
					onChange.run();
				}, maxUsable);
	}

	/** The level the fill and label show: the drag target, else the setting. */
	public int shownLevel() {
		// While dragging, the drag target is shown as is. Otherwise the stored level is capped at
		// the usable maximum, so a stored 5 with only 3 usable shows 3.
		return dragLevel >= 0 ? dragLevel : Math.min(GuiScaleLevels.level(level.getAsInt()), usable());
	}

	/** The largest selectable factor level, clamped to 1-6. */
	private int usable() {
		// The supplier's value is clamped to 1-6, so at least one fixed factor stays selectable. A
		// supplier returning 0 gives 1, and one returning 9 gives 6.
		return Math.max(1, Math.min(6, maxUsable.getAsInt()));
	}

	private int trackLeft() {
		return method_46426() + TRACK_INSET;
	}

	private int trackRight() {
		// The inset is taken off both ends. With x 0 and width 100 the track runs from 6 to 93.
		return method_46426() + method_25368() - 1 - TRACK_INSET;
	}

	/** The x coordinate where the notch of {@code level} is drawn. */
	static int notchX(int trackLeft, int trackRight, int level) {
		// The seven notches are evenly spaced in float. With track 6..93, level 3 gives 6 +
		// round(87 * 3 / 6 = 43.5) = 50.
		return trackLeft + Math.round((trackRight - trackLeft) * level / 6.0F);
	}

	/**
	 * The level whose notch sits nearest the cursor, clamped to the usable
	 * range (a disabled zone still snaps to its nearest usable neighbor).
	 */
	static int levelAt(int trackLeft, int trackRight, double mouseX, int maxUsable) {
		// A zero or inverted track maps every cursor to slot 0 instead of dividing by zero.
		double fraction = trackRight <= trackLeft ? 0.0
				: (mouseX - trackLeft) / (double) (trackRight - trackLeft);
		// A cursor outside the track gives a fraction below 0 or above 1, which the next line
		// clamps. With mouseX 35 on track 6..93, the fraction is 29 / 87 ≈ 0.33, which rounds to
		// level 2.
		int nearest = (int) Math.round(fraction * 6.0);
		return Math.max(0, Math.min(maxUsable, nearest));
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// A press only sets the drag level, and nothing is written until release. A dragLevel of 0
		// or more marks the drag as live.
		dragLevel = levelAt(trackLeft(), trackRight(), click.comp_4798(), usable());
	}

	@Override
	protected void method_25349(class_11909 click, double offsetX, double offsetY) {
		// Drag events that were not preceded by a press on this widget leave the state alone.
		if (dragLevel >= 0) {
			dragLevel = levelAt(trackLeft(), trackRight(), click.comp_4798(), usable());
		}
	}

	@Override
	public void method_25357(class_11909 click) {
		if (dragLevel >= 0) {
			// The drag state is cleared before committing, so the widget leaves drag mode even if
			// the apply callback throws.
			int released = dragLevel;
			dragLevel = -1;
			commit(released);
		}
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// Other keys return false so they can be handled elsewhere. The first key test steps down
		// and the second steps up.
		if (method_37303() && (input.method_74232() || input.method_74233())) {
			step(input.method_74232() ? -1 : 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (method_37303() && method_25370() && verticalAmount != 0.0) {
			// A positive vertical scroll raises the level.
			step(verticalAmount > 0.0 ? 1 : -1);
			return true;
		}
		return false;
	}

	private void step(int direction) {
		int shown = shownLevel();
		// At either end the clamped level equals the shown one, so the step writes nothing.
		int next = Math.max(0, Math.min(usable(), shown + direction));
		if (next != shown) {
			commit(next);
		}
	}

	/** Applies the level if it differs from the setting's current one. */
	private void commit(int newLevel) {
		// This compares against the stored level, not the shown one. With 5 stored and 3 usable,
		// releasing on the displayed 3 still applies 3.
		if (newLevel != GuiScaleLevels.level(level.getAsInt())) {
			apply.accept(newLevel);
		}
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		int w = method_25368();
		// The bar is never taller than the widget itself.
		int barHeight = Math.min(BAR_HEIGHT, method_25364());
		int trackLeft = trackLeft();
		int trackRight = trackRight();
		int max = usable();
		int shown = shownLevel();
		int knobX = notchX(trackLeft, trackRight, shown);

		// Unfilled bar plus the accent fill toward the knob.
		context.method_25294(x, y, x + w, y + barHeight, Theme.PANEL_RAISED);
		context.method_25294(x, y, knobX, y + barHeight, Theme.ACCENT);
		// Disabled zone: from halfway to the first unusable notch to the right edge.
		if (max < 6) {
			// The cap sits midway between the last usable notch and the next one. With track 6..93
			// and max 4: (64 + 79) / 2 = 71.
			int capX = (notchX(trackLeft, trackRight, max) + notchX(trackLeft, trackRight, max + 1)) / 2;
			context.method_25294(capX, y, x + w, y + barHeight, Theme.withAlpha(Theme.BACKGROUND, 176));
			context.method_25294(capX, y, capX + 1, y + barHeight, Theme.TEXT_MUTED);
		}
		for (int slot = 0; slot <= 6; slot++) {
			int tx = notchX(trackLeft, trackRight, slot);
			// Ticks for unusable slots are drawn at half alpha.
			int tick = slot <= max ? Theme.TEXT_SECONDARY : Theme.withAlpha(Theme.TEXT_MUTED, 128);
			context.method_25294(tx, y, tx + 1, y + 3, tick);
			context.method_25294(tx, y + barHeight - 3, tx + 1, y + barHeight, tick);
		}
		// The value notch: the strongest position cue.
		context.method_25294(knobX - KNOB_WIDTH / 2, y, knobX + KNOB_WIDTH / 2, y + barHeight, Theme.ACCENT_BRIGHT);

		context.method_73198(x, y, w, barHeight,
				method_49606() && field_22763 ? Theme.ACCENT_BRIGHT : Theme.BORDER);
		KitPaint.focusRing(context, this, x, y, w, barHeight);

		// "<title>: <label>" centred on the bar.
		context.method_25300(textRenderer, valueText(shown), x + w / 2,
				y + (barHeight - 8) / 2, field_22763 ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);

		// Notch labels under the bar when the widget is tall enough.
		if (method_25364() >= HEIGHT) {
			drawNotchLabels(context, trackLeft, trackRight, max, shown, y + barHeight + 2);
		}
	}

	/**
	 * @return the cached {@code "<title>: <label>"} string for the
	 * {@code shown} level, rebuilt once per level change
	 */
	String valueText(int shown) {
		// The cache is keyed by level alone because the title never changes. The initial -1 forces
		// the first call to build the string.
		if (shown != shownTextLevel) {
			shownTextLevel = shown;
			shownText = title + ": " + GuiScaleLevels.label(shown);
		}
		return shownText;
	}

	private void drawNotchLabels(class_332 context, int trackLeft, int trackRight, int max,
			int shown, int labelY) {
		// Labels are skipped when adjacent numeric labels would collide. The
		// full auto label is drawn only when it clears the first numeric
		// label, otherwise it is abbreviated.
		int levelWidth = labelWidths[6];
		// This is the distance between adjacent notches. Slot 6's label width stands in for every
		// numeric label, and 3px of clearance is required or no labels are drawn.
		int spacing = notchX(trackLeft, trackRight, 1) - trackLeft;
		if (spacing < levelWidth + 3) {
			return;
		}
		int firstLevelLeft = trackLeft + spacing - levelWidth / 2;
		int autoWidth = labelWidths[0];
		// The full auto label is used only if its right edge plus a 2px gap stays left of the
		// first numeric label's left edge.
		boolean fullAuto = trackLeft - Math.min(autoWidth / 2, TRACK_INSET) + autoWidth + 2 <= firstLevelLeft;
		for (int slot = 0; slot <= 6; slot++) {
			boolean auto = slot == 0;
			String label = auto && !fullAuto ? SHORT_AUTO : GuiScaleLevels.label(slot);
			int labelWidth = auto && !fullAuto ? shortAutoWidth : labelWidths[slot];
			int tx = notchX(trackLeft, trackRight, slot);
			// The auto label hangs at most the track inset past its notch
			// instead of being centred on it.
			int labelX = auto ? tx - Math.min(labelWidth / 2, TRACK_INSET)
					: tx - labelWidth / 2;
			int color = slot > max ? Theme.withAlpha(Theme.TEXT_MUTED, 128)
					: slot == shown ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
			// Disabled slots are drawn without the text shadow.
			context.method_51433(textRenderer, label, labelX, labelY, color, slot <= max);
		}
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}
}
