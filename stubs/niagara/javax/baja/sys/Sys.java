/*
 * Stand-in for the station host's system entry: the running station and the services under it.
 * setStation is what the host does when it starts a station.
 */
package javax.baja.sys;

public final class Sys {

    private static volatile BStation station;

    private Sys() {}

    public static void setStation(BStation s) { station = s; }

    public static BStation getStation() { return station; }

    /** The first service of {@code type} among the station's children, or null. */
    public static BComponent getService(Type type) {
        BStation s = station;
        if (s == null) return null;
        for (BComponent c : s.getChildren()) {
            if (type.is(c)) return c;
        }
        return null;
    }
}
