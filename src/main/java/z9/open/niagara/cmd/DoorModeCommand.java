/*
 * Names the modes that OrionDoorCommander.setDoorMode handles: NO_ACCESS and LOCKDOWN become
 * threat modes, the ACCESS_CONTROLLED pair cancel holds, and the held modes set year-long
 * overrides, with HELD_UNLOCKED also clearing threat mode.
 */
package z9.open.niagara.cmd;

/**
 * A door operating mode that a {@link DoorCommander} can be asked to set.
 */
public enum DoorModeCommand {

    HELD_UNLOCKED,       // pickTime override held for 365 days
    NO_ACCESS,           // entsec threat mode NO_ACCESS
    LOCKDOWN,            // entsec threat mode LOCKDOWN
    HELD_LOCKED,         // pickLockTime override held for 365 days
    ACCESS_CONTROLLED,   // cancel holds, clear threat mode, restore any scheduled unlock
    /** Like {@link #ACCESS_CONTROLLED} (cancel holds, clear threat mode) but additionally
     *  overrides the door's scheduled unlock, so the door stays on card access. */
    ACCESS_CONTROLLED_ASSERT
}
