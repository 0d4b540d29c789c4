/*
 * The entsec threat modes a door can be put in through OrionAccessStore.
 */
package z9.open.niagara.access;

/**
 * A door's threat mode: NORMAL for card access, NO_ACCESS and LOCKDOWN to refuse it.
 */
public enum ThreatMode {
    NORMAL,
    NO_ACCESS,
    LOCKDOWN
}
