/*
 * Keeps a colour as one packed ARGB int, writes it as a plain JSON number, and reads it back
 * through a long so that signed and unsigned forms both load.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A colour setting holding one ARGB int; every int is a colour.
 */
public class ColorSetting extends Setting<Integer>
{

    public ColorSetting(String name, int argb)
    {
        super(name, argb);
    }

    @Override
    public JsonElement toJson()
    {
        // Stored as a bare JSON int, the form the other saved colours use.
        return new JsonPrimitive(this.getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        // An unsigned form such as 4294967295 wraps to the same ARGB int (-1).
        this.setValue((int) element.getAsLong());
    }

}
