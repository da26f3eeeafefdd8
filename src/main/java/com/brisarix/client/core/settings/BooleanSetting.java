/*
 * Holds an on/off value that is written to JSON as a plain boolean; loading goes through setValue,
 * so a subclass override still sees loaded values.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A toggle-able boolean setting
 */
public class BooleanSetting extends Setting<Boolean>
{

    /**
     * Without a description, the base class stores an empty one.
     */
    public BooleanSetting(String name, boolean defaultValue)
    {
        super(name, defaultValue);
    }

    public BooleanSetting(String name, boolean defaultValue, String description)
    {
        super(name, defaultValue, description);
    }

    @Override
    public JsonElement toJson()
    {
        return new JsonPrimitive(this.getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        this.setValue(element.getAsBoolean());
    }

}
