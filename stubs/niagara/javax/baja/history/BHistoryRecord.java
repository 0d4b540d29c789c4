/*
 * Stand-in for the station host's history record: its timestamp.
 */
package javax.baja.history;

import javax.baja.sys.BAbsTime;

public class BHistoryRecord {

    private final BAbsTime timestamp;

    public BHistoryRecord(BAbsTime timestamp) { this.timestamp = timestamp; }

    public BAbsTime getTimestamp() { return timestamp; }
}
