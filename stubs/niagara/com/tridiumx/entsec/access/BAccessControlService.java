/*
 * Stand-in for the station host's access control service: it holds the access records (the
 * Orion database) and opens sessions over them.
 */
package com.tridiumx.entsec.access;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class BAccessControlService extends BComponent {

    public static final Type TYPE = new Type(BAccessControlService.class);

    private final List<BOrionObject> records = new CopyOnWriteArrayList<BOrionObject>();

    /** Adds a record to the database and returns it. */
    public <T extends BOrionObject> T addRecord(T rec) {
        records.add(rec);
        return rec;
    }

    public OrionSession createSession(Context cx) { return new OrionSession(records); }
}
