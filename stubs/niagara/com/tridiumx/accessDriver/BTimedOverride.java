/*
 * Stand-in for the station host's timed door override: a type, how long it holds, and its owner.
 */
package com.tridiumx.accessDriver;

import com.tridiumx.accessDriver.enums.BOverrideEnum;

import javax.baja.sys.BRelTime;

public class BTimedOverride {

    /** As the open time, cancels the door's override of the same type and owner. */
    public static final BRelTime cancelTime = BRelTime.makeSeconds(0);

    private BOverrideEnum overrideType;
    private BRelTime doorOpenTime;
    private String owner;

    public BOverrideEnum getOverrideType() { return overrideType; }
    public void setOverrideType(BOverrideEnum overrideType) { this.overrideType = overrideType; }

    public BRelTime getDoorOpenTime() { return doorOpenTime; }
    public void setDoorOpenTime(BRelTime doorOpenTime) { this.doorOpenTime = doorOpenTime; }

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }

    @Override
    public String toString() {
        return overrideType + (doorOpenTime == null ? "" : " " + doorOpenTime) + " by " + owner;
    }
}
