/*
 * Carries out door commands on a Niagara station. Each public method looks up the access control
 * service and maps a "Station/Assignment" id to a live door by scanning reader records. It then
 * either applies a timed manual override owned by "z9flex" or sets threat and schedule state
 * through a fresh OrionAccessStore. A missing service, door or needed strike is thrown as
 * IllegalStateException before any change is made. Holds are cancelled by sending an override of
 * the same type and owner with the cancel time.
 */
package z9.open.niagara.cmd;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.accessDriver.BTimedOverride;
import com.tridiumx.accessDriver.enums.BOverrideEnum;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import z9.open.niagara.access.OrionAccessStore;
import z9.open.niagara.access.ThreatMode;

/**
 * Niagara-native {@link DoorCommander}: unlocks doors and sets door modes through the
 * station's {@link BAccessControlService}, resolving doors by id via {@link #resolveDoor}.
 */
public final class OrionDoorCommander implements DoorCommander {

    private static final Log log = Log.getLog("z9open.cmd");

    @Override
    public void momentaryUnlock(String doorNiagaraId, int durationSeconds) throws Exception {
        // Looked up on every call rather than cached.
        BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
        if (acs == null) {
            throw new IllegalStateException("AccessControlService not found - cannot unlock " + doorNiagaraId);
        }
        BAccessDoor door = resolveDoor(acs, doorNiagaraId);
        if (door == null) {
            throw new IllegalStateException("no live door for '" + doorNiagaraId + "'");
        }
        if (door.getStrike() == null) {
            throw new IllegalStateException("door '" + doorNiagaraId + "' has no strike - cannot unlock");
        }
        // A positive duration opens the door for exactly that many seconds, so 5 gives pickTime
        // with a 5 s open time; zero or a negative value falls back to the door's access unlock
        // time.
        BTimedOverride ovr = new BTimedOverride();
        if (durationSeconds > 0) {
            ovr.setOverrideType(BOverrideEnum.pickTime);
            ovr.setDoorOpenTime(BRelTime.makeSeconds(durationSeconds));
        } else {
            ovr.setOverrideType(BOverrideEnum.useAccessUnlockTime);
        }
        // The owner tag matches the one cancelHold uses, so the ACCESS_CONTROLLED modes can cancel
        // holds this class set.
        ovr.setOwner("z9flex");
        door.manualOverride(ovr);
        log.message("momentary unlock '" + doorNiagaraId + "' ("
                + (durationSeconds > 0 ? durationSeconds + "s" : "configured time") + ")");
    }

    @Override
    public void setDoorMode(String doorNiagaraId, DoorModeCommand mode) throws Exception {
        BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
        if (acs == null) {
            throw new IllegalStateException("AccessControlService not found - cannot set mode on " + doorNiagaraId);
        }
        BAccessDoor door = resolveDoor(acs, doorNiagaraId);
        if (door == null) {
            throw new IllegalStateException("no live door for '" + doorNiagaraId + "' - cannot set mode");
        }

        // Threat modes (NO_ACCESS/LOCKDOWN) are set through the access store and need no strike;
        // the overrides below do.
        if (mode == DoorModeCommand.NO_ACCESS || mode == DoorModeCommand.LOCKDOWN) {
            // The door lookup above still runs, so an unknown door fails before any threat mode is
            // written.
            ThreatMode tm = (mode == DoorModeCommand.LOCKDOWN) ? ThreatMode.LOCKDOWN : ThreatMode.NO_ACCESS;
            new OrionAccessStore().setDoorThreatMode(doorNiagaraId, tm);
            log.message("set door mode '" + doorNiagaraId + "' -> " + mode + " (entsec threat mode " + tm + ")");
            return;
        }

        // Checked only after the threat-mode branch, so a door without a strike can take NO_ACCESS
        // or LOCKDOWN but no other mode.
        if (door.getStrike() == null) {
            throw new IllegalStateException("door '" + doorNiagaraId + "' has no strike - cannot set mode");
        }
        if (mode == DoorModeCommand.ACCESS_CONTROLLED || mode == DoorModeCommand.ACCESS_CONTROLLED_ASSERT) {
            // Both hold types are cancelled whichever one is active; then threat mode is cleared
            // and the schedule override is set, both on the same store instance.
            cancelHold(door, BOverrideEnum.pickTime);
            cancelHold(door, BOverrideEnum.pickLockTime);
            OrionAccessStore store = new OrionAccessStore();
            store.setDoorThreatMode(doorNiagaraId, ThreatMode.NORMAL);
            // ACCESS_CONTROLLED restores any scheduled unlock;
            // ACCESS_CONTROLLED_ASSERT overrides it so the door stays on card access.
            boolean suppressSchedule = (mode == DoorModeCommand.ACCESS_CONTROLLED_ASSERT);
            store.setDoorScheduleOverride(doorNiagaraId, suppressSchedule);
            log.message("set door mode '" + doorNiagaraId + "' -> " + mode
                    + (suppressSchedule
                            ? " (asserted access-controlled: cancelled holds, cleared threat, OVERRODE any scheduled unlock -- door on card-access)"
                            : " (reset to default: cancelled holds, cleared threat, restored any scheduled unlock)"));
            return;
        }

        BTimedOverride ovr = new BTimedOverride();
        ovr.setOwner("z9flex");
        switch (mode) {
            case HELD_UNLOCKED:
                ovr.setOverrideType(BOverrideEnum.pickTime);
                // The hold lasts 365 days unless an ACCESS_CONTROLLED mode cancels it through
                // cancelHold.
                ovr.setDoorOpenTime(BRelTime.makeDays(365));
                break;
            case HELD_LOCKED:
                ovr.setOverrideType(BOverrideEnum.pickLockTime);
                ovr.setDoorOpenTime(BRelTime.makeDays(365));
                break;
            // Every enum value is handled before this switch or by its cases, so this branch
            // changes nothing and logs nothing.
            default:
                return;
        }
        door.manualOverride(ovr);
        // Holding the door unlocked also clears any threat mode.
        if (mode == DoorModeCommand.HELD_UNLOCKED) {
            new OrionAccessStore().setDoorThreatMode(doorNiagaraId, ThreatMode.NORMAL);
        }
        log.message("set door mode '" + doorNiagaraId + "' -> " + mode);
    }

