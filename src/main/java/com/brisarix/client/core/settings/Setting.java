/*
 * Common base for typed client settings. Each holds a name, a description, a default and a current
 * value, plus a hidden flag, and subclasses supply JSON conversion through toJson and fromJson.
 * The value starts at the default, and setValue is the point where subclasses filter input.
 */
package com.brisarix.client.core.settings;

import com.google.gson.JsonElement;

/**
 * Base setting class
 *
 * @param <T> Value type
 */
public abstract class Setting<T>
{

    private final String name;
    private final String description;
    private final T defaultValue;
    private T value;
    private boolean hidden;

    protected Setting(String name, T defaultValue)
    {
        this(name, defaultValue, "");
    }

    protected Setting(String name, T defaultValue, String description)
    {
        this.name = name;
        // A null description is stored as an empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public T getValue()
    {
        return this.value;
    }

    /**
     * Subclasses override this to normalise or reject input; the constructors and reset assign the
     * field directly and so bypass such overrides.
     */
    public void setValue(T value)
    {
        this.value = value;
    }

    public T getDefaultValue()
    {
        return this.defaultValue;
    }

    public void reset()
    {
        this.value = this.defaultValue;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    /**
     * Returns this, cast to whatever subtype the caller expects, so that construction and hiding
     * can chain in one expression; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public final <S extends Setting<T>> S setHidden(boolean hidden)
    {
        this.hidden = hidden;
        return (S) this;
    }

    /**
     * Converts the setting's value to JSON data.
     *
     * @return The JSON data.
     */
    public abstract JsonElement toJson();

    /**
     * Loads the setting's value from JSON data.
     *
     * @param element The JSON data.
     */
    public abstract void fromJson(JsonElement element);

}
