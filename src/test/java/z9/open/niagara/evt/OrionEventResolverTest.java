/*
 * Checks two static parsers of OrionEventResolver. parseDisplayBadge splits history badge text
 * such as " 12345 -Smith [17] " into a number and a facility. credUnidFromMarker reads a
 * credential unid from a z9flex:cred= marker at the start of the text, and gives 0 otherwise.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrionEventResolverTest {

    @Test
    public void historyBadgeTextSplitsIntoNumberAndFacility() {
        assertArrayEquals(new String[] { "12345", "17" }, OrionEventResolver.parseDisplayBadge(" 12345 -Smith [17] "));
        // A bracket with no close, or with nothing inside, yields an empty facility, but the
        // number is still taken.
        assertArrayEquals(new String[] { "99", "" }, OrionEventResolver.parseDisplayBadge("99 [7"));
        assertArrayEquals(new String[] { "98", "" }, OrionEventResolver.parseDisplayBadge("98 []"));
        assertArrayEquals(new String[] { "987", "" }, OrionEventResolver.parseDisplayBadge("987"));
        assertArrayEquals(new String[] { "", "" }, OrionEventResolver.parseDisplayBadge(null));
    }

    @Test
    public void credentialUnidComesOnlyFromALeadingMarker() {
        assertEquals(7001, OrionEventResolver.credUnidFromMarker("z9flex:cred=7001 lobby"));
        assertEquals(0, OrionEventResolver.credUnidFromMarker("lobby z9flex:cred=7001"));
        assertEquals(0, OrionEventResolver.credUnidFromMarker("z9flex:cred="));
        // An eleven-digit number gives 0, like an empty one.
        assertEquals(0, OrionEventResolver.credUnidFromMarker("z9flex:cred=99999999999"));
        assertEquals(0, OrionEventResolver.credUnidFromMarker(null));
    }
}
