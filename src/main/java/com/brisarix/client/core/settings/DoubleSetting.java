/*
 * A number setting that clamps every value into its range. The default is clamped at construction,
 * and setValue clamps all later values or replaces a non-finite one with the default. Values are
 * saved as JSON numbers.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A number setting kept within {@code [min, max]}. The step is what sliders snap to; values set
 * in code are only clamped, not snapped.
 */
public class DoubleSetting extends Setting<Double>
{

    private final double min;
    private final double max;
    private final double step;

    public DoubleSetting(String name, double defaultValue, double min, double max, double step)
    {
        this(name, defaultValue, min, max, step, "");
    }

    public DoubleSetting(String name, double defaultValue, double min, double max, double step, String description)
    {
        // The default is clamped before it is stored: a default of 5 with min 0 and max 1 becomes
        // 1.
        super(name, Math.max(min, Math.min(max, defaultValue)), description);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public double getMin()
    {
        return this.min;
    }

    public double getMax()
    {
        return this.max;
    }

    public double getStep()
    {
        return this.step;
    }

    @Override
    public void setValue(Double value)
    {
        // NaN, infinite or null input falls back to the default; anything else is clamped.
        super.setValue(value == null || !Double.isFinite(value)
                ? this.getDefaultValue() : Math.max(this.min, Math.min(this.max, value)));
    }

    /**
     * Takes a primitive, so an {@code int} or a {@code double} can be passed directly.
     */
    public void setValue(double value)
    {
        // Boxes the value and goes through the Double overload, so the same clamp and NaN fallback
        // apply.
        this.setValue(Double.valueOf(value));
    }

    @Override
    public JsonElement toJson()
    {
        return new JsonPrimitive(this.getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        // A loaded value is clamped like any other, so a saved value outside a range that has
        // since narrowed is brought back into range.
        this.setValue(element.getAsDouble());
    }

}
