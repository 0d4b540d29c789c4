/*
 * Stand-in for the station host's Orion reference: the id of the record it points at, or none.
 */
package com.tridium.orion;

import javax.baja.util.BUuid;

public final class BRef {

    /** A reference bound to nothing. */
    public static final BRef NULL = new BRef(null);

    private final BUuid target;

    private BRef(BUuid target) { this.target = target; }

    public static BRef make(BOrionObject o) { return new BRef(o.getId()); }

    public boolean isBound() { return target != null; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BRef && (target == null ? ((BRef) o).target == null : target.equals(((BRef) o).target));
    }

    @Override
    public int hashCode() { return target == null ? 0 : target.hashCode(); }
}
