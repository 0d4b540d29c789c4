/*
 * Records how far swipe-history polling has delivered, as a timestamp plus how many records at
 * that exact timestamp were already delivered. A poller queries from queryFromMillis, passes the
 * time-ascending result through newRecords, uploads those records, and then replaces its cursor
 * with advancedBy of what it delivered. serialize and parse store the cursor as text and read it
 * back. Each cursor is immutable; advancing returns a new instance.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.List;

/**
 * A watermark for the swipe-history polling path: "the newest swipe
 * already delivered", encoded as a timestamp plus how many records with exactly
 * that timestamp were already delivered.
 *
 * <p>The per-stamp count lets several records sharing the watermark stamp be
 * delivered across polls without repeating or skipping any of them.
 *
 * <p>{@link #NONE} is the cursor with no watermark ({@code Long.MIN_VALUE}).
 */
public final class SwipeHistoryCursor {

    /** No watermark. */
    public static final SwipeHistoryCursor NONE = new SwipeHistoryCursor(Long.MIN_VALUE, 0);

    /**
     * A version tag; parse returns NONE for stored text that lacks it.
     */
    private static final String PREFIX = "v1:";

    private final long lastTimeMillis;
    private final int countAtLastTime;

    public SwipeHistoryCursor(long lastTimeMillis, int countAtLastTime) {
        this.lastTimeMillis = lastTimeMillis;
        this.countAtLastTime = countAtLastTime;
    }

    public boolean isNone() {
        return lastTimeMillis == Long.MIN_VALUE;
    }

    public long getLastTimeMillis() {
        return lastTimeMillis;
    }

    public int getCountAtLastTime() {
        return countAtLastTime;
    }

    /**
     * The floor for the next history query: the watermark's own
     * timestamp ({@code Long.MIN_VALUE} for {@link #NONE}). Inclusive semantics --
     * records AT the watermark moment are returned and counted off by
     * {@link #newRecords}.
     */
    public long queryFromMillis() {
        return lastTimeMillis;
    }

    /**
     * Select the records to deliver from one query result, in the same
     * stamp-ascending order: everything strictly after the watermark moment,
     * plus the records at exactly that moment beyond the first
     * {@code countAtLastTime} (which were already delivered).
     */
    public List<SwipeRecordDef> newRecords(List<SwipeRecordDef> orderedByTimeAsc) {
        List<SwipeRecordDef> out = new ArrayList<>();
        int seenAtWatermark = 0;
        for (SwipeRecordDef r : orderedByTimeAsc) {
            long t = r.getTimeMillis();
            // With NONE the watermark is Long.MIN_VALUE, so no record is skipped as older.
            if (t < lastTimeMillis) continue;             // before the watermark
            if (t == lastTimeMillis) {
                seenAtWatermark++;
                // Example: watermark 100 with count 2 and stamps [100, 100, 100, 105]: the first
                // two are skipped, and the third 100 and the 105 are returned.
                if (seenAtWatermark <= countAtLastTime) continue; // at/under quota: already delivered
            }
            // Strictly-after record, or one more at the watermark moment.
            out.add(r);
        }
        return out;
    }

    /**
     * The watermark after {@code delivered} have been uploaded in order: the
     * newest delivered stamp, with the number of delivered records at that stamp
     * (plus the old count when the stamp did not move).
     * Unchanged when nothing was delivered.
     */
    public SwipeHistoryCursor advancedBy(List<SwipeRecordDef> delivered) {
        if (delivered == null || delivered.isEmpty()) {
            return this;
        }
        // Takes the last record as the newest, so the list must be in time-ascending order.
        long newLast = delivered.get(delivered.size() - 1).getTimeMillis();
        int count = 0;
        for (SwipeRecordDef r : delivered) {
            if (r.getTimeMillis() == newLast) count++;
        }
        // Same stamp as before: the records already counted at it stay delivered.
        if (newLast == lastTimeMillis) {
            count += countAtLastTime;
        }
        return new SwipeHistoryCursor(newLast, count);
    }

    /**
     * Encode for storage. {@link #NONE} encodes as {@code "v1:none"}.
     */
    public String serialize() {
        // A real cursor at 1000 with count 3 encodes as "v1:1000:3".
        return isNone() ? PREFIX + "none" : PREFIX + lastTimeMillis + ":" + countAtLastTime;
    }

    /**
     * Decode a stored value. Null, a different version tag, or any malformed
     * input yields {@link #NONE}.
     */
    public static SwipeHistoryCursor parse(String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            return NONE;
        }
        String body = s.substring(PREFIX.length());
        if (body.equals("none")) {
            return NONE;
        }
        // The first colon splits the stamp from the count; text with no colon after the tag falls
        // back to NONE.
        int colon = body.indexOf(':');
        if (colon < 0) {
            return NONE;
        }
        try {
            // A stamp or count that is not a valid number, or is out of range, ends in the catch
            // below and gives NONE.
            long t = Long.parseLong(body.substring(0, colon));
            int c = Integer.parseInt(body.substring(colon + 1));
            return new SwipeHistoryCursor(t, c);
        } catch (NumberFormatException e) {
            return NONE;
        }
    }

    @Override
    public String toString() {
        return "SwipeHistoryCursor{" + serialize() + '}';
    }
}
