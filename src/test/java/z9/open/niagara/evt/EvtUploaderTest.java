/*
 * Exercises EvtUploader, which numbers each reported event with a session unid starting at 1 and
 * queues it for drainPending(). After markSent() it holds the event as unacked until an EvtControl
 * consumes its unid. Flow control in the same message starts or stops continuous flow. The first
 * start, or a start after a stop, puts the unacked events back in the queue in unid order. Access
 * events become a primary record, plus a second one for duress, with credential and holder refs
 * built from AccessEventDef.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData.Evt;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;
import z9.spcore.proto.SpCoreProtoEnums.EvtSubCode;

public class EvtUploaderTest {

    /**
     * 9 comes back as the controller unid in the records' controller ref.
     */
    private final EvtUploader uploader = new EvtUploader(9);

    /**
     * Builds a control message that consumes the given unids and, when flow is non-null, sets the
     * flow state.
     */
    private static SpCoreProto.EvtControl control(SpCoreProto.EvtFlowControl flow, long... consumed) {
        SpCoreProto.EvtControl.Builder b = SpCoreProto.EvtControl.newBuilder();
        for (long u : consumed) b.addConsumeEvt(u);
        if (flow != null) b.setEvtFlowControl(flow);
        return b.build();
    }

    private static final SpCoreProto.EvtFlowControl START = SpCoreProto.EvtFlowControl.EvtFlowControl_START_CONTINUOUS;
    private static final SpCoreProto.EvtFlowControl STOP = SpCoreProto.EvtFlowControl.EvtFlowControl_STOP_CONTINUOUS;

    private String unids(List<Evt> evts) {
        StringBuilder sb = new StringBuilder();
        for (Evt e : evts) sb.append(e.getUnid()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void flowControlConsumesStopsAndRequeuesUnackedOnStart() {
        for (int i = 0; i < 3; i++) uploader.reportDoorEvent(1, "Front", EvtCode.EvtCode_DOOR_FORCED_OPEN, 1000 + i);
        List<Evt> sent = uploader.drainPending();
        assertEquals("1 2 3", unids(sent));
        for (Evt e : sent) uploader.markSent(e);

        // Consuming 1 leaves 2 and 3 unacked; a consume alone does not start flow.
        uploader.onControl(control(null, 1));
        assertEquals(2, uploader.unackedCount());
        assertFalse(uploader.isFlowStarted());
        uploader.onControl(control(START));
        assertTrue(uploader.isFlowStarted());
        List<Evt> resent = uploader.drainPending();
        assertEquals("2 3", unids(resent));
        for (Evt e : resent) uploader.markSent(e);
        // A repeated start re-queues nothing; a stop keeps the unacked, and the next start resends them.
        uploader.onControl(control(START));
        assertTrue(uploader.drainPending().isEmpty());
        uploader.onControl(control(STOP));
        assertFalse(uploader.isFlowStarted());
        assertEquals(2, uploader.unackedCount());
        // Consume and start arrive in one message: 3 is removed before the requeue, so only 2
        // comes back.
        uploader.onControl(control(START, 3));
        assertEquals("2", unids(uploader.drainPending()));
        // totalSent counts markSent calls, resends included: 3 first sends plus 2 resends.
        assertEquals(5, uploader.totalSent());

        // A session reset drops unacked events and counters and restarts unid numbering at 1.
        uploader.resetSession();
        assertEquals(0, uploader.unackedCount());
        assertEquals(0, uploader.totalSent());
        assertFalse(uploader.isFlowStarted());
        assertEquals(1, uploader.reportDoorEvent(1, "Front", EvtCode.EvtCode_DOOR_FORCED_OPEN, 0).getUnid());
    }

    @Test
    public void requeueKeepsUnidOrder() {
        // 16 and 1 sit in the unacked map in that order.
        uploader.markSent(Evt.newBuilder().setUnid(16).build());
        uploader.markSent(Evt.newBuilder().setUnid(1).build());
        uploader.onControl(control(START));
        // The requeued order is by unid, 1 before 16.
        assertEquals("1 16", unids(uploader.drainPending()));
    }

    @Test
    public void accessRecordsCarryTheSecondaryCodeTheCredentialAndTheHolder() {
        AccessEventDef duress = new AccessEventDef(AccessActivity.GRANTED_DURESS, "S1/Front", "Front",
                7, " 40000 ", 17, 42, "Ann", "Lee", 1000);
        // Returns the primary record; the duress record is queued right after it.
        Evt primary = uploader.reportAccessEvent(duress, 3, 2000);
        List<Evt> queued = uploader.drainPending();
        assertEquals(2, queued.size());
        assertEquals(primary, queued.get(0));
        assertEquals(EvtCode.EvtCode_DOOR_ACCESS_GRANTED, primary.getEvtCode());
        assertEquals(EvtCode.EvtCode_DOOR_DURESS, queued.get(1).getEvtCode());
        assertFalse(queued.get(1).hasEvtSubCode());
        // hwTime comes from the def's 1000, dbTime from the 2000 argument, and the device unid
        // from the 3 argument.
        assertEquals(1000, primary.getHwTime().getMillis());
        assertEquals(2000, primary.getDbTime().getMillis());
        assertEquals(3, primary.getEvtDevRef().getUnid());
        assertEquals(9, primary.getEvtControllerRef().getUnid());
        // 40000 is 0x9C40: its sign byte is dropped.
        assertArrayEquals(new byte[] { (byte) 0x9C, 0x40 },
                primary.getEvtCredRef().getCredNum().getBytes().toByteArray());
        assertEquals(7, primary.getEvtCredRef().getUnid());
        assertEquals(17, primary.getEvtCredRef().getFacilityCode());
        assertEquals(42, primary.getEvtCredHolderRef().getUnid());
        assertEquals("Lee", primary.getEvtCredHolderRef().getLast());
        // Both records share one credential ref.
        assertEquals(queued.get(0).getEvtCredRef(), queued.get(1).getEvtCredRef());

        // A card number that is no plain integer leaves credNum out but keeps the credential ref.
        AccessEventDef denied = new AccessEventDef(AccessActivity.DENIED_UNKNOWN_CREDENTIAL, "S1/Front", "Front",
                0, "12 34", 0, 0, "", "", 3000);
        // Credential unid 0 leaves the unid off the credential ref, and holder unid 0 leaves the
        // holder ref out entirely.
        Evt d = uploader.reportAccessEvent(denied, 3, 3000);
        assertEquals(EvtSubCode.EvtSubCode_UNKNOWN_CRED, d.getEvtSubCode());
        assertTrue(d.hasEvtCredRef());
        assertFalse(d.getEvtCredRef().hasCredNum());
        assertFalse(d.getEvtCredRef().hasUnid());
        assertFalse(d.hasEvtCredHolderRef());

        AccessEventDef other = new AccessEventDef(AccessActivity.fromNiagaraOrdinal(-1), "S1/Front", "Front",
                7, "1", 0, 0, "", "", 3000);
        // An activity outside the known ordinals yields no record, so only the denied one is left
        // to drain.
        assertNull(uploader.reportAccessEvent(other, 3, 3000));
        assertEquals(1, uploader.drainPending().size());
    }
}
