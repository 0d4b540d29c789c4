/*
 * Writes a door's entsec state, its threat mode and its schedule override, on the door record in
 * the station's access control service. Each call looks the service up, opens a session, finds the
 * door record by its "Station/Assignment" id, writes the value and closes the session in finally.
 * A missing service or door is thrown as IllegalStateException and nothing is written.
 */
package z9.open.niagara.access;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccDoorRec;

import javax.baja.sys.Sys;

/**
 * Entsec door state of the station's {@link BAccessControlService}.
 */
public final class OrionAccessStore {

    /** Sets the door's threat mode. */
    public void setDoorThreatMode(String doorNiagaraId, ThreatMode mode) {
        OrionSession session = openSession(doorNiagaraId);
        try {
            findDoorRec(session, doorNiagaraId).setThreatMode(mode.name());
        } finally {
            session.close();
        }
    }

    /** Sets whether the door's scheduled unlock is overridden, keeping the door on card access. */
    public void setDoorScheduleOverride(String doorNiagaraId, boolean override) {
        OrionSession session = openSession(doorNiagaraId);
        try {
            findDoorRec(session, doorNiagaraId).setScheduleOverride(override);
        } finally {
            session.close();
        }
    }

    private static OrionSession openSession(String doorNiagaraId) {
        BAccessControlService acs = (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
        if (acs == null) {
            throw new IllegalStateException("AccessControlService not found - cannot update " + doorNiagaraId);
        }
        return acs.createSession(null);
    }

    /** The door record whose {@code station/assignment} id matches {@code niagaraId}. */
    private static BAccDoorRec findDoorRec(OrionSession session, String niagaraId) {
        OrionCursor c = session.scan(BAccDoorRec.ORION_TYPE);
        try {
            while (c.next()) {
                BAccDoorRec r = (BAccDoorRec) c.get();
                if (niagaraId.equals(r.getStationName() + "/" + r.getAssignment())) {
                    return r;
                }
            }
        } finally {
            c.close();
        }
        throw new IllegalStateException("no door record for '" + niagaraId + "'");
    }
}
