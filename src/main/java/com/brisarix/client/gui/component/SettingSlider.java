package com.brisarix.client.gui.component;

import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.Theme;

import java.util.function.DoubleFunction;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_357;

/**
 * The kit's slider over a {@link DoubleSetting}.
 * <p>
 * The value is snapped to the setting's step and written on every apply, but
 * the change callback fires only once per gesture: when a pointer drag ends,
 * or at once for a keyboard step. A gesture that leaves the value unchanged
 * never fires it.
 */
public class SettingSlider extends class_357 {

	/** One decimal place. */
	private static final DoubleFunction<String> ONE_DECIMAL = value -> String.format("%.1f", value);

	private final class_327 textRenderer;
	private final String label;
	private final DoubleSetting setting;
	private final DoubleFunction<String> valueText;
	private final Runnable onChanged;
	/**
	 * True between a pointer press and its release; while held, changes are
	 * only committed by {@link #release()}.
	 */
	private boolean held;

	/** Set when an apply changed the value since the last commit. */
	private boolean uncommitted;

	public SettingSlider(class_327 textRenderer, int x, int y, int width, int height, String label,
			DoubleSetting setting) {
		this(textRenderer, x, y, width, height, label, setting, () -> {});
	}

	/** @param onChanged fired once a change is committed: when a drag ends,
	 *                   or at once for a keyboard step */
	public SettingSlider(class_327 textRenderer, int x, int y, int width, int height, String label,
			DoubleSetting setting, Runnable onChanged) {
		this(textRenderer, x, y, width, height, label, setting, ONE_DECIMAL, onChanged);
	}

	/** @param valueText the value's display form */
	public SettingSlider(class_327 textRenderer, int x, int y, int width, int height, String label,
			DoubleSetting setting, DoubleFunction<String> valueText, Runnable onChanged) {
		super(x, y, width, height, class_2561.method_43473(),
				normalized(setting, setting.getValue()));
		this.textRenderer = textRenderer;
		this.label = label;
		this.setting = setting;
		this.valueText = valueText;
		this.onChanged = onChanged;
		// The label is built once up front, before any apply.
		method_25346();
	}

	/** The setting value as the slider's 0..1. A zero-width range normalizes
	 *  to 0 rather than dividing by zero. */
	private static double normalized(DoubleSetting setting, double value) {
		double range = setting.getMax() - setting.getMin();
		return range <= 0.0 ? 0.0 : (value - setting.getMin()) / range;
	}

	/**
	 * Rounds {@code value} to the nearest multiple of {@code step} above {@code min}, clamped into
	 * {@code [min, max]}. A non-positive step disables the rounding; the value is still clamped.
	 * The snapped value is rounded to six decimals so floating-point error does not show in the
	 * label, then clamped again.
	 */
	static double snap(double value, double min, double max, double step) {
		double clamped = Math.max(min, Math.min(max, value));
		if (step <= 0.0) {
			return clamped;
		}
		// The value is snapped relative to min. With min 0, step 0.25 and value 0.6: 0.6 / 0.25 =
		// 2.4 → 2 → 0.5. With min 1 and step 2, the allowed values are 1, 3, 5 and so on.
		double snapped = min + Math.round((clamped - min) / step) * step;
		// This turns results like 0.30000000000000004 into 0.3. The clamp runs again because
		// rounding can nudge past max.
		snapped = Math.max(min, Math.min(max, Math.round(snapped * 1_000_000.0) / 1_000_000.0));
		return snapped;
	}

	@Override
	protected void method_25346() {
		String value = valueText.apply(setting.getValue());
		method_25355(class_2561.method_43470(label == null ? value : label + ": " + value));
	}

	@Override
	protected void method_25344() {
		double before = setting.getValue();
		// The setting is written on every apply, including each step of a drag. Only the callback
		// waits for release.
		setting.setValue(snap(setting.getMin() + (setting.getMax() - setting.getMin()) * field_22753,
				setting.getMin(), setting.getMax(), setting.getStep()));
		// This is an exact comparison. Once set, the flag stays set until commit, whatever later
		// applies do.
		uncommitted |= setting.getValue() != before;
		if (!held) {
			// Keyboard steps are not held, so they commit at once.
			commit();
		}
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// held is set before the base handling, so any apply it triggers does not commit
		// mid-gesture.
		held = true;
		super.method_25348(click, doubled);
	}

	@Override
	public void method_25357(class_11909 input) {
		super.method_25357(input);
		// Release runs after the base handler, so any final apply it makes is covered by the
		// single commit.
		release();
	}

	/**
	 * End of a drag: move the thumb to the committed (snapped) value so it lands on the
	 * step rather than at the raw drop point, then commit the change once.
	 */
	void release() {
		held = false;
		// The thumb jumps to the snapped value. Without this it would rest at the raw drop point
		// until the next apply.
		field_22753 = normalized(setting, setting.getValue());
		commit();
	}

	/** Fires the change callback if the value changed since the last commit. */
	private void commit() {
		if (uncommitted) {
			// The flag is cleared before the callback runs, so a callback that throws does not
			// fire again on the next commit.
			uncommitted = false;
			onChanged.run();
		}
	}

	@Override
	public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		int w = method_25368();
		int h = method_25364();
		context.method_25294(x, y, x + w, y + h, Theme.PANEL_RAISED);
		int filled = Math.round((float) (w * field_22753));
		if (filled > 0) {
			context.method_25294(x, y, x + filled, y + h, Theme.ACCENT);
		}
		// The 2px handle is clamped inside the bar. It sits at x when empty and at x + w - 2 when
		// full.
		int handleX = Math.max(x, Math.min(x + w - 2, x + filled - 1));
		context.method_25294(handleX, y, handleX + 2, y + h, Theme.ACCENT_BRIGHT);
		context.method_27534(textRenderer, method_25369(), x + w / 2,
				y + (h - textRenderer.field_2000) / 2, Theme.TEXT_PRIMARY);
	}
}
