/*
 * The connector's start: the class the station creates and starts. It creates the real parts and
 * joins them: swipes from the swipe history (polled on its own thread) and live swipes are
 * resolved into access events, door events, door alarm status and subcontroller status become
 * Evt records, and all of them are queued on one EvtUploader. The swipe history cursor and the
 * door alarm watermark are read back from stateDir at construction and written back whenever they
 * advance, so a restarted connector neither repeats nor loses swipes and alarms. The upload link
 * and the door commands belong to the caller, which takes the uploader and the door commander.
 */
package z9.open.niagara;

import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.OrionDoorCommander;
import z9.open.niagara.evt.AccessActivity;
import z9.open.niagara.evt.AccessEventDef;
import z9.open.niagara.evt.AlarmTimeWatermark;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraEventListener;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.OrionEventResolver;
import z9.open.niagara.evt.SubcontrollerEventDef;
import z9.open.niagara.evt.SubcontrollerStateTracker;
import z9.open.niagara.evt.SubcontrollerStatusDef;
import z9.open.niagara.evt.SwipeHistoryCursor;
import z9.open.niagara.evt.SwipeHistoryReader;
import z9.open.niagara.evt.SwipeRecordDef;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Joins the station's events to the Evt upload stream and hands out the door commander.
 */
public final class StationConnector implements NiagaraEventListener {

    private static final Logger log = LoggerFactory.getLogger(StationConnector.class);

    private final EvtUploader uploader;
    private final DoorCommander doorCommander = new OrionDoorCommander();
    private final SwipeHistoryReader historyReader = new SwipeHistoryReader();
    private final SubcontrollerStateTracker subTracker = new SubcontrollerStateTracker();
    /** Local unids of doors and subcontrollers by Niagara id, handed out from 1 in first-seen order. */
    private final Map<String, Integer> localUnids = new HashMap<>();
    private final File cursorFile;
    private final File watermarkFile;
    private final AlarmTimeWatermark alarms;
    private SwipeHistoryCursor cursor;
    private ScheduledExecutorService poller;

    public StationConnector(int controllerUnid, File stateDir) {
        this.uploader = new EvtUploader(controllerUnid);
        stateDir.mkdirs();
        this.cursorFile = new File(stateDir, "swipe-cursor.txt");
        this.watermarkFile = new File(stateDir, "alarm-watermark.txt");
        this.cursor = SwipeHistoryCursor.parse(readState(cursorFile));
        this.alarms = AlarmTimeWatermark.parse(readState(watermarkFile));
    }

    /** The upload stream, for the cloud link to drain, mark sent and control. */
    public EvtUploader getUploader() { return uploader; }

    /** The door commander, for the cloud link's door commands. */
    public DoorCommander getDoorCommander() { return doorCommander; }

