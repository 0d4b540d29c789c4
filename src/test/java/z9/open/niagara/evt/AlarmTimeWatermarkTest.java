/*
 * Tests AlarmTimeWatermark, which keeps per key the alarm stamp, normal stamp and alarm count last
 * recorded, and decides which onset and clear edges a new status adds. evaluate() only reads,
 * advance() records, and serialize() and parse() carry the state as versioned text.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmTimeWatermarkTest {

    private static final long NONE = AlarmTimeWatermark.NONE_MILLIS;

    @Test
    public void evaluateBackfillsOnlyWhatIsNewerThanTheWatermark() {
        AlarmTimeWatermark wm = new AlarmTimeWatermark();
        // An empty watermark backfills nothing on the first sight of a key, even while the key is
        // in alarm.
        assertSame(AlarmTimeWatermark.Backfill.NONE, wm.evaluate("d", 1000, NONE, 1, true));
        wm.advance("d", 1000, 500, 1);

        assertTrue(wm.evaluate("d", 1000, 500, 1, true).isNothing());
        AlarmTimeWatermark.Backfill onset = wm.evaluate("d", 2000, 500, 2, true);
        assertTrue(onset.onset && !onset.clear);
        assertEquals(2000, onset.onsetMillis);
        // Returned normal: the clear is no earlier than the onset.
        AlarmTimeWatermark.Backfill both = wm.evaluate("d", 2000, 1500, 2, false);
        assertTrue(both.onset && both.clear && !both.seedBeforeClear);
        assertEquals(2000, both.clearMillis);
        // Only the normal stamp moved (500 to 3000). The clear is new but the onset is not, so the
        // onset is to be repeated ahead of the clear.
        AlarmTimeWatermark.Backfill seed = wm.evaluate("d", 1000, 3000, 1, false);
        assertTrue(!seed.onset && seed.clear && seed.seedBeforeClear);
        assertEquals(3000, seed.clearMillis);
        // While still offnormal, the newer normal stamp yields no clear.
        assertTrue(wm.evaluate("d", 1000, 3000, 1, true).isNothing());
        // evaluate keeps no state.
        assertEquals(2000, wm.evaluate("d", 2000, 500, 2, true).onsetMillis);
    }

    @Test
    public void textRoundTripsAndDamagedLinesAreSkipped() {
        AlarmTimeWatermark wm = new AlarmTimeWatermark();
        wm.advance("S1/Front#forced", 1000, NONE, 1);
        wm.advance("S1/Back#held", 2000, 2500, 3);
        String text = wm.serialize();
        // A line with a non-numeric field and a two-field line are dropped, and the good lines
        // parse unchanged.
        AlarmTimeWatermark back = AlarmTimeWatermark.parse(text + "\nx\t1\t1\tbad\n1\t2\n");
        assertEquals(text, back.serialize());
        assertFalse(back.evaluate("S1/Back#held", 2000, 2500, 3, false).clear);
        assertTrue(back.evaluate("S1/Back#held", 2000, 2600, 3, false).clear);
        // Null text gives an empty watermark, whose text is just the version header.
        assertEquals("v1", AlarmTimeWatermark.parse(null).serialize());
    }
}
