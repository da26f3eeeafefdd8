/*
 * A text setting that turns null into an empty string both at construction and on every setValue,
 * so getValue never returns null from either path.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A free text setting. Null is stored as an empty string.
 */
public class StringSetting extends Setting<String>
{

    public StringSetting(String name, String defaultValue)
    {
        this(name, defaultValue, "");
    }

    public StringSetting(String name, String defaultValue, String description)
    {
        super(name, defaultValue == null ? "" : defaultValue, description);
    }

    @Override
    public void setValue(String value)
    {
        super.setValue(value == null ? "" : value);
    }

    @Override
    public JsonElement toJson()
    {
        return new JsonPrimitive(this.getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        // Goes through setValue, so loading is subject to the same null rule.
        this.setValue(element.getAsString());
    }

}
