/*
 * Shows that DoubleSetting, ColorSetting and StringSetting keep their values valid whether the
 * value comes from a setter, from JSON or from the constructor.
 */
package com.brisarix.client.core.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;

class SettingRangesTest {
    @Test
    void valuesStayInsideTheirRanges() {
        // Arguments are default 0.5, minimum 0.1, maximum 1 and step 0.05, as the clamped results
        // below confirm.
        DoubleSetting opacity = new DoubleSetting("Opacity", 0.5, 0.1, 1, 0.05);
        opacity.setValue(-3); // an int, as FakeCoordinatesModule passes
        assertEquals(0.1, opacity.getValue());
        opacity.setValue(Double.valueOf(2.5));
        assertEquals(1.0, opacity.getValue());
        opacity.setValue(Double.NaN);
        // The value before this call was 1.0, so NaN resets to the default of 0.5 rather than
        // keeping the previous value.
        assertEquals(0.5, opacity.getValue());
        opacity.fromJson(new JsonPrimitive(7));
        // JSON input is clamped too: 7 becomes the maximum of 1.0.
        assertEquals(1.0, opacity.getValue());
        // A default of 4, outside 0.5 to 1, is clamped when the setting is constructed.
        assertEquals(1.0, new DoubleSetting("Scale", 4, 0.5, 1, 0.1, "out of range default").getValue());

        ColorSetting color = new ColorSetting("Color", 0xFF00FF00);
        color.fromJson(new JsonPrimitive(4294967295L)); // the unsigned spelling of opaque white
        // 4294967295 is 0xFFFFFFFF, which as an int is -1. Writing it out with toJson and reading
        // it back keeps -1.
        assertEquals(-1, color.getValue());
        color.fromJson(color.toJson());
        assertEquals(-1, color.getValue());

        StringSetting text = new StringSetting("Label", "Reach");
        text.setValue(null);
        // null is stored as an empty string and serialised as one, so getValue never returns null.
        assertEquals("", text.getValue());
        assertEquals("", text.toJson().getAsString());
    }
}
