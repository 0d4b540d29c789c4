/*
 * Tests SwipeHistoryCursor, a position in swipe history made of a last timestamp plus how many
 * records at that stamp were already taken. newRecords() filters a history result against it, and
 * advancedBy() returns the position after a batch. serialize() and parse() carry it as
 * v1:time:count text, with NONE for no position or damaged text.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SwipeHistoryCursorTest {

    private static SwipeRecordDef at(long t) {
        return new SwipeRecordDef(t, true, 0, "r", "b", "");
    }

    private static String stamps(List<SwipeRecordDef> records) {
        StringBuilder sb = new StringBuilder();
        for (SwipeRecordDef r : records) sb.append(r.getTimeMillis()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void newRecordsSkipWhatTheWatermarkCountedAndAdvancingCountsTheStamp() {
        List<SwipeRecordDef> result = Arrays.asList(at(90), at(100), at(100), at(100), at(105));
        // At stamp 100 with two records taken, 90 is older and the first two 100s are skipped,
        // leaving the third 100 and 105.
        SwipeHistoryCursor c = new SwipeHistoryCursor(100, 2);
        assertEquals("100 105", stamps(c.newRecords(result)));
        assertEquals("90 100 100 100 105", stamps(SwipeHistoryCursor.NONE.newRecords(result)));

        // A batch ending at a new stamp restarts the count: one record at 105.
        assertEquals("v1:105:1", c.advancedBy(Arrays.asList(at(100), at(105))).serialize());
        // Still at the same stamp: the old count carries on.
        assertEquals("v1:100:3", c.advancedBy(Arrays.asList(at(100))).serialize());
        // An empty batch returns the same instance.
        assertSame(c, c.advancedBy(Arrays.<SwipeRecordDef>asList()));
    }

    @Test
    public void textRoundTripsAndDamagedTextIsNone() {
        SwipeHistoryCursor c = SwipeHistoryCursor.parse(new SwipeHistoryCursor(1000, 3).serialize());
        assertEquals(1000, c.getLastTimeMillis());
        assertEquals(3, c.getCountAtLastTime());
        // NONE round-trips to a cursor that queries from Long.MIN_VALUE, that is, from the start
        // of history.
        assertEquals(Long.MIN_VALUE, SwipeHistoryCursor.parse(SwipeHistoryCursor.NONE.serialize()).queryFromMillis());
        // A null string, a missing or wrong version, a missing count and a non-numeric time all
        // parse to NONE.
        for (String bad : new String[] { null, "1000:3", "v2:1000:3", "v1:1000", "v1:x:3" }) {
            assertSame(SwipeHistoryCursor.NONE, SwipeHistoryCursor.parse(bad));
        }
    }
}
