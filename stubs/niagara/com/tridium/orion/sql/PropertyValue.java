/*
 * Stand-in for the station host's Orion query condition: a property and the value it must have.
 */
package com.tridium.orion.sql;

public final class PropertyValue {

    private final String property;
    private final Object value;

    public PropertyValue(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() { return property; }

    public Object getValue() { return value; }
}
