/*
 * Stand-in for the station host's reader activities, the outcome a swipe record carries.
 */
package com.tridiumx.entsec.access;

public enum BReaderActivity {
    granted,
    unknownCredential,
    grantedDuress;

    public int getOrdinal() { return ordinal(); }
}
