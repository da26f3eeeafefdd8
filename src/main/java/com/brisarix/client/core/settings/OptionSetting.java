/*
 * Holds one string chosen from a list of options and persists it as that string. setOptions keeps
 * a copy of the new list and moves the value to the first option if the current value is missing.
 * cycle steps to the next option with wrap-around. fromJson ignores any stored value that is not
 * in the list.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A selectable option setting.
 */
public class OptionSetting extends Setting<String>
{

    private String[] options;

    public OptionSetting(String name, String[] options, String defaultValue, String description)
    {
        super(name, defaultValue, description);
        this.options = options;
    }

    public String[] getOptions()
    {
        return options;
    }

    public void setOptions(String[] options)
    {
        // A null list becomes empty, and an empty list leaves the current value untouched.
        this.options = options == null ? new String[0] : options.clone();
        if (this.options.length == 0)
            return;

        for (String option : this.options)
        {
            if (option.equals(this.getValue()))
                return;
        }

        this.setValue(this.options[0]);
    }

    public String displayValue(String value)
    {
        return value;
    }

    public void cycle()
    {
        int index = this.indexOf(this.getValue());
        // A value that is not in the list gives index -1, so cycling lands on option 0; from the
        // last option it also wraps to 0.
        this.setValue(this.options[(index + 1) % this.options.length]);
    }

    private int indexOf(String value)
    {
        for (int i = 0; i < this.options.length; i++)
        {
            if (this.options[i].equals(value))
                return i;
        }

        return -1;
    }

    @Override
    public JsonElement toJson()
    {
        return new JsonPrimitive(this.getValue());
    }

    @Override
    public void fromJson(JsonElement element)
    {
        String value = element.getAsString();
        // Unknown stored strings are dropped, and the current value is kept.
        if (this.indexOf(value) >= 0)
        {
            this.setValue(value);
        }
    }

}
