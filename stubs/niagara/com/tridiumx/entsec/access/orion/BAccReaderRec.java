/*
 * Stand-in for the station host's reader record: the station and door assignment it belongs to,
 * and the ord of the reader component it maps to.
 */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAccReaderRec extends BOrionObject {

    public static final Type ORION_TYPE = new Type(BAccReaderRec.class);

    private final String stationName;
    private final String assignment;
    private final BOrd mappedOrd;

    public BAccReaderRec(String stationName, String assignment, BOrd mappedOrd) {
        super(BUuid.make());
        this.stationName = stationName;
        this.assignment = assignment;
        this.mappedOrd = mappedOrd;
    }

    public String getStationName() { return stationName; }
    public String getAssignment() { return assignment; }
    public BOrd getMappedOrd() { return mappedOrd; }
}
