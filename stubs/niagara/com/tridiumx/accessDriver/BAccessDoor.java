/*
 * Stand-in for the station host's access door: its strike (or none) and the manual override
 * it was last given, which a cancellation of the same type and owner clears.
 */
package com.tridiumx.accessDriver;

import javax.baja.sys.BComponent;

public class BAccessDoor extends BComponent {

    private BComponent strike;
    private BTimedOverride override;

    public BComponent getStrike() { return strike; }
    public void setStrike(BComponent strike) { this.strike = strike; }

    /** The override in force, or null. */
    public synchronized BTimedOverride getOverride() { return override; }

    public synchronized void manualOverride(BTimedOverride o) {
        if (o.getDoorOpenTime() != BTimedOverride.cancelTime) {
            override = o;
        } else if (override != null && override.getOverrideType() == o.getOverrideType()
                && override.getOwner().equals(o.getOwner())) {
            override = null;
        }
    }
}
