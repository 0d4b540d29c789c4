/*
 * Stand-in for the station host's door record: the station and door assignment it belongs to,
 * and the door's threat mode and schedule override.
 */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAccDoorRec extends BOrionObject {

    public static final Type ORION_TYPE = new Type(BAccDoorRec.class);

    private final String stationName;
    private final String assignment;
    private volatile String threatMode = "NORMAL";
    private volatile boolean scheduleOverride;

    public BAccDoorRec(String stationName, String assignment) {
        super(BUuid.make());
        this.stationName = stationName;
        this.assignment = assignment;
    }

    public String getStationName() { return stationName; }
    public String getAssignment() { return assignment; }

    public String getThreatMode() { return threatMode; }
    public void setThreatMode(String threatMode) { this.threatMode = threatMode; }

    public boolean getScheduleOverride() { return scheduleOverride; }
    public void setScheduleOverride(boolean scheduleOverride) { this.scheduleOverride = scheduleOverride; }
}
