/*
 * Stand-in for the station host's Orion database object: a record with an id, whose properties
 * are read through their getters.
 */
package com.tridium.orion;

import javax.baja.util.BUuid;

public abstract class BOrionObject {

    private final BUuid id;

    protected BOrionObject(BUuid id) { this.id = id; }

    public BUuid getId() { return id; }

    /** The value of the named property, read through its getter. */
    public Object get(String property) {
        try {
            return getClass().getMethod("get" + Character.toUpperCase(property.charAt(0))
                    + property.substring(1)).invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no property '" + property + "' on " + getClass().getSimpleName(), e);
        }
    }
}
