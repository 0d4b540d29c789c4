/*
 * The door commands the connector carries out for the cloud, each naming its door by the
 * "Station/Assignment" id.
 */
package z9.open.niagara.cmd;

/**
 * Carries out door commands on the station's access-control doors.
 */
public interface DoorCommander {

    /** Unlocks the door for {@code durationSeconds}, or for its access unlock time when 0. */
    void momentaryUnlock(String doorNiagaraId, int durationSeconds) throws Exception;

    /** Puts the door into {@code mode}. */
    void setDoorMode(String doorNiagaraId, DoorModeCommand mode) throws Exception;
}
