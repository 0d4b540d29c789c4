/*
 * Stand-in for the station host's door override types.
 */
package com.tridiumx.accessDriver.enums;

public enum BOverrideEnum {
    pickTime,
    pickLockTime,
    useAccessUnlockTime
}