    /** Cancels an override of the given type owned by this connector. */
    private static void cancelHold(BAccessDoor door, BOverrideEnum type) {
        BTimedOverride cancel = new BTimedOverride();
        cancel.setOverrideType(type);
        // Setting cancelTime as the open time is what makes this override a cancellation rather
        // than a new hold.
        cancel.setDoorOpenTime(BTimedOverride.cancelTime);
        cancel.setOwner("z9flex");
        door.manualOverride(cancel);
    }

    /** Resolves a {@code "Station/Assignment"} id to its live {@link BAccessDoor} via the
     *  reader record's {@code mappedOrd}. Returns null if the record, its ord or its parent
     *  door is unavailable. */
    private static BAccessDoor resolveDoor(BAccessControlService acs, String niagaraId) {
        // A session is opened per lookup and closed in finally, and close errors are ignored so
        // they cannot mask the result or an earlier exception.
        OrionSession session = acs.createSession(null);
        try {
            BAccReaderRec rec = findReaderRec(session, niagaraId);
            if (rec == null) return null;
            BOrd ord = rec.getMappedOrd();
            // BOrd.DEFAULT counts as unmapped, the same as null.
            if (ord == null || ord.equals(BOrd.DEFAULT)) return null;
            OrdTarget target = ord.resolve(Sys.getStation(), null);
            Object resolved = (target == null) ? null : target.get();
            // The ord must reach a reader whose direct parent is the door; anything else yields
            // null, and the caller then throws.
            if (!(resolved instanceof BAccessReader)) return null;
            Object parent = ((BAccessReader) resolved).getParent();
            return parent instanceof BAccessDoor ? (BAccessDoor) parent : null;
        } finally {
            try { session.close(); } catch (Exception e) { }
        }
    }

    /** The reader record whose {@code station/assignment} id matches {@code niagaraId};
     *  null if absent. */
    private static BAccReaderRec findReaderRec(OrionSession session, String niagaraId) {
        // Scans every reader record in turn, and the first match wins, so duplicate ids resolve to
        // whichever record the cursor returns first.
        OrionCursor c = session.scan(BAccReaderRec.ORION_TYPE);
        try {
            while (c.next()) {
                BAccReaderRec r = (BAccReaderRec) c.get();
                String assignment = r.getAssignment();
                // Records with a null or empty assignment are skipped; for station name S1 and
                // assignment Door1, the id compared is S1/Door1.
                if (assignment != null && assignment.length() > 0
                        && niagaraId.equals(r.getStationName() + "/" + assignment)) {
                    return r;
                }
            }
        } finally {
            // Closed in finally, including on an early return from inside the loop.
            c.close();
        }
        return null;
    }
}
