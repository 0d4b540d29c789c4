/*
 * Stand-in for the station host's history id: the station name and the history name.
 */
package javax.baja.history;

public final class BHistoryId {

    private final String id;

    private BHistoryId(String id) { this.id = id; }

    public static BHistoryId make(String stationName, String historyName) {
        return new BHistoryId("/" + stationName + "/" + historyName);
    }

    @Override
    public boolean equals(Object o) { return o instanceof BHistoryId && ((BHistoryId) o).id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id; }
}