    /** Polls the swipe history every {@code pollMillis} on its own thread, until {@link #stop}. */
    public synchronized void start(long pollMillis) {
        poller = Executors.newSingleThreadScheduledExecutor();
        poller.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                try {
                    pollSwipeHistory();
                } catch (RuntimeException e) {
                    log.warn("swipe history poll failed", e);
                }
            }
        }, 0, pollMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (poller != null) poller.shutdownNow();
    }

    /**
     * Uploads the swipes the history holds beyond the cursor, then advances the cursor by them and
     * keeps it.
     */
    public synchronized void pollSwipeHistory() {
        List<SwipeRecordDef> records = cursor.newRecords(historyReader.readSince(cursor.queryFromMillis()));
        if (records.isEmpty()) return;
        OrionSession session = openSession();
        if (session == null) return;
        try {
            for (SwipeRecordDef r : records) {
                BAccReaderRec rec = (BAccReaderRec) session.read(BAccReaderRec.ORION_TYPE, BUuid.make(r.getReaderId()));
                String niagaraId = rec == null ? null : rec.getStationName() + "/" + rec.getAssignment();
                BUuid person = r.getPersonId() == null || r.getPersonId().isEmpty() ? null : BUuid.make(r.getPersonId());
                AccessEventDef ev = OrionEventResolver.resolveFromRecord(session, r.getActivityOrdinal(),
                        niagaraId, rec == null ? null : rec.getAssignment(), r.getBadge(), person, r.getTimeMillis());
                if (ev != null) onAccessEvent(ev);
            }
        } finally {
            session.close();
        }
        cursor = cursor.advancedBy(records);
        writeState(cursorFile, cursor.serialize());
    }

    /** The station's live swipe notification. */
    public void onSwipe(AccessActivity activity, BUuid reader, BUuid person, String rawCard,
                        String swipedBadgeId, long timeMillis) {
        OrionSession session = openSession();
        if (session == null) return;
        AccessEventDef ev;
        try {
            ev = OrionEventResolver.resolve(session, activity, reader, person, rawCard, swipedBadgeId, timeMillis);
        } finally {
            session.close();
        }
        if (ev != null) onAccessEvent(ev);
    }

    @Override
    public void onAccessEvent(AccessEventDef event) {
        uploader.reportAccessEvent(event, localUnid(event.getDoorNiagaraId()), System.currentTimeMillis());
    }

    @Override
    public void onDoorStateEvent(NiagaraEventDef event) {
        uploader.reportDoorEvent(localUnid(event.getDoorNiagaraId()), event.getDoorName(),
                event.getEvtCode(), event.getTimeMillis());
    }

    /**
     * Backfills the alarm onset and clear that the reading shows and the watermark has not seen,
     * then advances the watermark to the reading and keeps it.
     */
    @Override
    public synchronized void onDoorStatus(NiagaraStatusDef s) {
        String key = s.getDoorNiagaraId() + "#" + s.getOnsetCode();
        AlarmTimeWatermark.Backfill b = alarms.evaluate(key, s.getAlarmMillis(), s.getNormalMillis(),
                s.getCount(), s.isOffnormal());
        if (b.seedBeforeClear) reportDoor(s, s.getOnsetCode(), s.getAlarmMillis());
        if (b.onset) reportDoor(s, s.getOnsetCode(), b.onsetMillis);
        if (b.clear) reportDoor(s, s.getClearCode(), b.clearMillis);
        alarms.advance(key, s.getAlarmMillis(), s.getNormalMillis(), s.getCount());
        writeState(watermarkFile, alarms.serialize());
    }

    @Override
    public synchronized void onSubcontrollerStatus(SubcontrollerStatusDef s) {
        for (SpCoreProtoEnums.EvtCode code : subTracker.onConnectivity(s.getNiagaraId(), s.isOnline())) {
            onSubcontrollerStateEvent(new SubcontrollerEventDef(s.getNiagaraId(), s.getName(), code, s.getTimeMillis()));
        }
    }

    @Override
    public void onSubcontrollerStateEvent(SubcontrollerEventDef event) {
        uploader.reportSubcontrollerEvent(localUnid(event.getNiagaraId()), event.getName(),
                event.getEvtCode(), event.getTimeMillis());
    }

    private void reportDoor(NiagaraStatusDef s, SpCoreProtoEnums.EvtCode code, long millis) {
        uploader.reportDoorEvent(localUnid(s.getDoorNiagaraId()), s.getDoorName(), code, millis);
    }

    private int localUnid(String niagaraId) {
        synchronized (localUnids) {
            Integer unid = localUnids.get(niagaraId);
            if (unid == null) {
                unid = localUnids.size() + 1;
                localUnids.put(niagaraId, unid);
            }
            return unid;
        }
    }

    /** A session on the station's access control service, or null when it has none. */
    private static OrionSession openSession() {
        BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
        if (acs == null) {
            log.warn("AccessControlService not found - swipes cannot be resolved");
            return null;
        }
        return acs.createSession(null);
    }

    /** The file's text, or null when it does not exist. */
    private static String readState(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeState(File f, String text) {
        try {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
