/*
 * Builds protobuf event records for door, subcontroller and access events, numbers each from a
 * per-session sequence, and holds them in memory for upload. The sender empties the pending queue
 * with drainPending, sends the records, and calls markSent for each one, which moves it into the
 * unacked map keyed by event unid. onControl drops unids the cloud reports as consumed and tracks
 * the flow-control state. When the flow goes from stopped to started, every unacked record is
 * moved back into pending so it is sent again. Records are queued whatever the flow state;
 * isFlowStarted exposes that state to the sender, and resetSession returns everything to its
 * starting state.
 */
package z9.open.niagara.evt;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoElements;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Manages the EVT upload stream: builds {@link SpCoreProtoData.Evt} records from station
 * events and forwards them to the cloud.
 *
 * <h3>Reliability</h3>
 * <p>Events live in three places:
 * <ul>
 *   <li>{@link #pending} -- built but not yet sent</li>
 *   <li>{@link #unacked} -- sent but not yet consumed by the cloud; keyed by event UNID</li>
 *   <li>the cloud's event store -- once consumed</li>
 * </ul>
 * When an EVT_CONTROL starts the flow after it was stopped, the unacked set is re-queued
 * so it is sent again. This is in-memory only; events built before the flow starts are
 * buffered and sent once it starts.
 */
public final class EvtUploader {

    private static final Logger log = LoggerFactory.getLogger(EvtUploader.class);

    /**
     * Every record built here carries this priority; no method sets any other.
     */
    private static final int DEFAULT_PRIORITY = 5;

    /**
     * Set as the unid of the controller reference on every record, so all events name this
     * controller as their parent.
     */
    private final int controllerSelfUnid;
    /**
     * getAndIncrement hands out 1, 2, 3, ... and is atomic, so concurrent reports never share a
     * unid within a session. resetSession sets it back to 1, so unids repeat across sessions.
     */
    private final AtomicLong evtUnidSeq = new AtomicLong(1);
    /**
     * FIFO of built but unsent records; concurrent, so the reporting threads can add while the
     * sender drains.
     */
    private final ConcurrentLinkedQueue<SpCoreProtoData.Evt> pending = new ConcurrentLinkedQueue<>();
    /**
     * Sent records keyed by their unid; onControl removes the keys the cloud consumes, and
     * requeueUnacked empties it into pending.
     */
    private final Map<Long, SpCoreProtoData.Evt> unacked = new ConcurrentHashMap<>();
    /**
     * Counts every markSent call, resends included; cleared only by resetSession.
     */
    private final AtomicLong totalSent = new AtomicLong(0);
    /**
     * Volatile so a write in onControl or resetSession is seen by threads that call isFlowStarted.
     */
    private volatile boolean flowStarted = false;

    public EvtUploader(int controllerSelfUnid) {
        this.controllerSelfUnid = controllerSelfUnid;
    }

    /**
     * Session reset: drop the in-memory event queue, the unacked set, the
     * sequence and the send counter, and stop the flow.
     */
    public void resetSession() {
        // The sequence restarts at 1 here. Clearing unacked with it matters: old records with the
        // same unids cannot be matched against new consume lists.
        evtUnidSeq.set(1);
        pending.clear();
        unacked.clear();
        totalSent.set(0);
        flowStarted = false;
    }

    /**
     * Build a door event and enqueue it for send.
     *
     * @param doorUnid  the uploader-local (envelope) UNID of the door
     * @param doorName        human-readable door name
     * @param evtCode         which door event
     * @param evtMillis       the event time (used for both hwTime and dbTime), in epoch millis
     */
    public SpCoreProtoData.Evt reportDoorEvent(int doorUnid, String doorName, SpCoreProtoEnums.EvtCode evtCode,
                               long evtMillis) {
        // Uses evtMillis for both hwTime and dbTime and sets no credential or holder reference.
        SpCoreProtoData.Evt evt = SpCoreProtoData.Evt.newBuilder()
            .setUnid(evtUnidSeq.getAndIncrement())
            .setHwTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(evtMillis))
            .setDbTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(evtMillis))
            .setEvtCode(evtCode)
            .setPriority(DEFAULT_PRIORITY)
            .setEvtDevRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(doorUnid)
                .setName(doorName)
                .setDevType(SpCoreProtoEnums.DevType.DevType_DOOR)
                .setDevMod(SpCoreProtoEnums.DevMod.DevMod_DOOR_Z9_NIAGARA)
                .setDevPlatform(SpCoreProtoEnums.DevPlatform.DevPlatform_Z9_NIAGARA))
            .setEvtControllerRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(controllerSelfUnid))
            .build();
        // Queued even while the flow is stopped; it waits in pending until drained.
        pending.add(evt);
        return evt;
    }

    /**
     * Build an event for a *subcontroller* and enqueue it. The sub is the device
     * (dev.* = the sub); the parent controller (evt.controller) is this controller.
     *
     * @param subUnid     the subcontroller's local unid
     * @param subName     human-readable subcontroller name
     * @param evtCode     e.g. EvtCode.EvtCode_CONTROLLER_ONLINE or EvtCode_CONTROLLER_OFFLINE
     * @param evtMillis   the timestamp the transition was observed, in epoch millis
     */
    public SpCoreProtoData.Evt reportSubcontrollerEvent(int subUnid, String subName, SpCoreProtoEnums.EvtCode evtCode,
                                        long evtMillis) {
        // The device reference describes the subcontroller as an IO controller of sub subtype,
        // while the controller reference names this controller as its parent.
        SpCoreProtoData.Evt evt = SpCoreProtoData.Evt.newBuilder()
            .setUnid(evtUnidSeq.getAndIncrement())
            .setHwTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(evtMillis))
            .setDbTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(evtMillis))
            .setEvtCode(evtCode)
            .setPriority(DEFAULT_PRIORITY)
            .setEvtDevRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(subUnid)
                .setName(subName)
                .setDevType(SpCoreProtoEnums.DevType.DevType_IO_CONTROLLER)
                .setDevSubType(SpCoreProtoEnums.DevSubType.DevSubType_IO_CONTROLLER_SUB)
                .setDevMod(SpCoreProtoEnums.DevMod.DevMod_IO_CONTROLLER_NIAGARA_R2R)
                .setDevPlatform(SpCoreProtoEnums.DevPlatform.DevPlatform_Z9_NIAGARA))
            .setEvtControllerRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(controllerSelfUnid))
            .build();
        // Queued like door events and numbered from the same sequence, so door and subcontroller
        // events share one unid order.
        pending.add(evt);
        return evt;
    }

    /**
     * Build and enqueue one or more {@code Evt} records describing an access event.
     *
     * <p>When the activity emits, one record with its {@code evtCode} and optional {@code subCode}
     * is queued; when the activity has a secondary code, a second, code-only record (no subCode)
     * follows. Returns the primary {@code Evt}, or {@code null} when the activity emits nothing.
     *
     * @param ev             an {@link AccessEventDef} with activity, names and credential fields populated
     * @param doorLocalUnid  the uploader-local (envelope) UNID of the door
     *                       these events are keyed to
     * @param dbMillis       the timestamp the event was observed, in epoch millis
     */
    public SpCoreProtoData.Evt reportAccessEvent(AccessEventDef ev, int doorLocalUnid, long dbMillis) {
        AccessActivity activity = ev.getActivity();
        // A null activity or one that does not emit queues nothing and uses no unid.
        if (activity == null || !activity.emits()) {
            return null;
        }

        // The primary takes its unid first, so within one call the secondary record always gets a
        // larger unid than the primary.
        SpCoreProtoData.Evt primary = buildAndQueueEvt(ev, doorLocalUnid, dbMillis, activity.evtCode(),
                activity.subCode());
        // The secondary record has the same device, time and credential fields but no subcode;
        // only the primary is returned.
        if (activity.secondaryCode() != null) {
            // Second, code-only record (no subCode).
            buildAndQueueEvt(ev, doorLocalUnid, dbMillis, activity.secondaryCode(), null);
        }
        return primary;
    }

    private SpCoreProtoData.Evt buildAndQueueEvt(AccessEventDef ev, int doorLocalUnid,
                                 long dbMillis, SpCoreProtoEnums.EvtCode evtCode,
                                 SpCoreProtoEnums.EvtSubCode subCode) {
        // Unlike the door and subcontroller builders, hwTime and dbTime may differ here: hwTime
        // comes from the access event and dbTime from the caller.
        SpCoreProtoData.Evt.Builder b = SpCoreProtoData.Evt.newBuilder()
            .setUnid(evtUnidSeq.getAndIncrement())
            // hwTime = when the event happened; dbTime = when the gateway observed it.
            .setHwTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(ev.getTimeMillis()))
            .setDbTime(SpCoreProtoElements.DateTimeData.newBuilder()
                .setMillis(dbMillis))
            .setEvtCode(evtCode)
            .setPriority(DEFAULT_PRIORITY)
            .setEvtDevRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(doorLocalUnid)
                .setName(ev.getDoorName() == null ? "" : ev.getDoorName())
                .setDevType(SpCoreProtoEnums.DevType.DevType_DOOR)
                .setDevMod(SpCoreProtoEnums.DevMod.DevMod_DOOR_Z9_NIAGARA)
                .setDevPlatform(SpCoreProtoEnums.DevPlatform.DevPlatform_Z9_NIAGARA))
            .setEvtControllerRef(SpCoreProtoData.EvtDevRef.newBuilder()
                .setUnid(controllerSelfUnid));

        // Left unset for the secondary record, so it carries no subcode at all rather than a
        // default value.
        if (subCode != null) {
            b.setEvtSubCode(subCode);
        }

        // Credential reference: populate every field that is known.
        if (ev.getCredUnid() > 0 || hasText(ev.getCredNum()) || hasText(ev.getHolderLast()) || hasText(ev.getHolderFirst())) {
            SpCoreProtoData.EvtCredRef.Builder cr = SpCoreProtoData.EvtCredRef.newBuilder();
            if (hasText(ev.getCredNum())) {
                // Unsigned-magnitude bytes.
                BigInteger credNum = parseCardNumber(ev.getCredNum());
                // When parsing fails only credNum is left out; the credential reference is still
                // attached with any other known fields.
                if (credNum != null) {
                    cr.setCredNum(SpCoreProtoElements.BigIntegerData.newBuilder()
                        .setBytes(ByteString.copyFrom(toUnsignedBigEndian(credNum))));
                }
            }
            // Zero or negative facility code and credential unid count as unknown and are left
            // unset.
            if (ev.getFacilityCode() > 0) cr.setFacilityCode(ev.getFacilityCode());
            if (ev.getCredUnid() > 0)     cr.setUnid(ev.getCredUnid());
            if (hasText(ev.getHolderFirst())) cr.setFirst(ev.getHolderFirst());
            if (hasText(ev.getHolderLast()))  cr.setLast(ev.getHolderLast());
            b.setEvtCredRef(cr);
        }

        // Holder reference.
        if (ev.getHolderUnid() > 0 || hasText(ev.getHolderLast()) || hasText(ev.getHolderFirst())) {
            SpCoreProtoData.EvtCredHolderRef.Builder hr =
                SpCoreProtoData.EvtCredHolderRef.newBuilder();
            if (ev.getHolderUnid() > 0)   hr.setUnid(ev.getHolderUnid());
            if (hasText(ev.getHolderFirst())) hr.setFirst(ev.getHolderFirst());
            if (hasText(ev.getHolderLast()))  hr.setLast(ev.getHolderLast());
            b.setEvtCredHolderRef(hr);
        }

        SpCoreProtoData.Evt evt = b.build();
        pending.add(evt);
        return evt;
    }

    /**
     * Only null and the empty string count as missing; a string of spaces counts as text.
     */
    private static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Parses the card-number text (surrounding whitespace trimmed) as a plain integer.
     *
     * <p>Returns {@code null} when the text is not a plain integer; the caller
     * then omits {@code evtCredRef.credNum}.
     */
    private static BigInteger parseCardNumber(String s) {
        try {
            // Trimmed first, so " 42 " parses to 42; text with inner spaces or letters, such as
            // "12 34", throws and yields null.
            return new BigInteger(s.trim());
        } catch (NumberFormatException e) {
            log.warn("access event card number '{}' is not a plain integer -- omitting credNum", s);
            return null;
        }
    }

    /**
     * Unsigned big-endian magnitude bytes of {@code n}: the minimal big-endian bytes
     * with the leading zero sign-byte stripped.
     */
    private static byte[] toUnsignedBigEndian(BigInteger n) {
        // toByteArray is two's complement, so a positive number whose top bit is set gets a
        // leading zero byte.
        byte[] tc = n.toByteArray();
        // The length check keeps zero as the single byte {0x00} instead of an empty array.
        if (tc.length > 1 && tc[0] == 0) {
            return Arrays.copyOfRange(tc, 1, tc.length);
        }
        return tc;
    }

    /**
     * True once the cloud has sent a flow control other than STOP_CONTINUOUS, and
     * until it sends STOP_CONTINUOUS or the session is reset.
     */
    public boolean isFlowStarted() {
        return flowStarted;
    }

    /**
     * Handle an EVT_CONTROL message: prune consumed events from the unacked
     * set and update flow-control state. STOP_CONTINUOUS pauses uploading but
     * KEEPS the unacked set -- those events stay buffered in memory.
     */
    public void onControl(SpCoreProto.EvtControl ctrl) {
        // Anything the cloud has consumed is safe to forget.
        for (Long consumedUnid : ctrl.getConsumeEvtList()) {
            // Unids not in the map, such as ones already removed or never sent, are ignored.
            unacked.remove(consumedUnid);
        }

        // A control without a flow-control value only prunes consumed events and leaves
        // flowStarted unchanged.
        if (ctrl.getEvtFlowControlPresenceCase()
                == SpCoreProto.EvtControl.EvtFlowControlPresenceCase.EVTFLOWCONTROL) {
            SpCoreProto.EvtFlowControl fc = ctrl.getEvtFlowControl();
            // A stop keeps both pending and unacked; nothing is dropped.
            if (fc == SpCoreProto.EvtFlowControl.EvtFlowControl_STOP_CONTINUOUS) {
                flowStarted = false;
            } else {
                // Any other flow control allows uploading. On the stopped->started
                // edge, re-queue anything that went out but was never acknowledged.
                boolean wasStarted = flowStarted;
                flowStarted = true;
                // Re-queueing only on the stopped-to-started edge means repeated start messages do
                // not queue the same unacked records again.
                if (!wasStarted) {
                    requeueUnacked();
                }
            }
        }
        // Logs the state after both pruning and any flow change.
        log.info("EVT_CONTROL: flowStarted={} consumed={} unacked={}",
            flowStarted, ctrl.getConsumeEvtCount(), unacked.size());
    }

    /**
     * Move every sent-but-unacknowledged event back to the pending queue, in UNID
     * (creation) order, so it is retransmitted.
     */
    public synchronized void requeueUnacked() {
        // Nothing is logged when there is nothing to re-queue.
        if (unacked.isEmpty()) {
            return;
        }
        // Copies the values first so they can be sorted; the map itself keeps no order.
        List<SpCoreProtoData.Evt> lost = new ArrayList<>(unacked.values());
        Collections.sort(lost, new Comparator<SpCoreProtoData.Evt>() {
            @Override public int compare(SpCoreProtoData.Evt a, SpCoreProtoData.Evt b) {
                // Unids come from an increasing sequence, so ascending unid is creation order
                // within a session.
                return Long.compare(a.getUnid(), b.getUnid());
            }
        });
        unacked.clear();
        // Appended at the tail, behind any records already waiting in pending.
        pending.addAll(lost);
        log.info("requeued {} unacknowledged event(s) for resend", lost.size());
    }

    /** Drain all currently-pending events into a list (for batch send). */
    public List<SpCoreProtoData.Evt> drainPending() {
        List<SpCoreProtoData.Evt> drained = new ArrayList<>();
        SpCoreProtoData.Evt e;
        // Polls until the queue is empty; records added while draining may land in this batch or
        // in the next one.
        while ((e = pending.poll()) != null) {
            drained.add(e);
        }
        return drained;
    }

    /**
     * Record a sent event in the unacked set and count the send. Synchronized like
     * requeueUnacked, so a record marked while it runs is not cleared without being re-queued.
     */
    public synchronized void markSent(SpCoreProtoData.Evt evt) {
        // Putting a record whose unid is already present, as happens when a re-queued record is
        // sent again, replaces the entry instead of adding a second one.
        unacked.put(evt.getUnid(), evt);
        totalSent.incrementAndGet();
    }

    /** Number of sent events not yet consumed by the cloud. */
    public int unackedCount() {
        return unacked.size();
    }

    public long totalSent() {
        return totalSent.get();
    }
}
