/*
 * Stand-in for the station host's relative time: a duration in milliseconds.
 */
package javax.baja.sys;

public final class BRelTime {

    private final long millis;

    private BRelTime(long millis) { this.millis = millis; }

    public static BRelTime makeSeconds(int seconds) { return new BRelTime(seconds * 1000L); }

    public static BRelTime makeDays(int days) { return new BRelTime(days * 86400000L); }

    public long getMillis() { return millis; }

    @Override
    public String toString() { return (millis / 1000) + "s"; }
}
