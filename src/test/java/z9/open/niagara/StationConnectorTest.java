/*
 * Drives StationConnector against the StandInStation fixture s and checks the Evt records its
 * uploader queues, rendered one per line by lines(). Each test feeds the connector through one
 * entry point (history polling, live swipes, door state events, door alarm status or subcontroller
 * status) and then drains the uploader's pending queue. restart() builds a fresh connector over
 * the same temporary folder, so tests that call it check what survives a restart. The first
 * constructor argument, 1, comes back as the controller unid on door events.
 */
package z9.open.niagara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tridiumx.entsec.access.BReaderActivity;

import java.math.BigInteger;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import z9.open.niagara.evt.AccessActivity;
import z9.open.niagara.evt.AlarmTimeWatermark;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.SubcontrollerStatusDef;
import z9.spcore.proto.SpCoreProtoData.Evt;
import z9.spcore.proto.SpCoreProtoEnums.DevType;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

public class StationConnectorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final EvtCode FORCED = EvtCode.EvtCode_DOOR_FORCED_OPEN;
    private static final EvtCode CLEAR = EvtCode.EvtCode_DOOR_FORCED_OPEN_CLEAR;

    private StandInStation s;
    private StationConnector c;

    @Before
    public void setUp() {
        s = new StandInStation();
        c = restart();
    }

    private StationConnector restart() {
        // Reuses the same root folder, so whatever an earlier connector stored there is what the
        // new one starts from.
        return new StationConnector(1, tmp.getRoot());
    }

    /** One line an Evt: code, device, credential unid and number, facility, holder unid. */
    private static String lines(List<Evt> evts) {
        StringBuilder sb = new StringBuilder();
        for (Evt e : evts) {
            sb.append(e.getEvtCode().name().replace("EvtCode_", "")).append(' ').append(e.getEvtDevRef().getName())
              .append('@').append(e.getHwTime().getMillis());
            if (e.hasEvtCredRef()) {
                // Reads the credential bytes as an unsigned magnitude (signum 1), so bytes 0x9C
                // 0x40 print as 40000 rather than a negative number; the text reads
                // unid:number/facility.
                sb.append(" cred=").append(e.getEvtCredRef().getUnid()).append(':')
                  .append(new BigInteger(1, e.getEvtCredRef().getCredNum().getBytes().toByteArray()))
                  .append('/').append(e.getEvtCredRef().getFacilityCode());
            }
            if (e.hasEvtCredHolderRef()) sb.append(" holder=").append(e.getEvtCredHolderRef().getUnid());
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    public void historySwipesUploadOnceAcrossPollsAndRestarts() throws Exception {
        // Mapped reader and person: the grant at 1000 uploads with credential unid 7 and holder
        // unid 42.
        s.swipe(1000, BReaderActivity.granted, s.ann, s.frontReader, "1234 -Lee [17]");
        s.swipe(2000, BReaderActivity.unknownCredential, null, s.frontReader, "4242 -Unknown [9]");
        // This swipe at the unmapped reader uploads nothing, as the two-line expectation shows.
        s.swipe(2000, BReaderActivity.granted, s.ann, s.unmappedReader, "1234 -Lee [17]");
        c.pollSwipeHistory();
        assertEquals("DOOR_ACCESS_GRANTED Front@1000 cred=7:1234/17 holder=42\n"
                + "DOOR_ACCESS_DENIED Front@2000 cred=0:4242/9\n", lines(c.getUploader().drainPending()));
        // A second poll over the same history finds nothing new, because the cursor has moved past
        // all three records.
        c.pollSwipeHistory();
        assertTrue(c.getUploader().drainPending().isEmpty());

        // A further record at the already-seen stamp 2000; despite its empty badge text, the
        // expected lines still carry cred 7:1234/17 and holder 42.
        s.swipe(2000, BReaderActivity.grantedDuress, s.ann, s.frontReader, "");
        // The restarted connector starts from the stored cursor, so only this new record at 2000
        // comes through and none of the three earlier records is resent.
        c = restart();
        // The records arrive asynchronously after start(10), so the loop waits up to 500 rounds of
        // 10 ms, about five seconds, for the first batch.
        c.start(10);
        List<Evt> evts = c.getUploader().drainPending();
        for (int i = 0; i < 500 && evts.isEmpty(); i++) {
            Thread.sleep(10);
            evts = c.getUploader().drainPending();
        }
        c.stop();
        // Grant-with-duress becomes two records, the grant and then the duress, sharing credential
        // and holder.
        assertEquals("DOOR_ACCESS_GRANTED Front@2000 cred=7:1234/17 holder=42\n"
                + "DOOR_DURESS Front@2000 cred=7:1234/17 holder=42\n", lines(evts));
    }

    @Test
    public void liveSwipesAttributeThePresentedBadgeOrDecodeTheRawRead() {
        // The fifth argument names the presented badge, so this grant is attributed to credential
        // 8 (5678, facility 18) rather than the 7:1234/17 seen in history.
        c.onSwipe(AccessActivity.GRANTED, s.frontReader.getId(), s.ann.getId(), "", "a-2", 1000);
        // Facility 17 and credential 4242 in the station's 26-bit format.
        c.onSwipe(AccessActivity.DENIED_UNKNOWN_CREDENTIAL, s.frontReader.getId(), null,
                " 0" + "00010001" + "0001000010010010" + "0 ", "", 2000);
        // A four-bit read is not decoded: the expected line carries 1011 itself as the number,
        // with facility 0.
        c.onSwipe(AccessActivity.DENIED_UNKNOWN_CREDENTIAL, s.frontReader.getId(), null, "1011", "", 3000);
        // Unmapped reader again: it yields no record, so only three lines are drained.
        c.onSwipe(AccessActivity.GRANTED, s.unmappedReader.getId(), s.ann.getId(), "", "", 4000);
        List<Evt> evts = c.getUploader().drainPending();
        assertEquals("DOOR_ACCESS_GRANTED Front@1000 cred=8:5678/18 holder=42\n"
                + "DOOR_ACCESS_DENIED Front@2000 cred=0:4242/17\n"
                + "DOOR_ACCESS_DENIED Front@3000 cred=0:1011/0\n", lines(evts));
        // The holder ref carries the person's name as well as the unid.
        assertEquals("Lee", evts.get(0).getEvtCredHolderRef().getLast());

        // A person whose id is no sync id gives no holder unid.
        c.onSwipe(AccessActivity.GRANTED, s.frontReader.getId(), s.guest.getId(), "", "", 5000);
        Evt guest = c.getUploader().drainPending().get(0);
        assertFalse(guest.getEvtCredHolderRef().hasUnid());
        assertEquals("Guest", guest.getEvtCredHolderRef().getFirst());
    }

    @Test
    public void doorEventsUploadWithLocalUnidsInFirstSeenOrder() {
        // Back is seen first and gets local unid 1, Front gets 2, and Back's later clear reuses 1.
        c.onDoorStateEvent(new NiagaraEventDef("S1/Back", "Back", FORCED, 5000));
        c.onDoorStateEvent(new NiagaraEventDef("S1/Front", "Front", FORCED, 6000));
        c.onDoorStateEvent(new NiagaraEventDef("S1/Back", "Back", CLEAR, 7000));
        List<Evt> evts = c.getUploader().drainPending();
        assertEquals("DOOR_FORCED_OPEN Back@5000\nDOOR_FORCED_OPEN Front@6000\nDOOR_FORCED_OPEN_CLEAR Back@7000\n",
                lines(evts));
        assertEquals(1, evts.get(0).getEvtDevRef().getUnid());
        assertEquals(2, evts.get(1).getEvtDevRef().getUnid());
        assertEquals(1, evts.get(2).getEvtDevRef().getUnid());
        assertEquals(DevType.DevType_DOOR, evts.get(0).getEvtDevRef().getDevType());
        // The controller ref carries the 1 passed to the StationConnector constructor.
        assertEquals(1, evts.get(0).getEvtControllerRef().getUnid());
    }

    /**
     * Feeds one Front forced-open status and returns what it queued. The arguments are the onset
     * and clear codes, the offnormal flag, the alarm and normal stamps, and the alarm count.
     * Draining the uploader means each call is checked alone.
     */
    private String status(StationConnector conn, boolean offnormal, long alarm, long normal, int count) {
        conn.onDoorStatus(new NiagaraStatusDef("S1/Front", "Front", FORCED, CLEAR, offnormal, alarm, normal, count));
        return lines(conn.getUploader().drainPending());
    }

    @Test
    public void doorAlarmsAreBackfilledAndTheWatermarkIsKept() {
        long none = AlarmTimeWatermark.NONE_MILLIS;
        // All stamps NONE with count 0: no alarm has happened, so nothing uploads.
        assertEquals("", status(c, false, none, none, 0));
        assertEquals("DOOR_FORCED_OPEN Front@1000\n", status(c, true, 1000, none, 1));
        // The same alarm stamp and count again are already covered by the watermark.
        assertEquals("", status(c, true, 1000, none, 1));
        // The door went into alarm at 3000 and back to normal at 4000 between two statuses, and
        // both edges are backfilled in order.
        assertEquals("DOOR_FORCED_OPEN Front@3000\nDOOR_FORCED_OPEN_CLEAR Front@4000\n", status(c, false, 3000, 4000, 2));
        c = restart();
        // The kept watermark already holds onset 3000 and clear 4000, so only the clear at 6000 is
        // new. It uploads with the onset repeated before it, as in the seedBeforeClear case of
        // AlarmTimeWatermarkTest.
        assertEquals("DOOR_FORCED_OPEN Front@3000\nDOOR_FORCED_OPEN_CLEAR Front@6000\n", status(c, false, 3000, 6000, 2));
        assertEquals("", status(c, false, 3000, 6000, 2));
    }

    @Test
    public void subcontrollerEdgesUploadAfterASilentFirstSight() {
        // The first sight of Sub1 online only records the state, and the repeat at 2000 is no
        // change.
        c.onSubcontrollerStatus(new SubcontrollerStatusDef("S1/Sub1", "Sub1", true, 1000));
        c.onSubcontrollerStatus(new SubcontrollerStatusDef("S1/Sub1", "Sub1", true, 2000));
        assertTrue(c.getUploader().drainPending().isEmpty());
        // Offline at 3000 and online at 5000 are edges and upload; the repeated offline at 4000
        // does not.
        c.onSubcontrollerStatus(new SubcontrollerStatusDef("S1/Sub1", "Sub1", false, 3000));
        c.onSubcontrollerStatus(new SubcontrollerStatusDef("S1/Sub1", "Sub1", false, 4000));
        c.onSubcontrollerStatus(new SubcontrollerStatusDef("S1/Sub1", "Sub1", true, 5000));
        List<Evt> evts = c.getUploader().drainPending();
        assertEquals("CONTROLLER_OFFLINE Sub1@3000\nCONTROLLER_ONLINE Sub1@5000\n", lines(evts));
        assertEquals(DevType.DevType_IO_CONTROLLER, evts.get(0).getEvtDevRef().getDevType());
    }
}
