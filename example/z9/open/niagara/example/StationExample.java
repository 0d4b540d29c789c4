/*
 * Example: plays the station host and the cloud around one StationConnector. It sets up a
 * stand-in station (two doors, one without a strike, two persons with badges, a Wiegand format
 * and a swipe history), feeds the connector a history poll, a live swipe, a door event, door alarm
 * readings and subcontroller status, then drains and prints the Evt records as the cloud, consumes
 * them, and sends door commands, printing each door's state after them.
 */
package z9.open.niagara.example;

import com.tridium.orion.BRef;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.BReaderActivity;
import com.tridiumx.entsec.access.history.BBadgeSwipeRecord;
import com.tridiumx.entsec.access.orion.BAccDoorRec;
import com.tridiumx.entsec.access.orion.BAccReaderRec;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BWiegandFormat;

import java.math.BigInteger;
import java.nio.file.Files;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import z9.open.niagara.StationConnector;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.DoorModeCommand;
import z9.open.niagara.evt.AccessActivity;
import z9.open.niagara.evt.AlarmTimeWatermark;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.SubcontrollerStatusDef;
import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

public final class StationExample {

    /**
     * Order matters here: the station and its records exist before the connector polls, and the
     * connector is stopped before the cloud drains its uploader.
     */
    public static void main(String[] args) throws Exception {
        // ---- the station host ----
        BStation station = new BStation("Site1");
        // The connector's openSession finds the access control service through Sys.getService, so
        // this station must be the running one before any swipe is fed; without the service,
        // onSwipe drops the swipe and pollSwipeHistory returns without advancing its cursor.
        Sys.setStation(station);
        BAccessControlService acs = station.add("AccessControlService", new BAccessControlService());
        BHistoryService historyService = station.add("HistoryService", new BHistoryService());
        BComponent doors = station.add("Doors", new BComponent());
        BAccessDoor front = doors.add("Front", new BAccessDoor());
        // Only Front gets a strike component; Back has none.
        front.setStrike(front.add("strike", new BComponent()));
        front.add("reader", new BAccessReader());
        BAccessDoor back = doors.add("Back", new BAccessDoor());
        back.add("reader", new BAccessReader());
        // A reader record's station name and assignment form the door id the connector uses, here
        // "Site1/Front"; pollSwipeHistory finds this record by the reader id that each swipe
        // stores.
        BAccReaderRec frontReader = acs.addRecord(new BAccReaderRec("Site1", "Front", BOrd.make("slot:/Doors/Front/reader")));
        BAccReaderRec backReader = acs.addRecord(new BAccReaderRec("Site1", "Back", BOrd.make("slot:/Doors/Back/reader")));
        BAccDoorRec frontRec = acs.addRecord(new BAccDoorRec("Site1", "Front"));
        acs.addRecord(new BAccDoorRec("Site1", "Back"));
        // The id is SyncId.pack(501, CRED_HOLDER), with the tag and type ordinal 0 in the most
        // significant half and 501 in the least, so SyncId.unpackUnid returns 501.
        BPerson ann = acs.addRecord(new BPerson(BUuid.make(SyncId.pack(501, SyncType.CRED_HOLDER)), "Ann", "Lee"));
        acs.addRecord(new BBadge(BRef.make(ann), "A-1", "1234", "17", "z9flex:cred=7001", BRef.NULL));
        BPerson bob = acs.addRecord(new BPerson(BUuid.make(SyncId.pack(502, SyncType.CRED_HOLDER)), "Bob", "Ng"));
        acs.addRecord(new BBadge(BRef.make(bob), "B-1", "2222", "17", "z9flex:cred=7002", BRef.NULL));
        acs.addRecord(new BBadge(BRef.make(bob), "B-2", "3333", "17", "z9flex:cred=7003", BRef.NULL));
        // 26 bits: even parity, 8-bit facility, 16-bit credential, odd parity.
        acs.addRecord(new BWiegandFormat(26, 1, 8, 9, 16));

        long t0 = System.currentTimeMillis() - 60000;
        BIHistory swipes = historyService.getDatabase().makeHistory(BHistoryId.make("Site1", "BadgeSwipeRecord"));
        // A plain grant maps to AccessActivity.GRANTED, which gives one DOOR_ACCESS_GRANTED record
        // with no sub code.
        swipes.append(new BBadgeSwipeRecord(BAbsTime.make(t0), BReaderActivity.granted, true,
                ann.getId(), frontReader.getId().toString(), "1234 -Lee [17]"));
        // grantedDuress maps to GRANTED_DURESS, which gives a DOOR_ACCESS_GRANTED record plus a
        // second, code-only DOOR_DURESS record.
        swipes.append(new BBadgeSwipeRecord(BAbsTime.make(t0 + 1000), BReaderActivity.grantedDuress, true,
                bob.getId(), backReader.getId().toString(), "2222 -Ng [17]"));
        // This record shares time t0 + 1000 with the one before it and carries no person;
        // unknownCredential maps to DOOR_ACCESS_DENIED with sub code UNKNOWN_CRED.
        swipes.append(new BBadgeSwipeRecord(BAbsTime.make(t0 + 1000), BReaderActivity.unknownCredential, false,
                BUuid.NULL, frontReader.getId().toString(), "4242 -Unknown [9]"));

        // ---- the connector ----
        StationConnector connector = new StationConnector(1, Files.createTempDirectory("z9open").toFile());
        // The first scheduled poll runs at delay 0 on the poller thread. pollSwipeHistory is
        // synchronized, so that poll and the direct call below run one at a time, and each picks
        // up only records the cursor has not yet passed.
        connector.start(60000);
        connector.pollSwipeHistory();
        // An unknown card's raw read: facility 17, credential 4242.
        connector.onSwipe(AccessActivity.DENIED_UNKNOWN_CREDENTIAL, frontReader.getId(), null,
                "0" + "00010001" + "0001000010010010" + "0", "", t0 + 2000);
        // A door event skips any status logic: it goes straight to reportDoorEvent with its own
        // code and time, under the local unid that "Site1/Back" was given in first-seen order.
        connector.onDoorStateEvent(new NiagaraEventDef("Site1/Back", "Back", EvtCode.EvtCode_DOOR_FORCED_OPEN, t0 + 3000));
        long none = AlarmTimeWatermark.NONE_MILLIS;
        // This reading shows no onset, no return to normal and count 0, but onDoorStatus still
        // advances the watermark under the key "Site1/Front#" plus the onset code and rewrites the
        // watermark file.
        connector.onDoorStatus(new NiagaraStatusDef("Site1/Front", "Front", EvtCode.EvtCode_DOOR_FORCED_OPEN,
                EvtCode.EvtCode_DOOR_FORCED_OPEN_CLEAR, false, none, none, 0));
        // This reading is normal now yet shows one onset at t0 + 4000 and a return at t0 + 5000,
        // an alarm that came and went between readings; the watermark's backfill decides which
        // onset and clear records go out with those times.
        connector.onDoorStatus(new NiagaraStatusDef("Site1/Front", "Front", EvtCode.EvtCode_DOOR_FORCED_OPEN,
                EvtCode.EvtCode_DOOR_FORCED_OPEN_CLEAR, false, t0 + 4000, t0 + 5000, 1));
        // Online, offline, then online again. The tracker turns each reading into zero or more
        // codes, each uploaded with the reading's time under the next unid from the map the doors
        // also use.
        connector.onSubcontrollerStatus(new SubcontrollerStatusDef("Site1/Sub1", "Sub1", true, t0 + 6000));
        connector.onSubcontrollerStatus(new SubcontrollerStatusDef("Site1/Sub1", "Sub1", false, t0 + 7000));
        connector.onSubcontrollerStatus(new SubcontrollerStatusDef("Site1/Sub1", "Sub1", true, t0 + 8000));
        connector.stop();

        // ---- the cloud ----
        EvtUploader uploader = connector.getUploader();
        SpCoreProto.EvtControl.Builder consumed = SpCoreProto.EvtControl.newBuilder();
        // For each drained record, the cloud prints it, marks it sent and adds its unid to one
        // consume list.
        for (SpCoreProtoData.Evt e : uploader.drainPending()) {
            // The credential number is read as an unsigned big-endian integer: bytes 0x10 0x92
            // print 4242, and a lone 0x92 prints 146 rather than -110.
            System.out.println("evt " + e.getUnid() + " " + e.getEvtCode()
                    + (e.hasEvtSubCode() ? "/" + e.getEvtSubCode() : "")
                    + " dev=" + e.getEvtDevRef().getUnid() + ":" + e.getEvtDevRef().getName()
                    + (e.hasEvtCredRef() ? " cred=" + e.getEvtCredRef().getUnid() + ":"
                            + new BigInteger(1, e.getEvtCredRef().getCredNum().getBytes().toByteArray())
                            + " fac=" + e.getEvtCredRef().getFacilityCode() : "")
                    + (e.hasEvtCredHolderRef() ? " holder=" + e.getEvtCredHolderRef().getUnid() + ":"
                            + e.getEvtCredHolderRef().getFirst() + " " + e.getEvtCredHolderRef().getLast() : ""));
            uploader.markSent(e);
            consumed.addConsumeEvt(e.getUnid());
        }
        // One control message both consumes every drained unid and starts continuous flow.
        uploader.onControl(consumed.setEvtFlowControl(SpCoreProto.EvtFlowControl.EvtFlowControl_START_CONTINUOUS).build());
        System.out.println("unacked after consume: " + uploader.unackedCount());

        DoorCommander commander = connector.getDoorCommander();
        // Unlocks for 5 seconds; a value of 0 would use the door's access unlock time.
        commander.momentaryUnlock("Site1/Front", 5);
        printDoor("unlock 5s", front, frontRec);
        DoorModeCommand[] modes = { DoorModeCommand.LOCKDOWN, DoorModeCommand.HELD_UNLOCKED,
                DoorModeCommand.ACCESS_CONTROLLED_ASSERT };
        // All three modes go to the same door in turn, so each printed line shows the state after
        // that command.
        for (DoorModeCommand mode : modes) {
            commander.setDoorMode("Site1/Front", mode);
            printDoor(mode.toString(), front, frontRec);
        }
        try {
            // "Site1/Side" names no door; only an IllegalStateException is caught and its message
            // printed, and any other exception leaves main.
            commander.setDoorMode("Site1/Side", DoorModeCommand.LOCKDOWN);
        } catch (IllegalStateException e) {
            System.out.println("LOCKDOWN Site1/Side: " + e.getMessage());
        }
    }

    /**
     * Reads the override from the door component, and the threat mode and schedule override from
     * its door record; the label always says Site1/Front.
     */
    private static void printDoor(String command, BAccessDoor door, BAccDoorRec rec) {
        System.out.println(command + " -> Site1/Front override=" + door.getOverride() + " threat="
                + rec.getThreatMode() + " scheduleOverride=" + rec.getScheduleOverride());
    }
}
