/*
 * Keeps, per source key, the alarm time, normal-return time and count last seen, and compares a
 * fresh reading against them to decide which onset or clear events still need to be emitted.
 * Callers evaluate a reading, act on the result, and then advance the key to that reading.
 * evaluate never changes state, so skipping advance makes the same backfill come back next time.
 * The map round-trips through a tab-separated text form, and parse tolerates damaged input.
 */
package z9.open.niagara.evt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The last processed alarm and normal-return times per source key, used to decide which
 * alarm onsets and clears still need to be backfilled.
 */
public final class AlarmTimeWatermark {

    /** Sentinel for "no time" — older than any real record. */
    public static final long NONE_MILLIS = Long.MIN_VALUE;

    /** First line written by {@link #serialize}; skipped by {@link #parse}. */
    private static final String HEADER = "v1";

    /**
     * One stored reading per key, kept immutable and replaced whole by advance or parse.
     */
    private static final class Mark {
        final long alarmMillis;
        final long normalMillis;
        final int  count;
        Mark(long alarmMillis, long normalMillis, int count) {
            this.alarmMillis = alarmMillis; this.normalMillis = normalMillis; this.count = count;
        }
    }

    /** Outcome for one candidate. {@link #NONE} = nothing to backfill. */
    public static final class Backfill {
        public static final Backfill NONE =
                new Backfill(false, 0L, false, 0L, false);
        public final boolean onset;   // an alarm onset to backfill
        public final long    onsetMillis;
        public final boolean clear;   // a normal return to backfill
        public final long    clearMillis;
        /**
         * Set only with a clear and no onset, telling the caller to seed the source before
         * emitting the clear.
         */
        public final boolean seedBeforeClear;
        Backfill(boolean onset, long onsetMillis, boolean clear, long clearMillis, boolean seedBeforeClear) {
            this.onset = onset; this.onsetMillis = onsetMillis;
            this.clear = clear; this.clearMillis = clearMillis;
            this.seedBeforeClear = seedBeforeClear;
        }
        public boolean isNothing() { return !onset && !clear; }
    }

    /**
     * Insertion-ordered, so serialize writes keys in first-seen order, and re-advancing a key
     * keeps its original place.
     */
    private final Map<String, Mark> byKey = new LinkedHashMap<String, Mark>();

    /**
     * Decides what to backfill for {@code key} against its stored watermark; the watermark
     * itself is not changed (see {@link #advance}). An unseen key backfills nothing.
     * <ul>
     *   <li>newer alarm, source still offnormal → {@link Backfill#onset} only.</li>
     *   <li>newer alarm, source normal → {@link Backfill#onset} + {@link Backfill#clear},
     *       the clear no earlier than the onset.</li>
     *   <li>only a newer normal return, source normal → {@link Backfill#clear} with
     *       {@link Backfill#seedBeforeClear}.</li>
     * </ul>
     */
    public Backfill evaluate(String key, long alarmMillis, long normalMillis, int count,
                             boolean currentlyOffnormal) {
        Mark wm = byKey.get(key);
        if (wm == null) return Backfill.NONE; // first sight: backfill nothing
        // Only a strictly newer time counts, so an equal alarm time is treated as already
        // processed: a stored 1000 against a reading of 1000 gives no onset.
        boolean newOnset = alarmMillis  > wm.alarmMillis;
        // A reading with no normal time (NONE_MILLIS) never counts as a new clear.
        boolean newClear = normalMillis > wm.normalMillis && normalMillis != NONE_MILLIS;
        if (newOnset) {
            if (currentlyOffnormal) {
                // still active: backfill the onset only
                return new Backfill(true, alarmMillis, false, 0L, false);
            }
            // already returned normal: backfill onset and clear, keeping the clear
            // no earlier than the onset.
            long clearAt = (normalMillis >= alarmMillis) ? normalMillis : alarmMillis;
            return new Backfill(true, alarmMillis, true, clearAt, false);
        }
        // A newer normal return while the source is offnormal again yields nothing here.
        if (newClear && !currentlyOffnormal) {
            // only a new normal return: seed the source, then backfill the clear.
            return new Backfill(false, 0L, true, normalMillis, true);
        }
        return Backfill.NONE;
    }

    /** Records the watermark for {@code key} after it has been processed. */
    public void advance(String key, long alarmMillis, long normalMillis, int count) {
        // Overwrites any earlier mark for the key; apart from parse, this is the only method that
        // adds keys.
        byKey.put(key, new Mark(alarmMillis, normalMillis, count));
    }

    /** One line per source: {@code alarmMillis\tnormalMillis\tcount\tkey}. */
    public String serialize() {
        StringBuilder sb = new StringBuilder(HEADER);
        for (Map.Entry<String, Mark> e : byKey.entrySet()) {
            Mark m = e.getValue();
            sb.append('\n').append(m.alarmMillis).append('\t').append(m.normalMillis)
              .append('\t').append(m.count).append('\t').append(e.getKey());
        }
        return sb.toString();
    }

    /** Inverse of {@link #serialize}; skips the header and any unparseable line (never throws). */
    public static AlarmTimeWatermark parse(String s) {
        AlarmTimeWatermark wm = new AlarmTimeWatermark();
        if (s == null || s.length() == 0) return wm;
        String[] lines = s.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0 || line.equals(HEADER)) continue;
            // The limit of 4 keeps any tab inside the key in the fourth field, but a key
            // containing a newline would split across lines and not round-trip.
            String[] f = line.split("\t", 4);
            if (f.length < 4) continue;
            try {
                long alarm  = Long.parseLong(f[0]);
                long normal = Long.parseLong(f[1]);
                int  count  = Integer.parseInt(f[2]);
                // A later line with the same key replaces the earlier one.
                wm.byKey.put(f[3], new Mark(alarm, normal, count));
            } catch (NumberFormatException ignored) {
                // skip a damaged line
            }
        }
        return wm;
    }
}
