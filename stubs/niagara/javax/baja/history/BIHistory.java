/*
 * Stand-in for the station host's history: the records appended to it, in the order appended.
 */
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;

public class BIHistory {

    private final List<BHistoryRecord> records = new ArrayList<BHistoryRecord>();

    public synchronized void append(BHistoryRecord r) { records.add(r); }

    synchronized List<BHistoryRecord> records() { return new ArrayList<BHistoryRecord>(records); }
}
