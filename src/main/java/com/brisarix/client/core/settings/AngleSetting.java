/*
 * Stores an angle in degrees that always lies in [0, 360), normalising the default, every set
 * value and every value loaded from JSON.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Angle setting measured in degrees.
 */
public final class AngleSetting extends Setting<Double>
{
    public AngleSetting(String name, double defaultValue, String description)
    {
        super(name, normalize(defaultValue), description);
    }

    @Override
    public void setValue(Double value)
    {
        // Infinite or NaN input falls back to the default instead of being normalised.
        super.setValue(Double.isFinite(value) ? normalize(value) : getDefaultValue());
    }

    private static double normalize(double d)
    {
        // Java's double remainder keeps the sign, so negatives are folded by adding 360 and taking
        // the remainder again: -90 gives -90, then 270, then 270; 720 gives 0.
        return ((d % 360.0) + 360.0) % 360.0;
    }

    @Override
    public JsonElement toJson()
    {
        return new JsonPrimitive(getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        setValue(element.getAsDouble());
    }
}
