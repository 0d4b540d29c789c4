/*
 * Stand-in for the station host's history connection: looks histories up and queries their
 * records by time.
 */
package javax.baja.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.sys.BAbsTime;

public class HistorySpaceConnection {

    private final Map<BHistoryId, BIHistory> histories;

    HistorySpaceConnection(Map<BHistoryId, BIHistory> histories) { this.histories = histories; }

    public boolean exists(BHistoryId id) { return histories.containsKey(id); }

    public BIHistory getHistory(BHistoryId id) { return histories.get(id); }

    /** The records with from <= timestamp <= to, oldest first; a NULL bound is open. */
    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime from, BAbsTime to) {
        List<BHistoryRecord> out = new ArrayList<BHistoryRecord>();
        for (BHistoryRecord r : history.records()) {
            long t = r.getTimestamp().getMillis();
            if ((from.isNull() || t >= from.getMillis()) && (to.isNull() || t <= to.getMillis())) out.add(r);
        }
        Collections.sort(out, new Comparator<BHistoryRecord>() {
            @Override public int compare(BHistoryRecord a, BHistoryRecord b) {
                return Long.compare(a.getTimestamp().getMillis(), b.getTimestamp().getMillis());
            }
        });
        return new BITable<BHistoryRecord>(out);
    }

    public void close() {}
}
