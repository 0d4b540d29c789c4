/*
 * Stand-in for the station host's Orion session: reads, scans and selects the records of one
 * access control service until it is closed.
 */
package com.tridium.orion;

import com.tridium.orion.sql.PropertyValue;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class OrionSession {

    private final List<BOrionObject> records;
    private volatile boolean closed;

    public OrionSession(List<BOrionObject> records) { this.records = records; }

    /** The record of {@code type} with this id, or null. */
    public BOrionObject read(Type type, BUuid id) {
        for (BOrionObject r : open()) {
            if (type.is(r) && r.getId().equals(id)) return r;
        }
        return null;
    }

    public OrionCursor scan(Type type) { return select(type, null); }

    /** The records of {@code type} whose property has the given value (all of them for null). */
    public OrionCursor select(Type type, PropertyValue where) {
        List<BOrionObject> out = new ArrayList<BOrionObject>();
        for (BOrionObject r : open()) {
            if (type.is(r) && (where == null || where.getValue().equals(r.get(where.getProperty())))) out.add(r);
        }
        return new OrionCursor(out);
    }

    public void close() { closed = true; }

    private List<BOrionObject> open() {
        if (closed) throw new IllegalStateException("Orion session is closed");
        return records;
    }
}
