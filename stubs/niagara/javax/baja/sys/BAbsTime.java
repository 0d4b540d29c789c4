/*
 * Stand-in for the station host's absolute time: epoch milliseconds, with NULL for no time.
 */
package javax.baja.sys;

public final class BAbsTime {

    public static final BAbsTime NULL = new BAbsTime(0L);

    private final long millis;

    private BAbsTime(long millis) { this.millis = millis; }

    public static BAbsTime make(long millis) { return new BAbsTime(millis); }

    public long getMillis() { return millis; }

    public boolean isNull() { return this == NULL; }
}
