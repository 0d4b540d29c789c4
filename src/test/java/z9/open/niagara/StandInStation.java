/*
 * Builds an in-memory station "S1" for tests and makes it the running one, so code that looks up
 * the access control service through Sys finds its records. The field initializers run first, in
 * order, filling the service with reader, door and person records. The constructor then puts the
 * service in the station and adds the door components, the remaining records and an empty swipe
 * history, to which swipe appends one record per call.
 */
package z9.open.niagara;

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

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/**
 * A stand-in station "S1", made the running one: door Front (with a strike) and door Back (none),
 * each with a mapped reader and a door record; a reader with no assignment; Ann (holder unid 42)
 * with badges A-1 (1234, facility 17, cred 7) and A-2 (5678, facility 18, cred 8); Guest, whose id
 * is no sync id; a 26-bit Wiegand format (facility 1/8, credential 9/16); an empty swipe history.
 */
public final class StandInStation {

    /**
     * Created before the initializers below, each of which adds its record to it.
     */
    public final BAccessControlService acs = new BAccessControlService();
    public final BAccessDoor front = new BAccessDoor();
    public final BAccessDoor back = new BAccessDoor();
    public final BAccReaderRec frontReader = acs.addRecord(new BAccReaderRec("S1", "Front", BOrd.make("slot:/Doors/Front/reader")));
    /**
     * With an empty assignment, the door id the connector builds from this reader is "S1/".
     */
    public final BAccReaderRec unmappedReader = acs.addRecord(new BAccReaderRec("S1", "", BOrd.DEFAULT));
    public final BAccDoorRec frontRec = acs.addRecord(new BAccDoorRec("S1", "Front"));
    public final BAccDoorRec backRec = acs.addRecord(new BAccDoorRec("S1", "Back"));
    public final BPerson ann = acs.addRecord(new BPerson(BUuid.make(SyncId.pack(42, SyncType.CRED_HOLDER)), "Ann", "Lee"));
    /**
     * The id comes from BUuid.make() rather than SyncId.pack, so no holder unid is packed in it.
     */
    public final BPerson guest = acs.addRecord(new BPerson(BUuid.make(), "Guest", "Visitor"));
    public final BIHistory swipes;

    public StandInStation() {
        BStation station = new BStation("S1");
        station.add("AccessControlService", acs);
        BComponent doors = station.add("Doors", new BComponent());
        doors.add("Front", front).add("reader", new BAccessReader());
        front.setStrike(front.add("strike", new BComponent()));
        doors.add("Back", back).add("reader", new BAccessReader());
        // The Back reader record is added but kept in no field.
        acs.addRecord(new BAccReaderRec("S1", "Back", BOrd.make("slot:/Doors/Back/reader")));
        acs.addRecord(new BBadge(BRef.make(ann), "A-1", "1234", "17", "z9flex:cred=7", BRef.NULL));
        acs.addRecord(new BBadge(BRef.make(ann), "A-2", "5678", "18", "z9flex:cred=8", BRef.NULL));
        acs.addRecord(new BWiegandFormat(26, 1, 8, 9, 16));
        swipes = station.add("HistoryService", new BHistoryService()).getDatabase()
                .makeHistory(BHistoryId.make("S1", "BadgeSwipeRecord"));
        // Set last, once every service, door and record is in place.
        Sys.setStation(station);
    }

    /**
     * Always stores true as the swipe flag; a null person becomes BUuid.NULL, and the reader id is
     * kept as text, which pollSwipeHistory turns back into a BUuid to find the reader record.
     */
    public void swipe(long millis, BReaderActivity activity, BPerson person, BAccReaderRec reader, String badge) {
        swipes.append(new BBadgeSwipeRecord(BAbsTime.make(millis), activity, true,
                person == null ? BUuid.NULL : person.getId(), reader.getId().toString(), badge));
    }
}
