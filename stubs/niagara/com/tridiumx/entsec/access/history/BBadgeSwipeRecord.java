/*
 * Stand-in for the station host's badge swipe history record.
 */
package com.tridiumx.entsec.access.history;

import com.tridiumx.entsec.access.BReaderActivity;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BUuid;

public class BBadgeSwipeRecord extends BHistoryRecord {

    private final BReaderActivity activity;
    private final boolean granted;
    private final BUuid personId;
    private final String reader;
    private final String badge;

    /**
     * @param reader the reader record's id as text
     * @param badge  the badge display text, such as "12345 -Smith [17]"
     */
    public BBadgeSwipeRecord(BAbsTime timestamp, BReaderActivity activity, boolean granted,
                             BUuid personId, String reader, String badge) {
        super(timestamp);
        this.activity = activity;
        this.granted = granted;
        this.personId = personId;
        this.reader = reader;
        this.badge = badge;
    }

    public BReaderActivity getActivity() { return activity; }
    public boolean getGranted() { return granted; }
    public BUuid getPersonId() { return personId; }
    public String getReader() { return reader; }
    public String getBadge() { return badge; }
}
