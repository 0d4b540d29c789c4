/*
 * Stand-in for the station host's history database: histories by id, read through connections.
 */
package javax.baja.history;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Context;

public class BHistoryDatabase {

    private final Map<BHistoryId, BIHistory> histories = new ConcurrentHashMap<BHistoryId, BIHistory>();

    /** The history with this id, created empty when it does not exist yet. */
    public BIHistory makeHistory(BHistoryId id) {
        BIHistory h = histories.get(id);
        if (h == null) {
            h = new BIHistory();
            histories.put(id, h);
        }
        return h;
    }

    public HistorySpaceConnection getConnection(Context cx) { return new HistorySpaceConnection(histories); }
}
