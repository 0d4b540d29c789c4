/*
 * Stand-in for the station host's UUID value: two longs, text in the usual UUID form.
 */
package javax.baja.util;

import java.util.UUID;

public final class BUuid {

    public static final BUuid NULL = new BUuid(0L, 0L);

    private final long most;
    private final long least;

    public BUuid(long most, long least) {
        this.most = most;
        this.least = least;
    }

    /** A new random id. */
    public static BUuid make() { return make(UUID.randomUUID()); }

    public static BUuid make(UUID u) { return new BUuid(u.getMostSignificantBits(), u.getLeastSignificantBits()); }

    /** Parses the text that {@link #toString} gives. */
    public static BUuid make(String s) { return make(UUID.fromString(s)); }

    public long getMostSignificant() { return most; }

    public long getLeastSignificant() { return least; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BUuid && ((BUuid) o).most == most && ((BUuid) o).least == least;
    }

    @Override
    public int hashCode() { return new UUID(most, least).hashCode(); }

    @Override
    public String toString() { return new UUID(most, least).toString(); }
}
